/*
 * Turns a priced QuoteModel into display-ready strings and label/value pairs for a quote document:
 * title fields, total, client details, issue and expiry dates, terms, estimate rows, facts and
 * notes. Construction fails at once when the model reports a pricing error, so every later
 * property can assume priced lines. Most values are computed once at construction from one display
 * row, the credit result and the draft JSON, while about, estimate and notes are recomputed on
 * each read. The flags gas, hq and regionalMortgage decide which terms, facts and notes appear.
 */
package ru.fenlevex.nativeapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class QuoteDocumentContent(val model: QuoteModel) {
    init {
        // The error text itself becomes the IllegalArgumentException message.
        require(model.pricingError().isEmpty()) { model.pricingError() }
    }

    val row = QuoteContent.displayRow(model.row())
    val credit = model.credit()
    val name = row["название_проекта"] ?: ""
    val pack = QuoteCalculator.packageLabel(row)
    /**
     * Known building-type codes get a display label, unknown codes are shown as they are, and a
     * missing code gives an empty string.
     */
    val type = mapOf(
        "модульный" to "Модульный дом", "каркас" to "Каркасный дом", "газоблок" to "Дом из газоблока",
        "баня" to "Модульная баня", "поселок" to "Дом в посёлке"
    )[row["тип_строения"]] ?: row["тип_строения"] ?: ""
    /**
     * For example, "терраса; ; второй свет" gives two features. The list is also used by about to
     * drop bullet parts that repeat a feature.
     */
    val features = (row["особенности_список"] ?: "").split(';').map { it.trim() }.filter { QuoteContent.filled(it) }
    val slogan = (row["слоган_для_кп"] ?: "").trim().takeIf { QuoteContent.filled(it) } ?: ""
    val specs = QuoteContent.specs(row)
    /**
     * The lookarounds only accept "от" as a standalone word, so "отделка" in the price caption
     * does not switch on the "от " prefix.
     */
    val from = model.lines().any { it.from } || (row["цена_подпись"] ?: "").contains(Regex("(?<!\\p{L})от(?!\\p{L})", RegexOption.IGNORE_CASE))
    val prefix = if (from) "от " else ""
    val total = prefix + rub(model.total())
    val client = model.draft.optString("client", "Клиент").ifBlank { "Клиент" }
    val manager = model.draft.optString("manager", "Менеджер").ifBlank { "Менеджер" }
    val phone = model.draft.optString("phone", "8 800 000 00 00").ifBlank { "8 800 000 00 00" }
    /**
     * Without a stored issue time, the date and expiry are based on the moment this object is
     * built.
     */
    val issued = model.draft.optLong("issued", System.currentTimeMillis())
    private val dateFormat = SimpleDateFormat("d MMMM yyyy 'г.'", Locale.forLanguageTag("ru-RU"))
    val date = dateFormat.format(Date(issued))
    /**
     * Quotes for the default client name ("Клиент" or "client", in any case) stay valid for 14
     * days and named clients for 7. 86_400_000 is the number of milliseconds in a day.
     */
    val expiry = dateFormat.format(Date(issued + (if (client.lowercase() in setOf("клиент", "client")) 14L else 7L) * 86_400_000L))
    val office = (model.city()["адрес_офиса"] ?: "").ifBlank { "г. Примерный, ул. Образцовая, 1, офис 1" }

    // Short description, unless it looks like a price or size line; bullet parts repeating the features are dropped.
    val about: String get() {
        // Lowercases the text, folds ё to е and collapses every other run of characters into a
        // space, so "Тёплый пол!" becomes "теплый пол".
        fun topic(s: String) = Regex("[^а-яa-z0-9+]+").replace(s.lowercase().replace('ё', 'е'), " ").trim()

        var value = (row["краткое_описание"] ?: "").trim()
        if (!QuoteContent.filled(value)) return ""
        // Rejects text with a currency mark, a digit run of at least seven characters such as "3
        // 500 000", or a leading size or floor phrase.
        val unsuitable = value.contains(Regex("₽|руб\\.", RegexOption.IGNORE_CASE)) ||
            value.contains(Regex("\\d[\\d\\s]{5,}\\d")) ||
            value.contains(Regex("""^(площадь|общая площадь|жилая|размер|габариты|\d+\s*этаж)""", RegexOption.IGNORE_CASE))
        if (unsuitable) return ""
        // Prose without " · " bullets must contain at least three sentence pieces longer than 12
        // characters, or nothing is shown.
        if (!value.contains(" · ") && value.split(Regex("[.!?]+(?:\\s|$)")).count { it.trim().length > 12 } < 3) return ""
        if (value.contains(" · ")) {
            // A bullet part is dropped when its topic equals, contains or is contained in a
            // feature's topic, or when both share one of the listed keywords.
            value = value.split(" · ").map { it.trim() }.filter { it.isNotEmpty() }.filterNot { part ->
                val partTopic = topic(part)
                features.any { feature ->
                    val featureTopic = topic(feature)
                    featureTopic.isNotEmpty() && (
                        partTopic == featureTopic ||
                            partTopic.contains(featureTopic) ||
                            featureTopic.contains(partTopic) ||
                            listOf("второй свет", "теплый пол", "терраса", "мастер спальн")
                                .any { partTopic.contains(it) && featureTopic.contains(it) }
                        )
                }
            }.joinToString(" · ")
        }
        // At most the first two punctuated sentences are kept. Text with no closing punctuation is
        // returned whole.
        val sentences = Regex("""[^.!?]+[.!?]+(?:\s|$)""")
            .findAll(value)
            .map { it.value }
            .toList()
        return if (sentences.isNotEmpty()) sentences.take(2).joinToString("").trim() else value
    }

    val regionalMortgage =
        model.payment() == "mortgage" &&
            model.city()["id"] in setOf("msk", "spb") &&
            row["тип_строения"] in setOf("каркас", "газоблок")

    /**
     * gas, hq and logistics must be declared before terms. Reading them earlier would see false or
     * null defaults.
     */
    private val gas = row["тип_строения"] == "газоблок"
    private val hq = (model.city()["главный_офис"] ?: "").lowercase() == "да"
    private val logistics = if (hq) "" else "Логистика рассчитывается отдельно"

    val terms: List<String> = buildList {
        add("Фиксируем комплектацию и срок в договоре")
        if (!regionalMortgage) {
            add(
                when {
                    // A credit quote takes precedence over the gas-block payment split.
                    credit != null -> "Расчёт предварительный. Решение принимает банк"
                    gas -> "80% предоплата / 20% по факту строительства"
                    else -> "80% предоплата / 20% по факту производства"
                }
            )
        }
        // No delivery line is added for gas-block houses or regional mortgages. Branch offices
        // name the production city, which defaults to Самара, and the local city in locative form.
        if (!gas && !regionalMortgage) {
            add(
                if (hq) "Доставка и монтаж в радиусе 300 км от Самары"
                else "Производство в " + cityIn((model.city()["производство"] ?: "").ifBlank { "Самара" }) +
                    " · поставка и монтаж в " + cityIn(model.city()["название"] ?: "")
            )
        }
        if (logistics.isNotBlank()) add(logistics)
        // The frame warranty is omitted for gas-block houses even when years are set.
        if (!gas && QuoteContent.positive(row["гарантия_каркас_лет"])) {
            add("Гарантия на каркас: " + years(row.getValue("гарантия_каркас_лет")))
        }
        if (QuoteContent.positive(row["гарантия_отделка_лет"])) {
            add("Гарантия на отделку: " + years(row.getValue("гарантия_отделка_лет")))
        }
    }

    /**
     * With credit there are five fixed rows. Otherwise there is one row per priced line, and the
     * first row is labelled with the project name and package instead of its title.
     */
    val estimate: List<Pair<String, String>> get() = credit?.let {
        listOf(
            "Сумма договора" to total,
            "Первоначальный взнос" to "от ${rub(it.down)}",
            "Ежемесячный платёж" to "${rub(it.monthly)} / мес.",
            "Срок" to months(it.term.months),
            "Ставка" to "${rate(it.term.annualRate)} годовых"
        )
    } ?: model.lines().mapIndexed { index, line ->
        (if (index == 0) "$name · $pack" else line.title) to "${if (line.from) "от " else ""}${rub(QuoteCalculator.rounded(line.amount))}"
    }

    val facts: List<Pair<String, String>> = run {
        val result = mutableListOf("Город" to (model.city()["название"] ?: ""))
        if (regionalMortgage) result += "Срок строительства" to "3–6 месяцев"
        if (credit != null) {
            result += "Программа" to model.creditProgram()
            result += "Взнос" to "от ${rub(credit.down)}"
            result += "Платёж" to "${rub(credit.monthly)} / мес."
            result += "Срок" to months(credit.term.months)
            result += "Ставка" to "${rate(credit.term.annualRate)} годовых"
        }
        if (QuoteCalculator.area(row) > 0.0) result += "Площадь дома" to "${QuoteModel.decimal(QuoteCalculator.area(row))} м²"
        if (QuoteContent.filled(row["габариты_подпись"])) result += "Габариты" to row.getValue("габариты_подпись").trim()
        listOf(
            Triple("площадь_застройки_м2", "Площадь застройки", " м²"),
            Triple("площадь_террасы_м2", "Терраса", " м²"),
            Triple("количество_спален", "Спален", ""),
            Triple("количество_санузлов", "Санузлов", ""),
            Triple("высота_потолков_м", "Высота потолков", " м")
        ).forEach { (key, label, suffix) ->
            if (QuoteContent.positive(row[key])) result += label to (row.getValue(key) + suffix)
        }
        if (!gas && !regionalMortgage && QuoteContent.filled(row["срок_производства_недель"])) {
            result += "Срок производства" to term(row.getValue("срок_производства_недель"))
        }
        // The order sets priority: only the first 8 facts survive, so late entries such as the
        // production term are dropped first.
        result.take(8)
    }

    val notes: List<String> get() = if (credit != null) {
        listOf("Расчёт предварительный. Окончательные условия фиксирует банк в договоре.", logistics)
            .filter { QuoteContent.filled(it) }
    } else {
        val result = mutableListOf<String>()
        val area = QuoteCalculator.area(row)
        if (area > 0.0) {
            // Divides only the first line's amount by the area (3 000 000 / 60 gives 50 000 before
            // rounding), so at least one line is required.
            result += "${rub(QuoteCalculator.rounded(model.lines().first().amount / area))} за м² дома"
        }
        listOf(
            row["спецтехника_примечание"],
            row["доставка_примечание"],
            logistics
        ).filterNotNull().filter { QuoteContent.filled(it) }.forEach { result += it }
        result
    }

    companion object {
        /**
         * Gives 1 and 21 "месяц", 3 "месяца", and 11, 13 and 25 "месяцев".
         */
        fun months(n: Int) = "$n " + when {
            n % 10 == 1 && n % 100 != 11 -> "месяц"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "месяца"
            else -> "месяцев"
        }

        fun rub(value: Long) = QuotePdf.money(value) + "\u00a0₽"
        /**
         * Gives 0.075 as "7,5%" and 0.06 as "6%", because the trailing ",0" is stripped.
         */
        fun rate(value: Double) =
            String.format(Locale.forLanguageTag("ru-RU"), "%.1f", value * 100).removeSuffix(",0") + "%"
    }

    /**
     * The plural form is chosen from the integer part, while the printed number keeps its decimal
     * form.
     */
    private fun years(v: String): String {
        val n = QuoteModel.num(v).toInt()
        val w = when {
            n % 10 == 1 && n % 100 != 11 -> "год"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "года"
            else -> "лет"
        }
        return "${QuoteModel.decimal(QuoteModel.num(v))} $w"
    }

    /**
     * A bare "12" becomes "12 нед.", while a value that already has a unit, such as "3 месяца", is
     * kept.
     */
    private fun term(v: String) =
        if (Regex("нед|месяц|месяца|месяцев|мес\\.?|день|дня|дней", RegexOption.IGNORE_CASE).containsMatchIn(v))
            v
        else
            "$v нед."

    /**
     * Four known cities get their locative form, and any other name is returned unchanged.
     */
    private fun cityIn(s: String) = mapOf(
        "Самара" to "Самаре",
        "Вологда" to "Вологде",
        "Москва" to "Москве",
        "Санкт-Петербург" to "Санкт-Петербурге"
    )[s] ?: s
}
