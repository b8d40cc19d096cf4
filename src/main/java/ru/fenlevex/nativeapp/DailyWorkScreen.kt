/*
 * Renders a project's daily work screen as two views, each rebuilt from scratch on every change: a
 * paged history of closed days and a form for closing a new day. The current view is saved under a
 * navigation key built from the owner and project, so show() reopens either the form or the last
 * history page. The form edits a JSON draft in place and writes it to the store after each change,
 * so the draft survives rebuilds and leaving the screen. Closing or withdrawing a day queues an
 * operation in the local store and then calls sync.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class DailyWorkScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val owner: Long,
    private val project: JSONObject,
    private val work: JSONObject,
    private val sync: () -> Unit,
    private val back: () -> Unit,
) {
    private lateinit var body: LinearLayout
    private val pid = project.getLong("id")
    private val navigation = "daily-nav:$owner:$pid"
    private val draftKey = "daily-draft:$owner:$pid"
    /**
     * Looks up the entry in work's "projects" whose project_id equals pid. A null result makes
     * both views call back() instead of rendering.
     */
    private fun section() = (0 until work.getJSONArray("projects").length())
        .map { work.getJSONArray("projects").getJSONObject(it) }
        .firstOrNull { it.getLong("project_id") == pid }
    private fun text(value: String) = body.addView(NativeStyle.label(activity, value, 16f))
    private fun backButton(label: String = "Назад", action: () -> Unit) = body.addView(NativeStyle.backButton(activity, label, action))
    private fun button(value: String, primary: Boolean = false, action: () -> Unit) = body.addView(NativeStyle.button(activity, value, primary, action))
    /**
     * Any stored route other than "form" is read as a page number. A missing or non-numeric value
     * falls back to page 0.
     */
    fun show() = if (store.get(navigation) == "form") form() else history(store.get(navigation)?.toIntOrNull() ?: 0)
    /**
     * Replaces body with a fresh one and records the route before anything is added, so each
     * rebuild starts empty and show() can restore the view.
     */
    private fun layout(title: String, route: String) { store.put(navigation, route); body = NativeStyle.body(activity, title); text(project.getString("name")) }
    private fun history(page: Int = 0) {
        layout("Рабочие дни", page.toString())
        val section = section() ?: return back()
        button("Закрыть день", true) { form() }
        // Queued creates and withdrawals for this project are listed before the server days, since
        // they are not yet part of section's days.
        store.pending(owner).filter { it.optString("type") in listOf("daily.create", "daily.withdraw") && it.getJSONObject("payload").optLong("project_id") == pid }.forEach {
            text(if (it.getString("type") == "daily.create") "${it.getJSONObject("payload").getString("report_date")} · ожидает отправки" else "Отзыв дня ожидает отправки")
        }
        val days = section.getJSONArray("days")
        if (days.length() == 0) text("Закрытых дней пока нет")
        // Shows ten days per page. For example, page 2 with 25 days shows indexes 20 to 24.
        for (index in page * 10 until minOf(days.length(), page * 10 + 10)) {
            val day = days.getJSONObject(index)
            text(day.getString("report_date"))
            val items = day.getJSONArray("items")
            for (itemIndex in 0 until items.length()) {
                val item = items.getJSONObject(itemIndex)
                text("${item.getString("name")} · ${item.getInt("percent")}%")
                text(when (item.getString("status")) {
                    "pending" -> "На проверке"
                    "rejected" -> "Отклонено"
                    else -> "Подтверждено"
                })
                // optString can turn a JSON null into the text "null", hence the second check.
                item.optString("comment").takeIf { it.isNotBlank() && it != "null" }?.let(::text)
            }
            // Once a withdrawal for this report id is queued, the withdraw button is hidden, so
            // the same day cannot be queued twice.
            val revoked = store.pending(owner).any {
                it.optString("type") == "daily.withdraw" && it.getJSONObject("payload").optLong("report_id") == day.getLong("id")
            }
            if (day.optBoolean("can_withdraw") && !revoked) button("Отозвать день") {
                AlertDialog.Builder(activity).setMessage("Отозвать отчёт за ${day.getString("report_date")}?").setNegativeButton("Отмена", null).setPositiveButton("Отозвать") { _, _ ->
                    try {
                        // The payload carries the day's revision alongside its report id.
                        store.enqueue(owner, JSONObject().put("id", UUID.randomUUID().toString()).put("type", "daily.withdraw").put("payload", JSONObject()
                            .put("project_id", pid)
                            .put("report_id", day.getLong("id"))
                            .put("revision", day.getString("revision"))))
                        // Rebuilding the same page before sync makes the new pending line appear
                        // at once.
                        history(page); sync()
                    } catch (error: Exception) { error(error.message) }
                }.show()
            }
        }
        if (page > 0) button("Новые отчёты") { history(page - 1) }
        if ((page + 1) * 10 < days.length()) button("Предыдущие отчёты") { history(page + 1) }
        backButton("Назад", back)
    }
    private fun error(message: String?) = Toast.makeText(activity, message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
    private fun form() {
        val section = section() ?: return back()
        // A stored, non-blank draft takes precedence. Otherwise a fresh draft takes the section's
        // revision, today's date and one empty row.
        val draft = store.get(draftKey)?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
            .put("revision", section.getString("revision"))
            .put("report_date", SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()))
            .put("items", JSONArray().put(JSONObject().put("work_id", "").put("percent", 0).put("comment", "")))
        val items = draft.getJSONArray("items")
        val catalogue = (0 until work.getJSONArray("catalogue").length()).map { work.getJSONArray("catalogue").getJSONObject(it) }
        val progress = section.getJSONObject("progress")
        layout("Закрыть рабочий день", "form")
        button("Дата · ${draft.getString("report_date")}") {
            val calendar = Calendar.getInstance()
            // If the stored date fails to parse, the calendar keeps the current date.
            try { calendar.time = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(draft.getString("report_date"))!! } catch (_: Exception) {}
            DatePickerDialog(activity, { _, year, month, day ->
                draft.put("report_date", String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day))
                store.put(draftKey, draft.toString()); form()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).apply {
                // Blocks picking dates later than now.
                datePicker.maxDate = System.currentTimeMillis()
                show()
            }
        }
        for (index in 0 until items.length()) {
            val row = items.getJSONObject(index)
            text("Работа ${index + 1}")
            val selected = catalogue.indexOfFirst { it.getString("id") == row.optString("work_id") }
            val labels = listOf("Выберите работу") + catalogue.map { "${it.optString("code")} · ${it.getString("name")}" }
            body.addView(NativeStyle.spinner(Spinner(activity)).also { spinner ->
                spinner.adapter = NativeStyle.choices(activity, labels)
                // indexOfFirst gives -1 when the row's work is not in the catalogue, so selected +
                // 1 lands on the placeholder at position 0. Catalogue entries sit one position
                // higher.
                spinner.setSelection(selected + 1)
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(view: AdapterView<*>?, child: View?, position: Int, id: Long) {
                        val next = if (position == 0) "" else catalogue[position - 1].getString("id")
                        // Only a real change resets percent and rebuilds the form. The spinner
                        // listener also fires for the preset selection, and without this
                        // comparison every rebuild would trigger another. Percent is reset because
                        // the offered steps depend on the chosen work's progress.
                        if (next != row.optString("work_id")) { row.put("work_id", next).put("percent", 0); store.put(draftKey, draft.toString()); form() }
                    }
                    override fun onNothingSelected(view: AdapterView<*>?) = Unit
                }
            })
            // The percentage already counted for this work, taken from the section's progress, or
            // 0 when there is no entry.
            val total = progress.optDouble(row.optString("work_id"), 0.0)
            // Only steps above total are offered. For example, with total 30 and steps 10 to 100,
            // the options start at 40, labelled "30–40%".
            val percentages = (0 until work.getJSONArray("percents").length()).map { work.getJSONArray("percents").getInt(it) }.filter { it > total }
            if (total > 0) text("Уже учтено: ${total.toInt()}%")
            body.addView(NativeStyle.spinner(Spinner(activity)).also { spinner ->
                val plainLabels = listOf("Процент выполнения") + percentages.map { "${it - 10}–$it%" }
                spinner.adapter = NativeStyle.choices(activity, plainLabels)
                // A stored percent missing from the filtered steps gives index -1, which selects
                // the placeholder.
                spinner.setSelection(percentages.indexOf(row.optInt("percent")) + 1)
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // Changing the percent saves the draft without rebuilding, because nothing
                    // else on the form depends on it.
                    override fun onItemSelected(view: AdapterView<*>?, child: View?, position: Int, id: Long) { row.put("percent", if (position == 0) 0 else percentages[position - 1]); store.put(draftKey, draft.toString()) }
                    override fun onNothingSelected(view: AdapterView<*>?) = Unit
                }
            })
            body.addView(NativeStyle.input(EditText(activity)).apply {
                hint = "Комментарий"
                setSingleLine(true)
                filters = arrayOf(InputFilter.LengthFilter(2000))
                setText(row.optString("comment"))
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    // Every keystroke rewrites the whole draft in the store.
                    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) { row.put("comment", value.toString()); store.put(draftKey, draft.toString()) }
                    override fun afterTextChanged(value: Editable?) = Unit
                })
            })
            // Removal is only offered when there is more than one row, so the form always keeps at
            // least one.
            if (items.length() > 1) button("Убрать работу ${index + 1}") { items.remove(index); store.put(draftKey, draft.toString()); form() }
        }
        // New rows stop being offered at 100.
        if (items.length() < 100) button("Добавить работу") { items.put(JSONObject().put("work_id", "").put("percent", 0).put("comment", "")); store.put(draftKey, draft.toString()); form() }
        button("Закрыть день", true) {
            val rows = (0 until items.length()).map { items.getJSONObject(it) }
            // Every row needs a work and a nonzero percent, and no work may appear twice. Failures
            // show a toast and leave the draft as it is.
            if (rows.any { it.optString("work_id").isBlank() || it.optInt("percent") == 0 }) return@button error("Выберите работы и проценты")
            if (rows.map { it.getString("work_id") }.distinct().size != rows.size) return@button error("Работа выбрана несколько раз")
            try {
                // Parsing the serialized draft makes a separate object, so adding project_id does
                // not change the draft held here.
                val payload = JSONObject(draft.toString()).put("project_id", pid)
                // The operation is queued through enqueueDraft together with draftKey, then the
                // screen returns to the first history page.
                store.enqueueDraft(owner, JSONObject().put("id", UUID.randomUUID().toString()).put("type", "daily.create").put("payload", payload), draftKey)
                history(0); sync()
            } catch (error: Exception) { error(error.message) }
        }
        // Saves the draft and returns to history page 0 rather than leaving the screen.
        backButton("Назад") { store.put(draftKey, draft.toString()); history(0) }
    }
}
