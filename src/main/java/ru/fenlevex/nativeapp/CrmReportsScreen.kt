/*
 * Displays one of several row reports held in a JSON object. If the store remembers no report
 * present in that object, it shows one button per available report; otherwise it shows the chosen
 * report with a search box, dropdown filters and row cards. show() builds the page and attaches
 * listeners. Every listener changes the shared filters object and the shared shown counter, then
 * calls render(). render() saves the filters, filters the rows again and rebuilds the results
 * container from scratch. The report choice and the filters are stored per owner, so reopening the
 * screen restores both.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class CrmReportsScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val owner: Long,
    private val data: JSONObject,
    private val back: () -> Unit,
) {
    /**
     * Ordered keys for the dropdown filters. render() checks every key here, and a key whose
     * filter value is blank matches all rows.
     */
    private val labels = linkedMapOf(
        "responsible" to "Ответственный",
        "payment_method" to "Оплата",
        "contract_date" to "Дата договора",
        "project_type" to "Проект",
        "prod_start" to "Начало производства",
        "prod_end" to "Конец производства",
        "delivery_date" to "Сдача по договору",
        "legal_entity" to "Юридическое лицо",
    )
    /**
     * Sets the field order of each card's text, the CSV columns after the project name, and the
     * fields the search query looks in.
     */
    private val details = linkedMapOf(
        "client_name" to "Заказчик",
        "responsible" to "Ответственный",
        "payment_method" to "Оплата",
        "total_price" to "Итог, ₽",
        "contract_total" to "Договор, ₽",
        "area_sqm" to "Площадь, м²",
        "build_area" to "Застройка",
        "house_area" to "Дом",
        "extras" to "Допы",
        "comment" to "Комментарий",
        "prepay" to "Предоплата",
        "postpay" to "Постоплата",
        "full_cost" to "Полная стоимость",
        "contract_number" to "Договор",
        "contract_date" to "Дата договора",
        "project_type" to "Тип проекта",
        "prod_start" to "Начало производства",
        "prod_end" to "Конец производства",
        "delivery_date" to "Сдача по договору",
        "legal_entity" to "Юридическое лицо",
    )

    fun show() {
        // With nothing stored, the key is "", which is normally absent from data, so the chooser
        // below appears.
        val selected = store.get("crm-nav:$owner").orEmpty()
        if (!data.has(selected)) {
            val page = NativeStyle.body(activity, "Отчёты amoCRM")
            listOf("leads" to "Потенциальные клиенты", "projects" to "Проекты Maplestone").forEach { (id, label) ->
                if (data.has(id)) page.addView(NativeStyle.button(activity, label) { store.put("crm-nav:$owner", id); show() })
            }
            page.addView(NativeStyle.backButton(activity, back = back))
            return
        }
        val report = data.getJSONObject(selected)
        // Any key other than "leads" gets the projects title.
        val page = NativeStyle.body(activity, if (selected == "leads") "Потенциальные клиенты" else "Проекты Maplestone")
        // An unavailable report still reaches the rows lookup below, and getJSONArray throws if
        // "rows" is missing.
        if (!report.optBoolean("available")) page.addView(NativeStyle.label(activity, "Отчёт ещё не загружен на сервере"))
        else if (!report.isNull("updated_at")) page.addView(NativeStyle.label(activity, "Обновлено: ${report.optString("updated_at")}", 12f))
        val rows = report.getJSONArray("rows").let { json -> (0 until json.length()).map { json.getJSONObject(it) } }
        val filtersKey = "crm-filters:$owner:$selected"
        // This one object is restored from the store and then changed in place by every listener.
        val filters = store.get(filtersKey)?.let(::JSONObject) ?: JSONObject()
        val search = NativeStyle.input(EditText(activity).apply { hint = "Поиск"; setSingleLine(); setText(filters.optString("query")) })
        page.addView(search)
        val filtersView = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Number of rows currently shown; reset on every filter change
        val shown = Ref.IntRef().apply { element = 50 }
        val filterCells = mutableListOf<LinearLayout>()
        labels.forEach { (key, label) ->
            if (selected == "leads" && key !in setOf("responsible", "payment_method")) return@forEach
            // Index 0 is "" and means no filter; for example, responsible values A, B, A and blank
            // give ["", "A", "B"]. Blank values and literal "null" strings are dropped.
            val values = listOf("") + rows.map { it.optString(key) }.filter { it.isNotBlank() && it != "null" }.distinct().sorted()
            val cell = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            filterCells += cell
            cell.addView(NativeStyle.label(activity, label))
            val spinner = NativeStyle.spinner(Spinner(activity)).apply {
                adapter = NativeStyle.choices(activity, values.map { it.ifBlank { "Все" } })
                // If the saved value is not among the current values, indexOf returns -1, which is
                // coerced to 0, the "all" entry.
                setSelection(values.indexOf(filters.optString(key)).coerceAtLeast(0))
            }
            cell.addView(spinner)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The comparison skips rendering when the spinner reports the value that is
                    // already selected.
                    if (filters.optString(key) != values[position]) { filters.put(key, values[position]); shown.element = 50; render(filtersKey, filters, filtersView, rows, selected, shown) }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        page.addView(NativeStyle.formGrid(activity, filterCells))
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every keystroke stores the query, resets the row count and renders again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { filters.put("query", s.toString()); shown.element = 50; render(filtersKey, filters, filtersView, rows, selected, shown) }
        })
        page.addView(filtersView)
        // First render, done after all listeners are attached.
        render(filtersKey, filters, filtersView, rows, selected, shown)
        // Clearing the stored choice makes show() return to the report chooser.
        page.addView(NativeStyle.backButton(activity, back = { store.put("crm-nav:$owner", ""); show() }))
    }

    private fun render(filtersKey: String, filters: JSONObject, view: LinearLayout, source: List<JSONObject>, selected: String, shown: Ref.IntRef) {
        // The filters are saved on every render, including renders from the "show more" button.
        store.put(filtersKey, filters.toString())
        view.removeAllViews()
        // A row is kept only if each non-blank filter equals its field exactly, and the query is
        // blank or found case-insensitively in project_name or any details field.
        val rows = source.filter { row ->
            labels.keys.all { key -> filters.optString(key).isBlank() || row.optString(key) == filters.optString(key) } &&
                filters.optString("query").let { it.isBlank() || (listOf("project_name") + details.keys).any { key -> row.optString(key).contains(it, true) } }
        }
        val amountKey = if (selected == "leads") "total_price" else "contract_total"
        // A value such as "1 234,5" becomes "1234.5", then 1234.5. A value that is unparseable,
        // NaN or infinite counts as 0.0.
        fun amount(row: JSONObject) = row.optString(amountKey).replace(" ", "").replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0
        view.addView(NativeStyle.metricCards(activity, listOf("Записей" to rows.size.toString(), "Сумма, ₽" to QuotePdf.money(rows.sumOf(::amount)))))
        if (rows.isNotEmpty()) view.addView(NativeStyle.button(activity, "Сохранить CSV") {
            // The columns are project_name followed by the details fields in order. A JSON null
            // becomes an empty cell.
            val exportedValues = linkedMapOf("project_name" to "Проект").apply { putAll(details) }
            (activity as? MainActivity)?.exportCsv("amocrm-$selected.csv", LocalCsv.encode(exportedValues.values.toList(), rows.map { row -> exportedValues.keys.map { if (row.isNull(it)) "" else row.optString(it) } }))
        })
        // Rows with a blank or "null" responsible field share one fallback group. groupBy keeps
        // groups in order of first appearance.
        rows.groupBy { it.optString("responsible").takeUnless { value -> value.isBlank() || value == "null" } ?: "Без ответственного" }
            .forEach { (name, group) -> view.addView(NativeStyle.label(activity, "$name · ${group.size} · ${QuotePdf.money(group.sumOf(::amount))} ₽")) }
        rows.take(shown.element).forEach { row ->
            val text = details.mapNotNull { (key, label) -> row.optString(key).takeUnless { it.isBlank() || it == "null" }?.let { "$label: $it" } }.joinToString("\n")
            // The title falls back to a default when project_name is absent.
            view.addView(NativeStyle.projectCard(activity, row.optString("project_name", "Проект"), text, null) {
                // optLong gives 0 for a missing or unparseable id, so tapping such a card does
                // nothing.
                val lead = row.optLong("lead_id")
                if (lead > 0) AlertDialog.Builder(activity).setMessage("Открыть сделку в amoCRM? Потребуется интернет.").setNegativeButton("Отмена", null).setPositiveButton("Открыть") { _, _ -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://maplestone.example/leads/detail/$lead"))) }.show()
            })
        }
        // With 120 rows, the button first offers 70 more. Pressed once, 100 rows show and it
        // offers 20. Pressed again, all 120 show and the button disappears.
        if (rows.size > shown.element) view.addView(NativeStyle.button(activity, "Показать ещё (${rows.size - shown.element})") { shown.element += 50; render(filtersKey, filters, view, source, selected, shown) })
    }
}
