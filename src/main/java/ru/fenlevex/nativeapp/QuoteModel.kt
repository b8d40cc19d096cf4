/*
 * Answers the quote screen's questions from a catalogue of string tables and a mutable draft.
 * These cover the chosen project row, city, payment, the options and extras on offer, price lines,
 * total, credit terms and the media lists. Only the tables are parsed once, at construction. Every
 * getter rereads the draft, so toggleExtra, toggleOption or direct writes to the draft show up on
 * the next call. Prices are computed through QuoteCalculator from rate rows and the city
 * coefficient. lines() feeds total(), and total() feeds credit().
 */
package ru.fenlevex.nativeapp

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every key maps to its value read with optString, with an empty string as the fallback.
 */
fun JSONObject.cells(): Map<String, String> =
    keys().asSequence().associateWith { optString(it, "") }

/**
 * Each array element must be an object, otherwise getJSONObject throws.
 */
fun JSONArray.cellRows(): List<Map<String, String>> =
    (0 until length()).map { getJSONObject(it).cells() }

class QuoteModel(val catalog: JSONObject, val draft: JSONObject) {
    val pricingSchema = catalog.optInt("pricing_schema", 1)
    private val tables = catalog.getJSONObject("tables")
    /**
     * Only rows whose "активен" cell is, ignoring case, "да", "1" or "true" are kept. Rows with no
     * such cell are dropped.
     */
    val products = tables.getJSONArray("google-sheet-projects.csv").cellRows()
        .filter { it["активен"]?.lowercase() in setOf("да", "1", "true") }
    val cities = tables.getJSONArray("cities.csv").cellRows()
    val payments = tables.getJSONArray("payment-methods.csv").cellRows()
    val credits = tables.getJSONArray("credit-matrix.csv").cellRows()
    /**
     * Missing or unparsable numbers become 0.0 through num.
     */
    val rates = tables.getJSONArray("build-rate-matrix.csv").cellRows().map {
        QuoteCalculator.Rate(it["тип_строения"] ?: "", it["комплектация"] ?: "", num(it["нал"]), num(it["безнал"]), num(it["ипотека"]), it["фундамент_входит"] == "да", num(it["нал_2"]), num(it["безнал_2"]), num(it["ипотека_2"]))
    }

