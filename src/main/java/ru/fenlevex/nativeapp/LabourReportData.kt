/*
 * Filters labour report rows held as JSON and renders them as semicolon-separated CSV. filtered
 * applies a JSONObject of filter values to the rows. csv then writes the kept rows, using period
 * to turn each date into a Monday-to-Sunday week label when weekly is set, and passing every value
 * through cell.
 */
package ru.fenlevex.nativeapp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object LabourReportData {
    fun date(c: Calendar) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    /**
     * When weekly, the date steps back (DAY_OF_WEEK + 5) % 7 days to a Monday: a Wednesday (4)
     * goes back 2 days and a Sunday (1) goes back 6. A date that fails strict parsing is returned
     * unchanged.
     */
    fun period(date: String, weekly: Boolean): String {
        if (!weekly) return date
        return try {
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
            val start = Calendar.getInstance().apply {
                time = f.parse(date) ?: return date
                add(Calendar.DATE, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
            }
            val end = start.clone() as Calendar
            end.add(Calendar.DATE, 6)
            "${date(start)} — ${date(end)}"
        } catch (_: Exception) { date }
    }
    fun filtered(rows: JSONArray, reportFilters: JSONObject): List<JSONObject> {
        val source = (0 until rows.length()).map { rows.getJSONObject(it) }
        // Percent must match exactly once a decimal comma becomes a point. A min or max that does
        // not parse becomes an infinity that no amount passes.
        return source.filter { row ->
            val day = row.optString("report_date")
            // ISO dates compare correctly as strings, and a missing from is empty, so it admits
            // every day. An id filter of 0 is off. A comment filter of "has" needs a non-blank
            // comment, and any other non-empty value needs a blank one.
            day >= reportFilters.optString("from") && day <= reportFilters.optString("to", "9999-12-31") &&
                listOf("project_id", "person_id", "work_item_id", "director_id").all {
                    reportFilters.optLong(it) == 0L || reportFilters.optLong(it) == row.optLong(it)
                } &&
                (reportFilters.optString("comment") == "" ||
                    (reportFilters.optString("comment") == "has") == row.optString("comment").isNotBlank()) &&
                (reportFilters.optString("percent").isBlank() ||
                    row.optDouble("percent") == reportFilters.getString("percent").replace(',', '.').toDoubleOrNull()) &&
                (reportFilters.optString("min").isBlank() ||
                    row.optDouble("amount") >= reportFilters.getString("min").replace(',', '.').toDoubleOrNull().let { it ?: Double.POSITIVE_INFINITY }) &&
                (reportFilters.optString("max").isBlank() ||
                    row.optDouble("amount") <= reportFilters.getString("max").replace(',', '.').toDoubleOrNull().let { it ?: Double.NEGATIVE_INFINITY })
        }
    }
    private fun cell(value: String): String {
        // A leading =, +, - or @ (after spaces), tab or carriage return gets an apostrophe so
        // spreadsheets show text; quotes are doubled.
        val safe = if (value.trimStart().firstOrNull() in listOf('=', '+', '-', '@') || value.startsWith('\t') || value.startsWith('\r')) "'$value" else value
        return "\"${safe.replace("\"", "\"\"")}\""
    }
    fun csv(rows: List<JSONObject>, workers: Boolean, weekly: Boolean): String {
        val header = if (workers) listOf("Период", "Дата", "Проект", "Работник", "Работа", "Процент", "Стоимость", "Сумма", "Комментарий")
        else listOf("Период", "Дата", "Проект", "Прораб", "Этап", "Подэтап", "Комментарий")
        // Worker rows have nine columns and other rows seven, matching the headers; getString
        // throws if a named field is absent.
        val detailRows = rows.map { row ->
            val base = listOf(period(row.getString("report_date"), weekly), row.getString("report_date"),
                row.getString("project_name"), row.getString("person_name"))
            (if (workers) base + listOf(row.getString("work_name"), row.optString("percent"),
                row.optString("unit_price"), row.optString("amount"))
            else base + listOf(row.getString("stage_name"), row.getString("work_name"))) + row.optString("comment")
        }
        return "\uFEFF${(listOf(header) + detailRows).joinToString("\r\n") { row -> row.joinToString(";") { cell(it) } }}\r\n"
    }
}
