/*
 * Shows a production calendar for one owner from JSON rows and an optional load summary, along
 * with a capacity editor that queues a settings change. All view state lives in one JSONObject
 * stored in LocalStore under a per-owner key: the tab, month, search text and editor flag. Every
 * handler changes that state, calls save() and then show() again, which rebuilds the whole screen.
 * While the editor flag is set and editing is allowed, show() hands off to capacity(). That editor
 * keeps typed values as a draft under its own key, and on save it enqueues a mutation and calls
 * sync().
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class CalendarScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val owner: Long,
    private val rows: JSONArray,
    private val load: JSONObject?,
    private val sync: () -> Unit,
    private val open: (Long) -> Unit,
    private val back: () -> Unit,
) {
    /**
     * The owner id is part of the key, so each owner keeps separate view settings.
     */
    private val key = "calendar-view:$owner"
    /**
     * State is read once per instance and then changed in place. If nothing is stored, it starts
     * empty, so each optX call falls back to its default.
     */
    private val state = store.get(key)?.let(::JSONObject) ?: JSONObject()
    private val format = SimpleDateFormat("yyyy-MM", Locale.ROOT).apply { timeZone = CalendarDates.projectZone }

    fun show() {
        // The editor opens only when the saved flag is set and the settings allow editing. If
        // can_edit is false, the calendar is shown even though the flag is still set.
        if (state.optBoolean("editor") && load?.optJSONObject("settings")?.optBoolean("can_edit") == true) {
            capacity(); return
        }
        val box = NativeStyle.body(activity, "Производственный календарь")
        val list = (0 until rows.length()).map(rows::getJSONObject)
        val archived = state.optBoolean("archived")
        // Index 1 is the archive tab.
        box.addView(NativeStyle.segmented(activity, listOf("Активные", "Архив"), if (archived) 1 else 0) {
            state.put("archived", it == 1); save(); show()
        })
        // The load summary is shown only on the active tab and only when the load data has enabled
        // set to true.
        if (!archived && load?.optBoolean("enabled") == true) {
            box.addView(NativeStyle.label(activity, "Загрузка цеха", 20f))
            load.optString("as_of").takeIf(String::isNotBlank)?.let { box.addView(NativeStyle.label(activity, "Данные на ${load.optString("as_of")}", 12f)) }
            val kpi = load.optJSONObject("kpi") ?: JSONObject()
            box.addView(NativeStyle.metricCards(activity, listOf(
                "Сегодня, мод." to "${kpi.optString("today_load", "—")} / ${kpi.optString("today_capacity", "—")}",
                "За неделю, мод." to "${kpi.optString("week_load", "—")} / ${kpi.optString("week_capacity", "—")}",
            )))
            if (load.optJSONObject("settings")?.optBoolean("can_edit") == true) box.addView(NativeStyle.button(activity, "Настройка мощности") {
                state.put("editor", true); save(); show()
            })
        }
        // With no saved month, the current month in CalendarDates.projectZone is used.
        val month = state.optString("month", format.format(Date()))
        // The calendar is set to UTC midnight on the first day of the shown month, so
        // getActualMaximum and the month arithmetic in move() apply to that month.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.time = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse("$month-01") ?: Date()
        // The standalone Russian month name with its first letter capitalised, followed by the
        // year.
        val title = SimpleDateFormat("LLLL yyyy", Locale("ru")).format(calendar.time).replaceFirstChar { it.titlecase(Locale("ru")) }
        box.addView(NativeStyle.label(activity, title, 20f))
        // The calendar is created fresh in each show() call, so every move starts from the saved
        // month.
        fun move(delta: Int) {
            calendar.add(Calendar.MONTH, delta)
            state.put("month", format.format(calendar.time)); save(); show()
        }
        box.addView(NativeStyle.actionRow(activity,
            "‹ Месяц" to { move(-1) },
            "Сегодня" to { state.put("month", format.format(Date())); save(); show() },
            "Месяц ›" to { move(1) },
        ))
        // The field is filled from the saved query, so the filter survives a rebuild.
        val search = EditText(activity).apply {
            hint = "Поиск объекта"
            setSingleLine()
            setText(state.optString("query"))
        }.let(NativeStyle::input)
        box.addView(search)
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        box.addView(content)
        // first and last are day numbers from CalendarDates.day, and the month spans first..last
        // inclusive. For a 30-day month, last is first + 29.
        val first = CalendarDates.day("$month-01")!!
        val days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        val last = first + days - 1
        // Only the list under the search field is cleared and rebuilt, so typing leaves the month
        // controls and the search field in place.
        fun draw() {
            content.removeAllViews()
            val query = search.text.toString().trim()
            // A case-insensitive substring match on the name; an empty query matches every row on
            // the current tab.
            val visible = list.filter {
                it.optBoolean("archived") == archived && it.optString("name").contains(query, true)
            }
            if (visible.isEmpty()) content.addView(NativeStyle.label(activity, "Нет объектов"))
            visible.forEach { item ->
                content.addView(NativeStyle.button(activity, item.optString("name")) { open(item.getLong("id")) })
                val stages = item.optJSONArray("stages") ?: JSONArray()
                (0 until stages.length()).forEach { index ->
                    val stage = stages.getJSONObject(index)
                    val start = CalendarDates.day(stage.optString("planned_start"))
                    val end = CalendarDates.day(stage.optString("planned_end"))
                    // A blank value or the literal text "null" both count as not yet delivered.
                    val actual = stage.optString("actual_end").takeIf { it.isNotBlank() && it != "null" }
                    content.addView(NativeStyle.label(activity, stage.optString("stage_name"), 16f))
                    // If only one end of the plan is set, the missing side is shown as a dash.
                    val planText = if (start == null && end == null) "План не задан"
                        else "${stage.optString("planned_start").takeUnless { it == "null" || it.isBlank() } ?: "—"} → ${stage.optString("planned_end").takeUnless { it == "null" || it.isBlank() } ?: "—"}"
                    content.addView(NativeStyle.label(activity, planText))
                    // Bar for the part of the stage that falls within the shown month
                    if (start != null && end != null && start <= last && end >= first) {
                        content.addView(object : View(activity) {
                            private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

                            init {
                                layoutParams = LinearLayout.LayoutParams(-1, NativeStyle.dp(activity, 34))
                                contentDescription = "План ${stage.optString("planned_start")} — ${stage.optString("planned_end")}"
                            }

                            override fun onDraw(canvas: Canvas) {
                                // Pixel width of one day; the view width is split evenly across
                                // the days of the month.
                                val day = width / days.toFloat()
                                paint.color = Color.rgb(225, 230, 226)
                                canvas.drawRoundRect(0f, 6f, width.toFloat(), height - 6f, 8f, 8f, paint)
                                // Gold marks a stage with no actual end date, and green marks one
                                // that has been delivered.
                                paint.color = if (actual == null) NativeStyle.gold else NativeStyle.green
                                // The bar is clipped to the month. For a 30-day month, a stage
                                // that starts 3 days before first and ends on day 10 gives a left
                                // edge of max(-3, 0) = 0 and a right edge of 10 * day.
                                canvas.drawRoundRect(
                                    ((start - first).coerceAtLeast(0)) * day, 6f,
                                    ((end - first + 1).coerceAtMost(days.toLong())) * day, height - 6f,
                                    8f, 8f, paint,
                                )
                                paint.color = Color.WHITE
                                paint.strokeWidth = 1f
                                // White separators are drawn every 7 days counted from the 1st,
                                // not on calendar week boundaries.
                                for (line in 1 until days) {
                                    if (line % 7 == 0) canvas.drawLine(line * day, 6f, line * day, height - 6f, paint)
                                }
                            }
                        })
                    }
                    // The overdue count is worked out by CalendarDates from the planned end date
                    // and the actual end date, if there is one.
                    val overdue = CalendarDates.overdueDays(stage.optString("planned_end"), actual)
                    if (actual != null) content.addView(NativeStyle.label(activity, "Сдан: $actual"))
                    if (overdue > 0) content.addView(NativeStyle.label(activity, "Просрочка: $overdue дн.").apply {
                        setTextColor(Color.rgb(180, 45, 45))
                    })
                }
            }
        }
        // Each keystroke saves the query and redraws only the list.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                state.put("query", s.toString()); save(); draw()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        draw()
        box.addView(NativeStyle.backButton(activity, back = back))
    }

    /**
     * The whole state object is written back under the per-owner key.
     */
    private fun save() = store.put(key, state.toString())

    /**
     * load!! relies on show() having checked that load has settings with can_edit set.
     */
    private fun capacity() {
        val settings = load!!.getJSONObject("settings")
        val mutationKey = "calendar-capacity:$owner"
        // A saved draft is used before the server settings, and a blank stored draft is ignored.
        val draft = store.get(mutationKey)?.takeIf(String::isNotBlank)?.let(::JSONObject)
        val values = draft?.getJSONObject("fields") ?: settings.getJSONObject("fields")
        val box = NativeStyle.body(activity, "Мощность производства")
        // Insertion order keeps the fields in the same order in the form and in the payload.
        val inputs = linkedMapOf<String, EditText>()
        val cells = listOf(
            "assembly_places" to "Сборочные места",
            "modules_per_place_month" to "Модулей на место в месяц",
        ).map { (key, hint) ->
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(NativeStyle.label(activity, hint))
                addView(inputs.getOrPut(key) {
                    EditText(activity).apply {
                        setSingleLine()
                        inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                        setText(values.optString(key))
                    }.let(NativeStyle::input)
                })
            }
        }
        box.addView(NativeStyle.formGrid(activity, cells))
        val preview = NativeStyle.label(activity, "", 20f)
        box.addView(preview)
        fun payload(): JSONObject {
            val fields = JSONObject().also { target ->
                inputs.forEach { (key, input) ->
                    val typed = input.text.toString()
                    // A comma is read as a decimal point, so "2,5" becomes 2.5. Text that does not
                    // parse is kept as a string, so the draft keeps exactly what was typed.
                    target.put(key, typed.replace(',', '.').toDoubleOrNull() ?: typed)
                }
            }
            // The revision comes from the draft when there is one, so a resumed draft keeps the
            // revision it started from.
            return JSONObject().put("fields", fields)
                .put("revision", draft?.optString("revision") ?: settings.getString("revision"))
        }
        // Keeps the typed values as a local draft and refreshes the monthly total
        fun remember() {
            val value = payload()
            store.put(mutationKey, value.toString())
            val fields = value.getJSONObject("fields")
            // optDouble gives NaN for a string value, and NaN makes the product non-finite. For
            // example, 4 places × 12.5 modules gives 50.
            val capacity = fields.optDouble("assembly_places") * fields.optDouble("modules_per_place_month")
            preview.text = if (capacity.isFinite() && capacity > 0) "${QuotePdf.money(capacity)} мод./мес" else "Проверьте значения"
        }
        inputs.values.forEach {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = remember()
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        // Writes the draft and fills the preview before any key is pressed.
        remember()
        box.addView(NativeStyle.button(activity, "Сохранить", true) {
            val value = payload()
            val fields = value.getJSONObject("fields")
            // Each field must be finite and in the range greater than 0 up to 100 000; otherwise
            // saving stops and a toast is shown.
            if (inputs.keys.any { key -> fields.optDouble(key).let { !it.isFinite() || it <= 0 || it > 100_000 } }) {
                Toast.makeText(activity, "Введите положительные числа до 100 000", Toast.LENGTH_SHORT).show(); return@button
            }
            try {
                // Each save gets a random id. The draft key is passed to enqueueDraft together
                // with the mutation.
                store.enqueueDraft(owner, JSONObject().put("id", UUID.randomUUID().toString())
                    .put("type", "calendar.capacity").put("payload", value), mutationKey)
                // The editor flag is cleared and saved before show(), so the rebuild shows the
                // calendar; sync() is called last.
                state.remove("editor"); save(); show(); sync()
            } catch (e: Exception) {
                // If enqueueDraft or the steps after it throw, a toast shows the error, and the
                // editor stays open unless show() had already replaced it.
                Toast.makeText(activity, e.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
            }
        })
        box.addView(NativeStyle.backButton(activity) {
            // Going back keeps the typed values as a draft before leaving the editor.
            remember(); state.remove("editor"); save(); show()
        })
    }
}
