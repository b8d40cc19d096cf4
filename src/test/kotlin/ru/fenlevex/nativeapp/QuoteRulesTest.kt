/*
 * Unit tests of the quote rules, run against the stub server's seed catalogue without any screens.
 * Each test builds a QuoteModel from that catalogue and a draft, or calls QuoteCalculator,
 * QuoteContent, QuotePublication and QuoteImport directly, then compares exact money amounts,
 * selection keys or error texts. The expected figures can be rebuilt by hand from the prices and
 * coefficients written in the comments. A publication payload is read back through QuoteImport, so
 * the two must agree on the quote's field names.
 */
package ru.fenlevex.nativeapp

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Catalog

/** The pricing, credit and content rules the quote wizard rests on, over the stub's seed catalogue. */
@RunWith(RobolectricTestRunner::class)
class QuoteRulesTest {
    /**
     * Built once per test instance, and every model of that test shares this same catalogue
     * object.
     */
    private val catalog = Catalog(File("stubs/server/catalog")).json(3, 2)
    /**
     * The default draft is Samara and cash. Each pair is put after the defaults, so a pair such as
     * "city" to "kazan" replaces the default value instead of adding a second one.
     */
    private fun model(product: String, vararg pairs: Pair<String, Any>) =
        QuoteModel(catalog, JSONObject().put("product", product).put("city", "samara").put("payment", "cash").apply { pairs.forEach { put(it.first, it.second) } })
    /**
     * Returns the IllegalArgumentException message, or "" when the block does not throw, so a
     * missing rejection fails the comparison instead of passing. Other exception types are not
     * caught and fail the test directly.
     */
    private fun failure(block: () -> Unit) = try { block(); "" } catch (e: IllegalArgumentException) { e.message.orEmpty() }

    /**
     * The term has 12 months and a 12 % annual rate, with 100 000 and 1 000 000 as its bounds and
     * 0.1 and 0.9 as its down-payment shares.
     */
    @Test fun creditIsClampedCappedAndPaidOffByTerm() {
        val term = QuoteCalculator.Term(12, 0.12, 100_000, 1_000_000, 0.1, 0.9)
        // The last argument is the requested down payment. Null means the minimum share, here 10 %
        // of 1 000 000, which is 100 000.
        val year = QuoteCalculator.credit(1_000_000, term, 0.0, null)
        assertEquals(100_000L, year.down)
        // 79 964 is the annuity on the remaining 900 000 at 1 % a month over 12 months: 9 000 / (1
        // − 1.01^−12) ≈ 79 963.9.
        assertEquals(79_964L, year.monthly)
        // Over 24 months the same 900 000 gives 9 000 / (1 − 1.01^−24) ≈ 42 366.
        assertEquals(42_366L, QuoteCalculator.credit(1_000_000, term.copy(months = 24), 0.0, null).monthly)
        // A requested down of 950 000 is cut back to the 0.9 share, which is 900 000.
        assertEquals(900_000L, QuoteCalculator.credit(1_000_000, term, 0.0, 950_000.0).down)
        // The loan cap with its commission raises the minimum down payment.
        val capped = QuoteCalculator.credit(2_000_000, term, 0.02, null)
        // Worked case: the body is (2 000 000 − down) × 1.02 and is held at the 1 000 000 cap.
        // That gives down = 2 000 000 − 1 000 000 / 1.02 = 1 019 608, with a commission of 19 608,
        // which is 2 % of 980 392.
        assertEquals(listOf(1_019_608L, 19_608L, 1_000_000L), listOf(capped.down, capped.commission, capped.body))
        assertTrue(capped.errors.isEmpty())
        // A 10 % down leaves a 90 000 body, which is under the term's 100 000 bound, so the result
        // is flagged "minLoan".
        assertEquals(listOf("minLoan"), QuoteCalculator.credit(100_000, term, 0.0, null).errors)
        val schedule = QuoteCalculator.schedule(year)
        // The schedule must end at a zero balance, and its principal parts must add up to the body
        // exactly, with no rounding drift.
        assertEquals(0L, schedule.last().balance)
        assertEquals(year.body, schedule.sumOf { it.principal })
        // At a zero rate the annuity is a plain division: 120 000 / 12 = 10 000.
        assertEquals(10_000.0, QuoteCalculator.annuity(120_000.0, 0.0, 12), 0.0)
    }

