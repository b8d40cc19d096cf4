package ru.fenlevex.nativeapp

/** Catalogue cells as the client documents show them. */
object QuoteContent {
    /** A titled group of specification lines. */
    data class Block(val title: String, val items: List<String>)

    /**
     * Runs of whitespace, line breaks and non-breaking spaces from the sheet become one space.
     */
    fun displayRow(row: Map<String, String>): Map<String, String> =
        row.mapValues { it.value.replace(Regex("[\\s\\u00A0]+"), " ").trim() }

    /**
     * The same cells count as empty as in QuoteCalculator.number: blank, "нет", "false", "-", "n/a".
     */
    fun filled(value: String?) = value != null && value.trim().lowercase() !in setOf("", "нет", "false", "-", "n/a")

    fun positive(value: String?) = (QuoteCalculator.number(value) ?: 0.0) > 0.0

    /**
     * One block per "спецификация_<раздел>" column, in sheet order: the title is the section name,
     * the items are the cell split at ';'. Sections without items are dropped.
     */
    fun specs(row: Map<String, String>): List<Block> = row.filterKeys { it.startsWith("спецификация_") }
        .map { (key, value) ->
            Block(key.removePrefix("спецификация_").replace('_', ' ').replaceFirstChar(Char::uppercase),
                value.split(';').map(String::trim).filter(::filled))
        }.filter { it.items.isNotEmpty() }
}
