/*
 * Pins the labour report's rules in LabourReportData. period turns a date into its
 * Monday-to-Sunday week label, or leaves it as the day. filtered keeps the JSON rows that pass
 * every filter in a JSON object. csv writes rows as a quoted, semicolon-separated table. Each test
 * builds its own rows, so nothing here depends on screens or the stub server.
 */
package ru.fenlevex.nativeapp

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the labour report rests on: weekly periods, filters and its CSV. */
class LabourReportTest {
    @Test fun weeksRunFromMondayToSunday() {
        val week = "2024-06-03 — 2024-06-09"
        // Monday, a mid-week Wednesday and Sunday of one week all give the same label; the date is
        // the assertion message, so a failure names the date.
        listOf("2024-06-03", "2024-06-05", "2024-06-09").forEach { assertEquals(it, week, LabourReportData.period(it, true)) }
        // A week that crosses the new year keeps its own Monday: 1 January 2025 is a Wednesday, so
        // its week starts on 30 December 2024.
        assertEquals("2024-12-30 — 2025-01-05", LabourReportData.period("2025-01-01", true))
        // With weekly off, the period is just the day itself.
        assertEquals("2024-06-05", LabourReportData.period("2024-06-05", false))
        // An impossible date is shown as it came.
        assertEquals("2024-02-30", LabourReportData.period("2024-02-30", true))
    }

    @Test fun filtersCombineAndBoundsAreInclusive() {
        // Builds one report row holding exactly the fields the filters read.
        fun row(date: String, person: Long, percent: Int, amount: Double, comment: String) = JSONObject().put("report_date", date)
            .put("person_id", person).put("percent", percent).put("amount", amount).put("comment", comment)
        // Person 9 has two rows, on 1 and 5 June, and person 10 has one, on 10 June. Only the
        // first row has a comment, and the sums are 1000, 600 and 1500.5.
        val rows = JSONArray(listOf(row("2024-06-01", 9, 50, 1000.0, "торцы"), row("2024-06-05", 9, 30, 600.0, ""), row("2024-06-10", 10, 50, 1500.5, "")))
        fun dates(filters: String) = LabourReportData.filtered(rows, JSONObject(filters)).map { it.getString("report_date") }
        val all = listOf("2024-06-01", "2024-06-05", "2024-06-10")
        assertEquals(all, dates("{}"))
        assertEquals(all.drop(1), dates("""{"from": "2024-06-05"}"""))
        assertEquals(all.take(2), dates("""{"to": "2024-06-05"}"""))
        assertEquals(all.takeLast(1), dates("""{"person_id": 10}"""))
        // A person id of 0 keeps every row, as if no person filter were set.
        assertEquals(all, dates("""{"person_id": 0}"""))
        assertEquals(all.take(1), dates("""{"comment": "has"}"""))
        assertEquals(all.drop(1), dates("""{"comment": "none"}"""))
        // "50,0" is read with a comma decimal, so it matches both rows at 50 percent.
        assertEquals(listOf("2024-06-01", "2024-06-10"), dates("""{"percent": "50,0"}"""))
        // Sum bounds are inclusive: a min of 1000 keeps the 1000.0 row, and the max of "1000,0"
        // below keeps it too.
        assertEquals(listOf("2024-06-01", "2024-06-10"), dates("""{"min": "1000"}"""))
        assertEquals(all.take(2), dates("""{"max": "1000,0"}"""))
        // Filters combine: person 9 with at most 800 leaves only the 600 row of 5 June.
        assertEquals(all.drop(1).take(1), dates("""{"person_id": 9, "max": "800"}"""))
        // A sum that is not a number matches nothing rather than everything.
        assertEquals(emptyList<String>(), dates("""{"min": "много"}"""))
    }

    @Test fun csvQuotesCellsDefusesFormulasAndNeedsTheRequiredFields() {
        // Each cell tests one case: embedded double quotes, a leading equals sign, a leading space
        // before a minus, and a semicolon that must stay inside its quotes.
        val row = JSONObject().put("report_date", "2024-06-05").put("project_name", "Дом \"У озера\"").put("person_name", "=HYPERLINK(1)")
            .put("stage_name", "Кровля").put("work_name", " -5").put("comment", "a;b")
        // Without workers there are seven columns, with the period computed from the date first.
        // Quotes are doubled, formula-like cells get a leading apostrophe, the text opens with a
        // byte order mark and each line ends in CRLF.
        assertEquals("\uFEFF\"Период\";\"Дата\";\"Проект\";\"Прораб\";\"Этап\";\"Подэтап\";\"Комментарий\"\r\n" +
            "\"2024-06-03 — 2024-06-09\";\"2024-06-05\";\"Дом \"\"У озера\"\"\";\"'=HYPERLINK(1)\";\"Кровля\";\"' -5\";\"a;b\"\r\n",
            LabourReportData.csv(listOf(row), workers = false, weekly = true))
        // Copies the row through its JSON text, so the row above stays unchanged, then adds the
        // worker fields.
        val work = JSONObject(row.toString()).put("person_name", "Виктор").put("percent", 50).put("unit_price", 2000).put("amount", 1000)
        // With workers, the stage column is left out and percent, unit price and amount follow the
        // work. With weekly off, the period equals the date. Only the data line after the header
        // is compared.
        assertEquals("\"2024-06-05\";\"2024-06-05\";\"Дом \"\"У озера\"\"\";\"Виктор\";\"' -5\";\"50\";\"2000\";\"1000\";\"a;b\"",
            LabourReportData.csv(listOf(work), workers = true, weekly = false).split("\r\n")[1])
        // A row carrying only a date throws JSONException instead of producing a line of blanks.
        assertThrows(JSONException::class.java) { LabourReportData.csv(listOf(JSONObject().put("report_date", "2024-06-05")), true, false) }
    }
}