    @Test fun housePriceFollowsFloorsRatesAndCity() {
        // Forest 80: 50 m² at 72 000 and 30 m² at 60 000, Kazan 1.05; by bank transfer 75 000 and 63 000.
        assertEquals(5_670_000L, model("forest-80-komfort", "city" to "kazan").house().total)
        // Samara with bank transfer: 50 × 75 000 + 30 × 63 000 = 5 640 000, with no city uplift.
        assertEquals(5_640_000L, model("forest-80-komfort", "payment" to "bank").house().total)
        val row = model("forest-80-komfort").row()
        val rates = model("forest-80-komfort").rates
        // The fourth argument is the city coefficient and the fifth is the schema. An empty
        // second-floor cell is rejected, and only an explicit 0 means there is no second floor.
        assertEquals("Укажите площадь второго этажа или 0, если его нет", QuoteCalculator.calculation(row + (QuoteCalculator.FLOOR2 to ""), rates, "cash", 1.0, 2).error)
        // A first-floor value that is not a number gets its own message.
        assertEquals("Укажите площадь первого этажа", QuoteCalculator.calculation(row + (QuoteCalculator.FLOOR1 to "-"), rates, "cash", 1.0, 2).error)
        // Under schema 2 a zero city coefficient is an error. Compare the schema-1 case below,
        // where zero counts as 1.
        assertEquals("Не указан региональный коэффициент", QuoteCalculator.calculation(row, rates, "cash", 0.0, 2).error)
        // A schema newer than the app knows is refused instead of being priced.
        assertEquals("Обновите приложение для нового прайса", QuoteCalculator.calculation(row, rates, "cash", 1.0, 3).error)
        // Schema 1: the base price is a floor under area × rate; a zero city counts as 1.
        assertEquals(9_000_000L, QuoteCalculator.calculation(row + ("цена_базовая_руб" to "9000000"), rates, "cash", 0.0).total)
    }

    @Test fun optionsExtrasAndPlotFollowTheirRules() {
        val midland = model("midland-36-komfort")
        // Extras keep the catalogue's order. The indexes used below rely on this order: 0 is the
        // terrace, 2 and 3 are the septics.
        assertEquals(listOf("terrace-deck", "heated-floor", "septic-4", "septic-6"), midland.extras().map { it["id"] })
        // With extras on offer only the foundation option stays, priced "from".
        assertEquals(listOf(QuoteModel.Option("цена_фундамент_от_руб", "Фундамент", 150_000.0, true)), midland.options())
        // The second argument is the quantity, here 12 m² of terrace.
        midland.toggleExtra(midland.extras()[0], 12.0)
        midland.toggleExtra(midland.extras()[2], 1.0)
        // Choosing septic-6 after septic-4 leaves only septic-6, so the two septics exclude each
        // other.
        midland.toggleExtra(midland.extras()[3], 1.0)
        midland.toggleOption(midland.options()[0], true)
        assertEquals(listOf("terrace-deck", "septic-6"), midland.selections().keys().asSequence().toList())
        // 3 420 000 + 12 × 9 500 + 205 000 + 150 000 = 3 889 000.
        assertEquals(3_420_000L + 12 * 9_500 + 205_000 + 150_000, midland.total())
        // A quantity of 0 removes the extra instead of storing a zero.
        midland.toggleExtra(midland.extras()[0], 0.0)
        assertTrue(!midland.selections().has("terrace-deck"))
        // Gas block: no extras and no foundation option; the terraces exclude each other.
        val stone = model("stone-120-komfort")
        assertTrue(stone.extras().isEmpty() && stone.options().none { it.key == "цена_фундамент_от_руб" })
        // Every terrace of the group is toggled on, yet only one terrace key survives next to the
        // canopy.
        stone.options().filter { it.group == "terrace" || it.title == "Навес над террасой" }.forEach { stone.toggleOption(it, true) }
        assertEquals(setOf("цена_опция_навес_террасы_руб", "цена_опция_терраса_крытая_руб"), stone.selectedOptions().keys().asSequence().toSet())
        assertEquals("sauna-fitout", model("bath-18").extras().first()["id"])
        // A village has no extras; its plot is 260 000 per сотка.
        val village = model("poselok-81", "plot" to 11)
        assertTrue(village.village() && village.extras().isEmpty())
        // 11 × 260 000 = 2 860 000. This is the second line, after the house.
        assertEquals(QuoteModel.Line("Участок Макси · 11 соток", 2_860_000.0), village.lines()[1])
        // 6 × 260 000 = 1 560 000, so for a plot option the down amount is the plot's price.
        assertEquals(1_560_000L, village.plotOption(6).down)
    }

