/*
 * Builds a report screen from a server JSON object of per-year sections, where the user picks a
 * year, a section and, for weekly or regional sections, a month or region. Matching rows are
 * listed twenty at a time, and all of them can be exported as CSV. The view state (year, section,
 * filters, row limit, open editor) is one JSON string in LocalStore under a per-owner key. Every
 * selection writes that state back and calls show() again, which rebuilds the screen from it.
 * Editable rows open editor(), which stores a draft on each keystroke and, on save, queues a
 * "crm.plan" change built by payload() and then runs sync.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * data is the loaded report, sync runs after a change is queued, back leaves the screen, and owner
 * scopes both the view-state key and every draft key.
 */
class SourcesReportScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val owner: Long,
    private val data: JSONObject,
    private val sync: () -> Unit,
    private val back: () -> Unit
) {
    /**
     * Per-owner key, so each owner keeps separate selections, limits and open-editor state.
     */
    private val key = "sources-view:$owner"

    /**
     * Each call builds a new layout from data and the stored state; selection changes, "show more"
     * and the editor all call it again rather than patching views.
     */
    fun show() {
        val layout = NativeStyle.body(activity, "Источники лидов")
        val years = data.optJSONObject("years") ?: JSONObject()
        // Year keys are sorted as strings, so for equal-length year strings last() is the latest
        // year.
        val yearKeys = years.keys().asSequence().toList().sorted()
        // With no years, only a message chosen by the error field and a back button are shown.
        if (yearKeys.isEmpty()) {
            layout.addView(NativeStyle.label(activity, if (data.optString("error") == "schema_required") "Для отчёта требуется обновление сервера" else "Отчёт ещё не загружен на сервере"))
            layout.addView(NativeStyle.backButton(activity) { back() })
            return
        }
        val state = store.get(key)?.let(::JSONObject) ?: JSONObject()
        // The stored year wins, else current_year, but only if that key exists in years; otherwise
        // the last key. Example: years {2024, 2025} and stored "2023" gives "2025", not
        // current_year.
        val year = state.optString("year", data.optString("current_year")).takeIf { years.optJSONObject(it) != null } ?: yearKeys.last()
        val yearData = years.getJSONObject(year)
        // Each pair is the array key inside yearData and its spinner title; list order is spinner
        // order, and "rows" is the default.
        val sections = listOf(
            "rows" to "По неделям",
            "monthly_rows" to "Последние 4 недели",
            "yearly_source_rows" to "План и факт источников",
            "yearly_sales_rows" to "План и факт продаж",
            "regional_rows" to "Продажи по регионам",
            "manager_rows" to "Планы менеджеров",
            "module_rows" to "План площадей",
            "price_rows" to "Плановая цена м²"
        )

        // Adds a labelled spinner; a new selection updates the saved view state and rebuilds the screen.
        fun choose(label: String, values: List<String>, options: List<String>, current: String, set: (String) -> Unit) {
            layout.addView(NativeStyle.label(activity, label))
            val spinner = NativeStyle.spinner(Spinner(activity)).apply {
                adapter = NativeStyle.choices(activity, options)
                // A current value missing from values gives indexOf -1, coerced to 0, so the first
                // option is shown while the state stays unchanged.
                setSelection(values.indexOf(current).coerceAtLeast(0))
            }
            layout.addView(spinner)
            // A Spinner reports its initial selection through onItemSelected after layout;
            // remembering that position stops that first callback from rebuilding the screen
            // endlessly.
            var first = spinner.selectedItemPosition
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                    if (first == index) return
                    first = index
                    set(values[index])
                    // state is the single object read at the top of show(), shared by every
                    // spinner in this build; set mutates it and the whole object is saved.
                    store.put(key, state.toString())
                    show()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // Changing the year, section, month or region resets the list to 20 rows.
        // The weekly month filter belongs to its year, so a new year drops it.
        choose("Год", yearKeys, yearKeys, year) { state.put("year", it); state.remove("month"); state.put("limit", 20) }
        // A stored section that yearData lacks yields an empty array and the "no data" message.
        val section = state.optString("section", "rows")
        choose("Отчёт", sections.map { it.first }, sections.map { it.second }, section) { state.put("section", it); state.put("limit", 20) }
        // isNull is true for a missing key as well as JSON null, so the timestamp shows only when
        // present.
        if (!yearData.isNull("cache_updated_at")) layout.addView(NativeStyle.label(activity, "Обновлено: ${yearData.optString("cache_updated_at")}", 12f))
        if (!data.optBoolean("available")) layout.addView(NativeStyle.label(activity, "Источники ещё не загружены из amoCRM"))
        val rows = yearData.optJSONArray(section) ?: JSONArray()
        // Month options are the distinct first seven characters of week_start; the filter later
        // keeps rows whose week_start starts with the chosen prefix.
        val weeks = if (section == "rows") (0 until rows.length())
            .map { rows.getJSONObject(it).optString("week_start").take(7) }
            .distinct().sortedDescending() else emptyList()
        if (weeks.isNotEmpty()) {
            // The empty value stands for "all months" and clears the filter.
            choose("Месяц", listOf("") + weeks, listOf("Все") + weeks, state.optString("month")) {
                state.put("month", it); state.put("limit", 20)
            }
        }
        // Maps row fields to labels for non-weekly sections; insertion order sets both the card
        // grid order and the CSV column order.
        val labels = linkedMapOf(
            "source_name" to "Источник",
            "plan_budget" to "Бюджет план, ₽",
            "fact_budget" to "Бюджет факт, ₽",
            "plan_leads" to "Лиды план",
            "plan_qual_leads" to "Квалифицированные план",
            "actual_leads" to "Лиды факт",
            "actual_qual_leads" to "Квалифицированные факт",
            "plan_cpl" to "CPL план",
            "fact_cpl" to "CPL факт",
            "plan_cpql" to "CPQL план",
            "fact_cpql" to "CPQL факт",
            "qual_pct" to "Квалификация, %",
            "lead_plan_pct" to "План лидов, %",
            "qual_plan_pct" to "План квалифицированных, %",
            "efficiency_pct" to "Эффективность, %",
            "plan_deals" to "Сделки план",
            "fact_deals" to "Сделки факт",
            "plan_amount" to "Продажи план, ₽",
            "fact_amount" to "Продажи факт, ₽",
            "plan_area" to "Площадь план, м²",
            "plan_units" to "Площадь план, м²",
            "fact_area" to "Площадь факт, м²",
            "price_per_sqm" to "Цена м², ₽",
            "plan_modular_sqm" to "Модульные план, м²",
            "fact_modular_sqm" to "Модульные факт, м²",
            "plan_onsite_sqm" to "На участке план, м²",
            "fact_onsite_sqm" to "На участке факт, м²",
            "performance_pct" to "Выполнение, %",
            "fact_area" to "Площадь факт, м²",
            "plan_amount_modular" to "Модульные план, ₽",
            "fact_amount_modular" to "Модульные факт, ₽",
            "plan_amount_onsite_total" to "На участке план, ₽",
            "fact_amount_onsite_total" to "На участке факт, ₽"
        )
        if (section == "regional_rows") {
            val regionSource = (0 until rows.length()).map { rows.getJSONObject(it) }
            // One spinner entry per region_key; when a key repeats, the last row's source_name
            // becomes its label.
            val regionLabels = regionSource.associate { it.optString("region_key") to it.optString("source_name") }
            choose("Регион", listOf("") + regionLabels.keys, listOf("Все") + regionLabels.values, state.optString("region")) {
                state.put("region", it); state.put("limit", 20)
            }
        }
        // Page size; rows beyond it are counted but not drawn.
        val visible = state.optInt("limit", 20)
        if (rows.length() > 0) layout.addView(NativeStyle.button(activity, "Сохранить CSV") {
            // The export applies the same month and region filters as the list but ignores the
            // limit, so every matching row is written.
            val selected = (0 until rows.length()).map { rows.getJSONObject(it) }.filter { item ->
                (section != "rows" || state.optString("month").let { it.isBlank() || item.optString("week_start").startsWith(it) }) &&
                    (section != "regional_rows" || state.optString("region").let { it.isBlank() || item.optString("region_key") == it })
            }
            val headers: List<String>
            val values: List<List<String>>
            if (section == "rows") {
                // Columns are the sorted union of source names across the selected weeks; a week
                // without a given source gets "0/0".
                val sources = selected.flatMap { it.optJSONObject("sources")?.keys()?.asSequence()?.toList().orEmpty() }.distinct().sorted()
                headers = listOf("Неделя") + sources + listOf("Всего лидов", "Встречи", "Комментарий")
                // Each source cell is leads/qualified; for example 12 leads with 5 qualified gives
                // "12/5".
                values = selected.map { item -> listOf(item.optString("week_label")) +
                    sources.map { name -> item.optJSONObject("sources")?.optJSONObject(name).let{ "${it?.optInt("leads") ?: 0}/${it?.optInt("qual") ?: 0}" } } +
                    listOf(item.optString("total_leads"), item.optString("meetings_total").takeIf { !item.isNull("meetings_total") } ?: "", item.optString("comment_text")) }
            } else {
                // Only fields that are non-null in at least one selected row become columns, so
                // empty fields drop out of the file.
                val active = labels.filterKeys { key -> selected.any { !it.isNull(key) } }
                headers = listOf("Месяц") + active.values
                values = selected.map { item -> listOf(item.optString("month_label")) + active.keys.map { key -> if (item.isNull(key)) "" else item.optString(key) } }
            }
            (activity as? MainActivity)?.exportCsv("sales-$year-$section.csv", LocalCsv.encode(headers, values))
        })
        // Counts every row that passes the filters, including those past the limit, so the "show
        // more" button knows how many remain.
        var shown = 0
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (section == "rows") {
                val month = state.optString("month")
                if (month.isNotBlank() && !row.optString("week_start").startsWith(month)) continue
            }
            if (section == "regional_rows") {
                val region = state.optString("region")
                if (region.isNotBlank() && row.optString("region_key") != region) continue
            }
            shown += 1
            // Rows over the limit still increment shown but add no views.
            if (shown > visible) continue
            val title = row.optString(if (section == "rows") "week_label" else "month_label")
            layout.addView(NativeStyle.label(activity, title, 20f))
            if (section == "rows") {
                layout.addView(NativeStyle.metricCards(activity, listOf(
                    "Лидов" to row.optInt("total_leads").toString(),
                    "Встреч" to if (row.isNull("meetings_total")) "—" else row.optString("meetings_total")
                )))
                val sources = row.optJSONObject("sources") ?: JSONObject()
                for (name in sources.keys().asSequence().toList().sorted()) {
                    val item = sources.optJSONObject(name) ?: continue
                    layout.addView(NativeStyle.label(activity, "$name · ${item.optInt("leads")} лидов · ${item.optInt("qual")} квалифицированных"))
                }
                if (row.optString("comment_text").isNotBlank()) layout.addView(NativeStyle.label(activity, row.optString("comment_text")))
            } else {
                if (!row.isNull("source_name")) layout.addView(NativeStyle.label(activity, row.optString("source_name"), 18f))
                // Russian grouping and at most two fraction digits, so 1234567.891 prints as 1 234
                // 567,89.
                val numbers = NumberFormat.getNumberInstance(Locale("ru")).apply { maximumFractionDigits = 2 }
                // source_name is skipped here because it is already the row heading, and
                // non-numeric values print as raw strings.
                layout.addView(NativeStyle.formGrid(activity, labels.mapNotNull { (field, fieldLabel) ->
                    if (field == "source_name" || row.isNull(field)) null else NativeStyle.label(activity, "${fieldLabel}: ${row.opt(field).let { if (it is Number) numbers.format(it) else row.optString(field) }}", 14f)
                }))
            }
            // The regional section is gated by its own permission flag; every other section uses
            // can_edit.
            if (data.optBoolean(if (section == "regional_rows") "can_edit_regional" else "can_edit")) {
                layout.addView(NativeStyle.button(activity, "Изменить") {
                    // The section decides the editor kind; every section without its own case
                    // edits as "month".
                    editor(row, when (section) {
                        "rows" -> "week"
                        "yearly_sales_rows" -> "sales"
                        "regional_rows" -> "region"
                        "module_rows" -> "modules"
                        "price_rows" -> "price"
                        "manager_rows" -> "manager"
                        else -> "month"
                    })
                })
            }
        }
        // Example: 45 matching rows with limit 20 shows "(25)"; a tap raises the limit to 40 and
        // rebuilds.
        if (shown > visible) layout.addView(NativeStyle.button(activity, "Показать ещё (${shown - visible})") {
            state.put("limit", visible + 20)
            store.put(key, state.toString())
            show()
        })
        // Appears only when the section array itself is empty, not when the filters exclude every
        // row.
        if (rows.length() == 0) layout.addView(NativeStyle.label(activity, "Нет данных"))
        layout.addView(NativeStyle.backButton(activity) { back() })
        // Reopen an editor that was still open when the screen was last built.
        state.optJSONObject("editor")?.let { editor(it.getJSONObject("row"), it.getString("kind")) }
    }

    /**
     * Opens a modal form for one row. Kind chooses the fields, the period and the component, which
     * together identify the draft.
     */
    private fun editor(row: JSONObject, kind: String) {
        val canEdit = data.optBoolean(if (kind == "region") "can_edit_regional" else "can_edit")
        // Checked again because the reopen path at the end of show() calls this without the
        // button's gate.
        if (!canEdit) return
        // Weekly rows are keyed by week_start and all other kinds by month_start.
        val period = row.optString(if (kind == "week") "week_start" else "month_start")
        val component = when (kind) {
            "week" -> ""
            "sales" -> ""
            "region" -> row.optString("region_key")
            "modules", "price" -> row.optString("category_key")
            "manager" -> row.optString("manager_key")
            else -> row.optString("source_name")
        }
        // Example: owner 7, kind "month" and source "Ads" gives
        // "crm-plan-draft:7:month:<period>:Ads". The "week" and "sales" kinds have an empty
        // component, so there is one draft per period.
        val draftKey = "crm-plan-draft:$owner:$kind:$period:$component"
        // A blank stored draft counts as no draft.
        val draft = store.get(draftKey)?.takeIf { it.isNotBlank() }?.let(::JSONObject)
        // The form starts from the draft's fields, otherwise from the row's "manual" object;
        // getJSONObject throws if that is absent.
        val values = draft?.getJSONObject("fields") ?: row.getJSONObject("manual")
        val state = store.get(key)?.let(::JSONObject) ?: JSONObject()
        // Recording the open editor makes the next show() reopen this dialog with the same row and
        // kind.
        state.put("editor", JSONObject().put("row", row).put("kind", kind))
        store.put(key, state.toString())
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = NativeStyle.dp(activity, 16)
            setPadding(pad, pad, pad, pad)
        }
        // Field set per kind; the default set is the budget and lead plan of a source row.
        val fields = when (kind) {
            "week" -> linkedMapOf("meetings_total" to "Встречи", "comment_text" to "Комментарий")
            "sales" -> linkedMapOf("plan_deals" to "Количество сделок · план")
            "region" -> linkedMapOf("plan_area_sqm" to "Площадь план, м²", "price_per_sqm" to "Цена м², ₽")
            "price" -> linkedMapOf("price_per_sqm" to "Цена м², ₽")
            "manager" -> linkedMapOf("plan_modular_sqm" to "Модульные, м²", "plan_onsite_sqm" to "На участке, м²")
            "modules" -> linkedMapOf("plan_units" to "Площадь план, м²")
            else -> linkedMapOf(
            "plan_budget" to "Бюджет план, ₽",
            "fact_budget" to "Бюджет факт, ₽",
            "plan_leads" to "Лиды план",
            "plan_qual_leads" to "Квалифицированные план",
            "plan_cpl" to "CPL план",
            "plan_cpql" to "CPQL план"
        )
        }
        val inputs = mutableMapOf<String, EditText>()
        val labels = fields.map { (k, title) ->
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(NativeStyle.label(activity, title))
                val field = NativeStyle.input(EditText(activity).apply {
                    // Only the comment accepts free multi-line text; every other field uses a
                    // decimal number keyboard.
                    inputType = if (k == "comment_text") InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    if (k != "comment_text") setSingleLine()
                    // The comment is capped at 5000 characters and numeric fields at 18.
                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(if (k == "comment_text") 5000 else 18))
                    // Null or missing values start as empty text.
                    setText(if (values.isNull(k)) "" else values.optString(k))
                })
                addView(field)
                inputs[k] = field
            }
        }
        // Weekly fields stack vertically; other kinds use the grid layout.
        if (kind == "week") labels.forEach { form.addView(it) } else {
            form.addView(NativeStyle.formGrid(activity, labels))
        }
        // Every edit is kept as a local draft until it is saved.
        inputs.values.forEach { input ->
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every keystroke rewrites the whole draft from all inputs, carrying the
                    // revision of the draft loaded when the dialog opened.
                    store.put(draftKey, payload(inputs, kind, period, component, draft, row).toString())
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
        val title = when (kind) {
            "week" -> "Неделя $period"
            "sales" -> "План продаж · $period"
            "region", "price", "manager" -> "${row.optString("source_name")} · $period"
            "modules" -> "${row.optString("source_name")} · $period"
            else -> "$component · $period"
        }
        // Both buttons get null listeners here; the positive one is replaced in onShow so that
        // invalid input does not close the dialog, which AlertDialog otherwise does on any button
        // press.
        val dialog = AlertDialog.Builder(activity).setTitle(title).setView(ScrollView(activity).apply { addView(form) })
            .setNegativeButton("Закрыть", null).setPositiveButton("Сохранить", null).create()
        // Re-reads the stored state instead of reusing the editor-time copy, so selections saved
        // while the dialog was open survive when "editor" is removed.
        dialog.setOnDismissListener {
            val current = store.get(key)?.let(::JSONObject) ?: JSONObject()
            current.remove("editor")
            store.put(key, current.toString())
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val payload = payload(inputs, kind, period, component, draft, row)
                val body = payload.getJSONObject("fields")
                // Each non-comment field must be null (left blank) or a finite, non-negative
                // number; text that payload() could not parse stays a String and is rejected here.
                if (inputs.keys.any { it != "comment_text" && !body.isNull(it) && (body.opt(it) !is Number || body.optDouble(it).isInfinite() || body.optDouble(it).isNaN() || body.optDouble(it) < 0) }) {
                    Toast.makeText(activity, "Проверьте числа", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                try {
                    // Each queued change gets a fresh random id; draftKey is passed along with it.
                    store.enqueueDraft(owner, JSONObject().put("id", UUID.randomUUID().toString()).put("type", "crm.plan").put("payload", payload), draftKey)
                    dialog.dismiss()
                    sync()
                    Toast.makeText(activity, "Изменение сохранено для отправки", Toast.LENGTH_SHORT).show()
                } catch (error: Exception) {
                    // On failure the dialog stays open with its inputs, and the exception message
                    // is shown.
                    Toast.makeText(activity, error.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
                }
            }
        }
        dialog.show()
    }

    /**
     * Turns the inputs into a change payload: blank numeric fields become JSON null and
     * unparseable text is kept as the raw string for the caller's check.
     */
    private fun payload(inputs: Map<String, EditText>, kind: String, period: String, component: String, draft: JSONObject?, row: JSONObject): JSONObject {
        val fields = JSONObject()
        inputs.forEach { (key, input) ->
            val raw = input.text.toString()
            // Decimal fields accept a comma, so "1,5" becomes 1.5. Count fields use Long, so
            // "12.5" in plan_leads stays a String and fails validation.
            fields.put(key, when {
                key == "comment_text" -> raw
                raw.isBlank() -> JSONObject.NULL
                key in setOf("meetings_total", "plan_leads", "plan_qual_leads", "plan_deals") -> raw.toLongOrNull() ?: raw
                else -> raw.replace(',', '.').toDoubleOrNull() ?: raw
            })
        }
        // The revision comes from the draft if it has one, else from the row; when neither has
        // one, put with null leaves the key out.
        return JSONObject().put("kind", kind).put("period", period).put("source", component)
            .put("revision", draft?.opt("revision") ?: row.opt("revision")).put("fields", fields)
    }

}
