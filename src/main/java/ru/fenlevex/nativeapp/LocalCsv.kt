/*
 * Builds semicolon-separated CSV with a byte order mark and CRLF line ends, headers first, quoting
 * every cell and prefixing formula-like values with an apostrophe.
 */
package ru.fenlevex.nativeapp

object LocalCsv {
    private fun cell(raw: String): String {
        val value = if (raw.trimStart().firstOrNull() in setOf('=', '+', '-', '@') ||
            raw.startsWith('\t') || raw.startsWith('\r')) "'$raw" else raw
        return "\"${value.replace("\"", "\"\"")}\""
    }
    fun encode(headers: List<String>, rows: List<List<String>>): String =
        "\uFEFF" + (listOf(headers) + rows).joinToString("\r\n") { row -> row.joinToString(";") { cell(it) } } + "\r\n"
}