    @Test fun creditDependsOnTermProgramAndDownShare() {
        // Months and the down percent arrive as strings, the way the draft stores them.
        val short = model("midland-36-komfort", "payment" to "credit", "months" to "60", "creditPercent" to "10").credit()!!
        val long = model("midland-36-komfort", "payment" to "credit", "months" to "120", "creditPercent" to "10").credit()!!
        assertEquals(listOf(60, 120), listOf(short.term.months, long.term.months))
        assertNotEquals(short.monthly, long.monthly)
        // The down is 10 % of the 3 420 000 house.
        assertEquals(342_000L, short.down)
        // The annual rate is the tier of the down payment share: 10 % -> 17.9 %, 30 % -> 15.9 %.
        assertEquals(0.179, short.term.annualRate, 0.0)
        assertEquals(0.159, model("midland-36-komfort", "payment" to "credit", "creditPercent" to "30").credit()!!.term.annualRate, 0.0)
        // An explicit down amount takes precedence over the default percent.
        assertEquals(500_000L, model("midland-36-komfort", "payment" to "credit", "down" to "500000").credit()!!.down)
        val unknown = model("midland-36-komfort", "payment" to "credit", "creditProgram" to "Нет такой")
        // An unknown program name falls back to "Терем ПРО" instead of failing.
        assertEquals("Терем ПРО", unknown.creditProgram())
        // A cash draft has no credit at all.
        assertEquals(null, model("midland-36-komfort").credit())
    }

    @Test fun specificationAndCellsAsTheClientSeesThem() {
        // The engineering cell holds only placeholders, and the slogan mixes a newline, repeated
        // spaces and a no-break space.
        val row = QuoteContent.displayRow(model("midland-36-komfort").row() + ("спецификация_инженерия" to " - ; n/a ") + ("слоган_для_кп" to "Ваш\n  дом\u00A0рядом"))
        // Engineering does not appear, so a cell of only "-" and "n/a" items yields no block.
        assertEquals(listOf(QuoteContent.Block("Стены", listOf("Каркас 150 мм", "Имитация бруса")), QuoteContent.Block("Кровля", listOf("Металлочерепица", "Водосток"))), QuoteContent.specs(row))
        // All whitespace runs, the no-break space included, become single spaces.
        assertEquals("Ваш дом рядом", row["слоган_для_кп"])
        // "Нет" counts as not filled, zero is not positive, and a comma decimal is read as a
        // number.
        assertEquals(listOf(false, false, true), listOf(QuoteContent.filled(" Нет "), QuoteContent.positive("0"), QuoteContent.positive("2,5")))
        // Only the word "от" in the price caption makes the total a starting price; "с отделкой" does not.
        assertEquals(listOf("", "от "), listOf("stone-120-komfort", "forest-80-komfort").map { QuoteDocumentContent(model(it)).prefix })
    }

    @Test fun publicationAndImportCheckTheQuote() {
        val draft = model("midland-36-komfort", "payment" to "credit", "months" to "120", "client" to "Иван", "manager" to "Мария", "phone" to "+7 (900) 123-45-67")
        draft.toggleExtra(draft.extras()[1], 20.0); draft.toggleOption(draft.options()[0], true)
        // The payload carries the catalogue's pricing revision, so an import can be checked
        // against the prices it was built on.
        val payload = QuotePublication.payload(draft)
        assertEquals(catalog.getString("pricing_revision"), payload.getJSONObject("quote").getString("pricing_revision"))
        val copy = QuoteImport.draft(payload.getJSONObject("quote"), catalog)
        // The payload uses its own keys, such as creditMonths and opts, while the draft uses
        // months, extras and options. This line checks that the import maps them back.
        assertEquals(listOf("midland-36-komfort", 120, 20.0, true), listOf(copy.getString("product"), copy.getInt("months"), copy.getJSONObject("extras").getDouble("heated-floor"), copy.getJSONObject("options").getBoolean("цена_фундамент_от_руб")))
        // A manager phone as short as "12-34" is refused, together with the missing-contacts
        // check.
        assertEquals("Укажите заказчика и контакты менеджера", failure { QuotePublication.payload(model("midland-36-komfort", "client" to "Иван", "manager" to "Мария", "phone" to "12-34")) })
        // A village quote cannot be published without a plot.
        assertEquals("Выберите участок", failure { QuotePublication.payload(model("poselok-81", "client" to "Иван", "manager" to "Мария", "phone" to "89001234567")) })
        val quote = payload.getJSONObject("quote")
        // An option key that the catalogue no longer has rejects the whole import.
        assertEquals("Одна из опций больше недоступна", failure { QuoteImport.draft(JSONObject(quote.toString()).put("opts", org.json.JSONArray().put("цена_опция_цоколь_руб")), catalog) })
        // A term of 7 months is not offered, so the copy is refused.
        assertEquals("Срок кредита больше недоступен", failure { QuoteImport.draft(JSONObject(quote.toString()).put("creditMonths", 7), catalog) })
    }
}