    fun house(row: Map<String, String> = row()) = QuoteCalculator.calculation(
        row,
        rates,
        payment(),
        // Schema 1 falls back to a neutral coefficient when the city has none
        if (pricingSchema == 1) num(city()["коэффициент_дома"]).takeIf { it > 0.0 } ?: 1.0 else num(city()["коэффициент_дома"]),
        pricingSchema,
    )
    fun pricingError() = house().error
    /**
     * Unknown product ids fall back to the first active product. This throws when none is active.
     */
    fun row() = products.firstOrNull { it["id_проекта"] == draft.optString("product") } ?: products.first()
    fun city() = cities.firstOrNull { it["id"] == draft.optString("city") } ?: cities.first()
    /**
     * Returns the id only when a payment row has it, otherwise "cash".
     */
    fun payment() = payments.firstOrNull { it["id"] == draft.optString("payment") }?.get("id") ?: "cash"
    fun village() = row()["тип_строения"] == "поселок" || (row()["папка_медиа"] ?: "").startsWith("poselok-")
    /**
     * Options are hidden for village rows with no module count, unless some cell mentions
     * poselok-81, 96 or 115.
     */
    private fun hideOptions() = village() && QuoteCalculator.number(row()["количество_модулей"]) == null && !Regex("poselok-(81|96|115)").containsMatchIn(row().values.joinToString(" "))
    fun extras(): List<Map<String,String>> {
        // Villages and газоблок rows get no catalogue extras. A row must list the project type
        // among its "|", "," or ";" separated types and have a positive price.
        val result = tables.getJSONArray("kp-extras.csv").cellRows().filter {
            !village()
            && row()["тип_строения"] != "газоблок"
            && !(it["id"] == "sauna-fitout" && row().containsKey("сауна"))
            && row()["тип_строения"] in (it["types"] ?: "").split("|",",",";").map(String::trim)
            && num(it["price"]) > 0
        }
        // A project marked "да" for сауна gets a built-in sauna extra first. The filter above
        // drops any catalogue sauna-fitout when the row has a сауна cell, so it is not listed
        // twice.
        return if (row()["сауна"]?.trim()?.lowercase() == "да") listOf(mapOf("id" to "sauna-fitout", "title" to "Сауна", "description" to "Обустройство парной с печью, дымоходом и полком", "unit" to "piece", "unit_label" to "шт", "price" to "200000", "group" to "")) + result else result
    }
    data class Option(val key: String, val title: String, val price: Double, val from: Boolean = false, val group: String = "")
    fun options(): List<Option> {
        if (hideOptions()) return emptyList()
        val base = listOf(
            "цена_опция_навес_террасы_руб" to "Навес над террасой",
            "цена_опция_покраска_стен_руб" to "Внутренняя покраска стен",
            "цена_опция_цоколь_руб" to "Закрытие цоколя",
            "цена_опция_терраса_открытая_руб" to "Терраса открытая",
            "цена_опция_терраса_крытая_руб" to "Терраса крытая",
            "цена_фундамент_от_руб" to "Фундамент")
        val hasExtras = extras().isNotEmpty()
        val hasFoundation = QuoteCalculator.rate(row(), rates)?.foundation == true
        /**
         * When extras exist, only the foundation is offered, and it is dropped if the rate row
         * already includes it. The foundation is flagged as a "from" price. Terrace keys share the
         * "terrace" group.
         */
        return base.mapNotNull { (key, title) -> QuoteCalculator.number(row()[key])?.takeIf { (!hasExtras || key == "цена_фундамент_от_руб") && !(hasFoundation && key == "цена_фундамент_от_руб") }?.let { Option(key, title, it, key == "цена_фундамент_от_руб", if (key.contains("терраса_")) "terrace" else "") } }
    }
    /**
     * Stores a new empty object in the draft, so later puts are kept. selectedOptions, by
     * contrast, stores nothing.
     */
    fun selections(): JSONObject = draft.optJSONObject("extras") ?: JSONObject().also { draft.put("extras", it) }
    fun selectedOptions(): JSONObject = draft.optJSONObject("options") ?: JSONObject()
    fun toggleExtra(extra: Map<String,String>, qty: Double) {
        val list = selections()
        val id = extra.getValue("id"); val group = extra["group"].orEmpty()
        // Choosing an extra removes the others in its group. A quantity of 0 or less removes the
        // extra itself.
        if (group.isNotEmpty()) extras().filter { it["group"] == group && it["id"] != id }.forEach { list.remove(it["id"]) }
        if (qty > 0.0) list.put(id, qty) else list.remove(id)
    }
    fun toggleOption(option: Option, selected: Boolean) {
        val list = draft.optJSONObject("options") ?: JSONObject().also { draft.put("options", it) }
        // Selecting one terrace option clears the other one in the group.
        if (selected && option.group.isNotEmpty()) options().filter { it.group == option.group }.forEach { list.remove(it.key) }
        if (selected) list.put(option.key, true) else list.remove(option.key)
    }
    /**
     * A village plot of the given сотки; its price, 260,000 per сотка, is the credit down payment.
     */
    class Plot(val down: Long)
    /**
     * Example: 11 сотки gives 2,860,000 before QuoteCalculator.rounded.
     */
    fun plotOption(area: Int) = Plot(QuoteCalculator.rounded(area * 260_000.0))
    data class Line(val title: String, val amount: Double, val from: Boolean = false)
    fun lines(): List<Line> = buildList {
        /**
         * A house price that could not be calculated counts as 0.
         */
        add(Line("Дом", (house().total ?: 0L).toDouble()))
        if (village()) {
            val area = draft.optDouble("plot", 0.0)
            // An area of 6 is labelled Мини and any other positive area Макси.
            if (area > 0) add(Line("Участок ${if(area == 6.0) "Мини" else "Макси"} · ${decimal(area)} соток", area * 260_000.0))
        }
        /**
         * Each amount is price times quantity, so 1500 at 2.5 gives 3750.
         */
        extras().forEach { e -> val qty = selections().optDouble(e["id"], 0.0); if (qty > 0) add(Line("${e["title"]} · ${decimal(qty)} ${e["unit_label"]}", num(e["price"]) * qty)) }
        options().forEach { o -> if (draft.optJSONObject("options")?.optBoolean(o.key) == true) add(Line(o.title, o.price, o.from)) }
    }
    fun total() = QuoteCalculator.rounded(lines().sumOf { it.amount })
    fun creditPrograms() = credits.map { it["тариф"].orEmpty() }.distinct()
    /**
     * Uses the draft's program if it exists in the matrix, otherwise the first program. The result
     * is empty when there are no credit rows.
     */
    fun creditProgram() = draft.optString("creditProgram", "Терем ПРО").takeIf { it in creditPrograms() } ?: creditPrograms().firstOrNull().orEmpty()
    fun creditTerms() = credits.filter { it["тариф"].orEmpty() == creditProgram() }
    /**
     * Falls back to the program's first term when no term has the draft's month count.
     */
    fun creditSpec() = creditTerms().firstOrNull { num(it["месяцы"]).toInt() == draft.optInt("months") } ?: creditTerms().firstOrNull()
    /**
     * A parsed percent is clamped to 10 to 99.99. Without one, a draft holding "down" returns
     * null, so the fixed amount is used; otherwise 10 percent applies.
     */
    fun creditPercent() = QuoteCalculator.number(draft.optString("creditPercent"))?.coerceIn(10.0, 99.99) ?: (if (draft.has("down")) null else 10.0)
    fun credit(): QuoteCalculator.Credit? {
        // No credit is offered when pricing failed, the total is zero or less, or the payment is
        // not a credit one.
        if (pricingError().isNotEmpty() || total() <= 0 || !QuoteCalculator.isCreditPayment(payment())) return null
        val s = creditSpec() ?: return null
        val spec = QuoteCalculator.Term(num(s["месяцы"]).toInt(), num(s["ставка_год"]), num(s["мин_кредит"]).toLong(), num(s["макс_кредит"]).toLong(), num(s["мин_взнос"]), num(s["макс_взнос"]))
        val initialPercent = creditPercent()
        // Example: a total of 5,000,000 at 10 percent gives a down payment of 500,000.
        val down = initialPercent?.let { QuoteCalculator.rounded(total() * it / 100.0).toDouble() } ?: QuoteCalculator.number(draft.optString("down"))
        val fee = num(s["комиссия_банка"]); val base = QuoteCalculator.credit(total(), spec, fee, down)
        // An optional JSON array of objects with downPercent and annualRate.
        val annual = s["ставки_по_взносу"].takeUnless { it.isNullOrBlank() }?.let(::JSONArray)?.let { list -> (0 until list.length()).map(list::getJSONObject) }.orEmpty()
        // The annual rate depends on the down payment share actually applied by the base calculation
        val downPercent = base.down * 100.0 / total(); val rate = annual.lastOrNull { it.getDouble("downPercent") <= downPercent + 1e-9 } ?: annual.firstOrNull()
        // Recalculates with the same down payment but the tier's rate, or the term's rate if there
        // are no tiers.
        return QuoteCalculator.credit(total(), spec.copy(annualRate = rate?.getDouble("annualRate") ?: spec.annualRate), fee, down)
    }
    fun media() = run {
        val prefix = "${row()["папка_медиа"].orEmpty()}/"
        // Media entries are indexed by path. For duplicate paths the last entry wins.
        val all = catalog.getJSONArray("media").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("path") } }
        // URL cells are split on ";", keeping the text after "/media/" and before any query. Only
        // paths in the project's folder are kept. Non-village projects keep only renders/ and
        // plans/.
        val paths = listOf("фото_hero_url", "фото_exterior_url", "фото_interior_url", "фото_lifestyle_url", "фото_plan_url", "фото_gallery_urls").flatMap { key -> (row()[key].orEmpty()).split(';').map { it.trim().substringAfter("/media/", "").substringBefore('?') }.filter { it.startsWith(prefix) && (village() || it.startsWith("$prefix" + "renders/") || it.startsWith("$prefix" + "plans/")) } }
            .let { current ->
                val index = catalog.optJSONArray("plan_index")
                // Adds the plan_index entries that sit in the project's folder.
                current + (0 until (index?.length() ?: 0)).map { index!!.getString(it) }.filter { it.startsWith(prefix) }
            }.let { current ->
                val validPlans = catalog.optJSONArray("plan_index")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }.orEmpty()
                // 3D plans stay only for villages or when listed in plan_index.
                current.filter { !it.contains("plan-3d", true) || village() || it in validPlans }
            }
            .distinct().mapNotNull { path ->
                val mode = draft.optString("renderMode", "golden")
                // Render images are swapped for the same frame in the selected render mode
                val modePath = if (isPlan(path)) path else path.replace(Regex("/(?:renders|original|golden|light|catalog-original)/(\\d+)\\.(?:jpe?g|png|webp)$|/exterior-(\\d+)\\.(?:jpe?g|png|webp)$", RegexOption.IGNORE_CASE)) { "/$mode/${listOfNotNull(it.groupValues[1].takeIf(String::isNotEmpty),it.groupValues[2].takeIf(String::isNotEmpty)).first().padStart(2,'0')}.jpg" }
                // Falls back to the unswapped path. Paths with no media entry at all are dropped.
                all[modePath] ?: all[path]
            }.distinctBy { it.getString("path") }
        val photos = paths.filterNot { isPlan(it.getString("path")) }
        // Plans are ordered by variant in natural order, with 2D before 3D inside each variant.
        val plans = paths.filter { isPlan(it.getString("path")) }.sortedWith { a, b -> val pa = a.getString("path"); val pb = b.getString("path"); naturalCompare(planVariant(pa), planVariant(pb)).takeIf { it != 0 } ?: (if (pa.contains("plan-3d", true)) 1 else 0).compareTo(if (pb.contains("plan-3d", true)) 1 else 0) }
        photos + plans
    }
    /**
     * The first photo is dropped unless the hero URL names a render frame and that photo is
     * already in the current render mode. At most four photos are returned.
     */
    fun galleryPhotos() = media().filterNot { isPlan(it.getString("path")) }
        .let { if (Regex("/(renders|golden|original|light|catalog-original)/\\d+\\.|/exterior-\\d+\\.").containsMatchIn(row()["фото_hero_url"].orEmpty()) && it.firstOrNull()?.getString("path")?.contains("/${draft.optString("renderMode", "golden")}/") == true) it else it.drop(1) }.take(4)
    fun planCaption(path: String): String {
        val plans = media().map { it.getString("path") }.filter(::isPlan)
        val variants = plans.map(::planVariant).distinct()
        val variant = planVariant(path)
        // Reads N from plan-2d-N or plan-3d-N, and defaults to 1.
        fun floor(p: String) = Regex("plan-[23]d-(\\d+)\\.", RegexOption.IGNORE_CASE).find(p)?.groupValues?.get(1)?.toIntOrNull() ?: 1
        val multiStorey = plans.any { planVariant(it) == variant && it.contains("plan-2d", true) && floor(it) > 1 }
        // Example: "plan-2d-2." in a variant that has a multi-storey 2D plan gives "2 этаж".
        val type = if (path.contains("plan-3d", true)) "3D" else if (path.contains("plan-2d", true)) if (multiStorey) "${floor(path)} этаж" else "2D" else ""
        // Numbers the variants only when more than one exists, for example "Планировка 2 · 3D".
        return "${if (variants.size > 1) "Планировка ${variants.indexOf(variant)+1}" else "Планировка"}${if(type.isNotBlank()) " · $type" else ""}"
    }
    private fun isPlan(path: String) = path.contains("/plans/", true) || Regex("plan-2d|plan-3d|plan-alt", RegexOption.IGNORE_CASE).containsMatchIn(path)
    private fun planVariant(path: String): String {
        // Variant key: alt-N first, then the folder under /plans/, then "default" for plain 2D or
        // 3D files, else the file name.
        Regex("plan-alt-(\\d+)", RegexOption.IGNORE_CASE).find(path)?.let { return "alt-${it.groupValues[1]}" }
        Regex("/plans/([^/]+)/", RegexOption.IGNORE_CASE).find(path)?.let { return it.groupValues[1].lowercase() }
        val file = path.substringAfterLast('/').lowercase()
        return if (file.contains("plan-2d") || file.contains("plan-3d")) "default" else file
    }
    private fun naturalCompare(left: String, right: String): Int {
        val token = Regex("\\d+|\\D+")
        val a = token.findAll(left).map { it.value }.toList()
        val b = token.findAll(right).map { it.value }.toList()
        for (index in 0 until minOf(a.size, b.size)) {
            // Digit runs compare as numbers, so "alt-2" comes before "alt-10". Other runs compare
            // as text.
            val result = if (a[index].first().isDigit() && b[index].first().isDigit()) BigInteger(a[index]).compareTo(BigInteger(b[index])) else a[index].compareTo(b[index])
            if (result != 0) return result
        }
        // When all shared tokens are equal, the shorter token list sorts first.
        return a.size.compareTo(b.size)
    }
    /**
     * num turns missing or unparsable values into 0.0. decimal prints 6.0 as "6" and 2.50 as
     * "2.5".
     */
    companion object { fun num(value: String?) = QuoteCalculator.number(value) ?: 0.0; fun decimal(value: Double) = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() }
}
