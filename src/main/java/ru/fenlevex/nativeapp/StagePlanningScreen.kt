/*
 * Builds and rebuilds a project's stage-plan editor, and every call to show() clears the screen
 * and draws it again from the current data. The working draft comes from a queued plan.save
 * payload if there is one, else from the draft JSON stored under key, else from a copy of the
 * project's stages. Edits change that JSON in place, write it back to the store and usually call
 * show() again. A revision mismatch between the draft and the project switches to a conflict view
 * instead. Save and finalize go through send(), and add, delete and template changes go through
 * structure(), and both enqueue an action and then call sync().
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
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * The project JSON is row: it supplies project_id, name, revision, stages, permissions and the
 * optional structure, masters and master_id. sync is called after any action is enqueued, and back
 * is wired to the back button.
 */
class StagePlanningScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val owner: Long,
    private val row: JSONObject,
    private val sync: () -> Unit,
    private val back: () -> Unit,
) {
    /**
     * Assigned at the start of each show(), so text() and button() may only run after show() has
     * begun.
     */
    private lateinit var body: LinearLayout
    private val pid = row.getLong("project_id")
    /**
     * Draft storage is scoped by owner and project. An empty string counts as no draft: show()
     * skips it through isNotBlank, and structure() allows actions only when it is blank.
     */
    private val key = "stage-plan-draft:$owner:$pid"
    /**
     * Holds the current page index as a decimal string, so paging survives every re-render.
     */
    private val pageKey = "stage-plan-page:$owner:$pid"

    private fun text(value: String, size: Float = 16f) = body.addView(
        NativeStyle.label(activity, value, size),
    )

    private fun button(value: String, primary: Boolean = false, action: () -> Unit) = body.addView(
        NativeStyle.button(activity, value, primary, action),
    )

    fun show() {
        body = NativeStyle.body(activity, "План этапов")
        text(row.getString("name"), 18f)
        // The first pending plan.save for this project. If it exists, its payload is shown
        // read-only, because editable becomes false.
        val queued = store.pending(owner).firstOrNull {
            it.optString("type") == "plan.save" &&
                it.getJSONObject("payload").getLong("project_id") == pid
        }
        // Order of precedence is queued payload, then non-blank stored draft, then a fresh copy.
        // The copy goes through toString so that in-place edits never touch row's own stages
        // array.
        val draft = queued?.getJSONObject("payload")
            ?: store.get(key)?.takeIf(String::isNotBlank)?.let(::JSONObject)
            ?: JSONObject()
                .put("revision", row.getString("revision"))
                .put("stages", JSONArray(row.getJSONArray("stages").toString()))
        val rights = row.getJSONObject("permissions")
        // A queued save skips the revision check entirely.
        if (queued != null) {
            text("План ожидает отправки", 14f)
        } else if (draft.getString("revision") != row.getString("revision")) {
            // Shown when the stored draft was made against another revision. It lists the current
            // stages and returns before any editing UI is built.
            text("План изменился", 18f)
            val current = row.getJSONArray("stages")
            repeat(current.length()) {
                val item = current.getJSONObject(it)
                text(item.getString("name"), 14f)
                text("${value(item, "planned_start_date")} → ${value(item, "planned_end_date")}", 14f)
            }
            button("Проверить правки в новом плане") {
                // Keep the edited stages that still exist in the new plan, in the new plan's order.
                val edited = draft.getJSONArray("stages")
                // Example: draft stages with ids 1, 2 and 3 and a new plan with ids 3, 4 and 1
                // give edited 3, new 4 and edited 1, while edited stage 2 is dropped.
                val old = (0 until edited.length()).map(edited::getJSONObject)
                    .associateBy { it.getLong("id") }
                val merged = JSONArray()
                repeat(current.length()) {
                    val item = current.getJSONObject(it)
                    merged.put(old[item.getLong("id")] ?: item)
                }
                // Adopting the current revision makes the next show() pass the revision check and
                // open the merged draft for editing.
                store.put(key, draft.put("stages", merged).put("revision", row.getString("revision")).toString())
                show()
            }
            button("Открыть без моих правок") {
                // A blank draft makes show() fall back to a fresh copy of the current stages.
                store.put(key, "")
                show()
            }
            body.addView(NativeStyle.backButton(activity, back = back))
            return
        }
        val stages = draft.getJSONArray("stages")
        val savedPage = store.get(pageKey)?.toIntOrNull() ?: 0
        // Five stages per page, and a stale saved page is clamped. Example: 12 stages give a last
        // page of 11/5 = 2, so a saved 5 becomes 2. With 0 stages, -1/5 is 0 and the page stays at
        // 0.
        val page = savedPage.coerceIn(0, ((stages.length() - 1) / 5).coerceAtLeast(0))
        // optLong yields 0 for a payload without project_id, so such entries never match a real
        // pid.
        val structurePending = store.pending(owner).any {
            it.optString("type") == "plan.structure" &&
                it.getJSONObject("payload").optLong("project_id") == pid
        }
        if (structurePending) text("Изменение состава этапов ожидает отправки", 14f)
        // Editing is locked while either kind of action for this project is queued.
        val editable = queued == null && !structurePending
        val structure = row.optJSONObject("structure")
        // Draws the up to five stages on this page, and return@repeat skips slots past the end of
        // the list.
        repeat(5) { offset ->
            val index = page * 5 + offset
            if (index >= stages.length()) return@repeat
            val item = stages.getJSONObject(index)
            text("Этап ${index + 1}", 14f)
            if (editable && rights.getBoolean("names")) {
                val edit = NativeStyle.input(EditText(activity)).apply {
                    setSingleLine(true)
                    setText(item.getString("name"))
                    filters = arrayOf(InputFilter.LengthFilter(500))
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            value: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int,
                        ) {}

                        override fun onTextChanged(
                            value: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int,
                        ) {
                            // item belongs to draft's stages array, so every keystroke is
                            // persisted. The screen is not rebuilt here, so the field keeps focus
                            // while typing.
                            item.put("name", value.toString())
                            store.put(key, draft.toString())
                        }

                        override fun afterTextChanged(value: Editable) {}
                    })
                }
                body.addView(edit)
            } else {
                text(item.getString("name"))
            }
            if (editable && rights.getBoolean("dates")) {
                // Inside this block, row is the horizontal layout rather than the project JSON.
                val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                listOf("planned_start_date", "planned_end_date").forEachIndexed { dateIndex, field ->
                    row.addView(
                        LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            // Zero width with weight 1 splits the two date columns evenly, and
                            // only the second column gets an 8 dp start gap.
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f,
                            ).apply { if (dateIndex > 0) marginStart = NativeStyle.dp(activity, 8) }
                            addView(NativeStyle.label(activity, if (dateIndex == 0) "Начало" else "Окончание", 12f))
                            addView(
                                NativeStyle.button(activity, value(item, field), false) {
                                    pickDate(item, field, draft)
                                },
                            )
                            // The clear button appears only for a set date. JSON null is shown by
                            // value() as "Не задано" and blocks finalizing.
                            if (!item.isNull(field)) {
                                addView(
                                    NativeStyle.button(activity, "Очистить") {
                                        item.put(field, JSONObject.NULL)
                                        store.put(key, draft.toString())
                                        show()
                                    },
                                )
                            }
                        },
                    )
                }
                body.addView(row)
                // The control-date button is offered only when planned_date already has a value.
                if (!item.isNull("planned_date")) {
                    button("Контрольная дата: ${value(item, "planned_date")}") {
                        pickDate(item, "planned_date", draft)
                    }
                }
            } else {
                text("${value(item, "planned_start_date")} → ${value(item, "planned_end_date")}", 14f)
            }
            if (editable && structure != null) {
                button("Удалить этап") {
                    // Same blank-draft rule that structure() enforces, checked here before the
                    // dialog opens.
                    val localDraft = store.get(key)
                    if (!localDraft.isNullOrBlank()) {
                        Toast.makeText(activity, "Сначала сохраните правки плана", Toast.LENGTH_LONG).show()
                        return@button
                    }
                    val serverStages = structure.getJSONArray("stages")
                    // Takes the name and record count from the structure entry with the same id as
                    // this stage.
                    val structureRow = (0 until serverStages.length())
                        .map(serverStages::getJSONObject)
                        .first { it.getLong("id") == item.getLong("id") }
                    AlertDialog.Builder(activity)
                        .setTitle("Удалить этап «${structureRow.getString("name")}»?")
                        .setMessage(
                            "Связанных записей: ${structureRow.getInt("records")}. " +
                                "Они будут удалены из рабочего плана; фотографии останутся в архиве.",
                        )
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить") { _, _ ->
                            structure("delete", item.getLong("id"), null)
                        }
                        .show()
                }
            }
            if (editable && rights.getBoolean("reorder")) {
                val actions = mutableListOf<Pair<String, () -> Unit>>()
                // Up and down swap the stage with its neighbour and re-render on the same page.
                // Moving the fifth stage of a page down therefore sends it to the next page.
                if (index > 0) actions += "Выше" to {
                    move(stages, index, index - 1)
                    store.put(key, draft.toString()); show()
                }
                if (index + 1 < stages.length()) actions += "Ниже" to {
                    move(stages, index, index + 1)
                    store.put(key, draft.toString()); show()
                }
                if (actions.isNotEmpty()) body.addView(NativeStyle.actionRow(activity, *actions.toTypedArray()))
            }
        }
        if (stages.length() == 0) text("Этапы пока не добавлены")
        if (editable && structure != null) {
            button("Добавить этап") {
                // The new stage name is stored on every keystroke, so it survives a cancelled
                // dialog. structure() clears it after an add is enqueued.
                val nameKey = "stage-new-name:$owner:$pid"
                val draftName = NativeStyle.input(EditText(activity)).apply {
                    setSingleLine(true)
                    hint = "Название этапа"
                    setText(store.get(nameKey) ?: "")
                    filters = arrayOf(InputFilter.LengthFilter(500))
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            value: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int,
                        ) = Unit

                        override fun onTextChanged(
                            value: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int,
                        ) = store.put(nameKey, value.toString())

                        override fun afterTextChanged(value: Editable) = Unit
                    })
                }
                AlertDialog.Builder(activity).setTitle("Новый этап").setView(draftName)
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Добавить") { _, _ ->
                        structure("add", null, draftName.text.toString())
                    }.show()
            }
            button("Применить справочник этапов") {
                val templates = structure.getJSONArray("templates")
                // One template name per line for the confirmation message.
                val names = (0 until templates.length()).joinToString("\n") {
                    templates.getString(it)
                }
                AlertDialog.Builder(activity)
                    .setTitle("Заменить этапы справочником?")
                    .setMessage(
                        "Текущие этапы и связанные записи (${structure.getInt("records")}) будут " +
                            "удалены из рабочего плана. Новый состав:\n$names",
                    )
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Заменить") { _, _ -> structure("templates", null, null) }
                    .show()
            }
        }
        // Example: 12 stages on page 1 give 1*5+5 = 10, which is less than 12, so "Следующие
        // этапы" is shown. On page 2, 15 is not less than 12, so it is hidden.
        if (page > 0) button("Предыдущие этапы") { store.put(pageKey, (page - 1).toString()); show() }
        if (page * 5 + 5 < stages.length()) button("Следующие этапы") {
            store.put(pageKey, (page + 1).toString())
            show()
        }
        // Saving requires an editable draft, at least one of the names, dates or reorder rights,
        // and at least one stage.
        if (editable && (rights.getBoolean("dates") || rights.getBoolean("names") || rights.getBoolean("reorder")) && stages.length() > 0) {
            // A plain save keeps the project's current master, or sends JSON null when there is
            // none.
            button("Сохранить план", true) { send(draft, false, row.opt("master_id") ?: JSONObject.NULL) }
            if (rights.optBoolean("site_start")) {
                button("Взять объект в работу", true) {
                    AlertDialog.Builder(activity)
                        .setTitle("Начать работы на участке?")
                        .setMessage("Плановые даты будут сохранены. После синхронизации клиент увидит этапы при согласованных документах.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Начать") { _, _ ->
                            send(draft, true, row.opt("master_id") ?: JSONObject.NULL)
                        }.show()
                }
            }
            if (rights.getBoolean("finalize")) {
                text("Передача в производство", 18f)
                val masters = row.getJSONArray("masters")
                val rows = (0 until masters.length()).map(masters::getJSONObject)
                // A stored choice wins. A blank or missing stored value falls back to the
                // project's master_id, and optLong gives 0 when that is absent.
                val savedMaster = store.get("stage-plan-master:$owner:$pid")?.toLongOrNull()
                    ?: row.optLong("master_id")
                val selector = NativeStyle.spinner(Spinner(activity)).apply {
                    adapter = NativeStyle.choices(
                        activity,
                        listOf("Выберите мастера") + rows.map { it.getString("full_name") },
                    )
                    // The placeholder sits at position 0, so master index i is position i+1. A
                    // master not found gives -1+1 = 0, the placeholder.
                    setSelection(rows.indexOfFirst { it.getLong("id") == savedMaster } + 1)
                    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        // Choosing the placeholder stores an empty string, which later parses to
                        // null and falls back to the project's master.
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long,
                        ) = store.put(
                            "stage-plan-master:$owner:$pid",
                            if (position == 0) "" else rows[position - 1].getLong("id").toString(),
                        )

                        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                    }
                }
                body.addView(selector)
                button("Подтвердить и передать мастеру") {
                    if (selector.selectedItemPosition == 0) {
                        Toast.makeText(activity, "Выберите мастера", Toast.LENGTH_SHORT).show()
                        return@button
                    }
                    // Checks every stage, not only the current page, before finalizing. send()
                    // repeats the check and also rejects blank strings.
                    for (index in 0 until stages.length()) {
                        if (stages.getJSONObject(index).isNull("planned_start_date") ||
                            stages.getJSONObject(index).isNull("planned_end_date")
                        ) {
                            Toast.makeText(activity, "Укажите даты всех этапов", Toast.LENGTH_LONG)
                                .show()
                            return@button
                        }
                    }
                    // Maps the spinner position back to the masters list by subtracting the
                    // placeholder slot.
                    send(draft, true, rows[selector.selectedItemPosition - 1].getLong("id"))
                }
            }
        }
        body.addView(NativeStyle.backButton(activity, back = back))
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both read as "Не задано".
     */
    private fun value(row: JSONObject, key: String) =
        if (row.isNull(key)) "Не задано" else row.optString(key)

    /**
     * Swaps the two entries in place, so callers must persist the enclosing draft afterwards.
     */
    private fun move(rows: JSONArray, from: Int, to: Int) {
        val value = rows.getJSONObject(from)
        rows.put(from, rows.getJSONObject(to))
        rows.put(to, value)
    }

    /**
     * Failures raised through error() throw IllegalStateException, whose message becomes the toast
     * text, and nothing is enqueued in that case. The action carries the structure revision, not
     * the plan revision.
     */
    private fun structure(action: String, stageId: Long?, name: String?) {
        try {
            val localDraft = store.get(key)
            // Structure changes are refused while local plan edits are stored.
            if (!localDraft.isNullOrBlank()) error("Сначала сохраните правки плана")
            if (action == "add" && name.isNullOrBlank()) error("Введите название этапа")
            val revision = row.getJSONObject("structure").getString("revision")
            val payload = JSONObject()
                .put("project_id", pid)
                .put("revision", revision)
                .put("action", action)
                .put("stage_id", stageId ?: JSONObject.NULL)
                .put("name", name ?: JSONObject.NULL)
            // Each action gets a random UUID as its id.
            store.enqueue(
                owner,
                JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("type", "plan.structure")
                    .put("payload", payload),
            )
            // Clears the remembered new-stage name only after an add is enqueued.
            if (action == "add") store.put("stage-new-name:$owner:$pid", "")
            // The screen is rebuilt from the store before sync() is called.
            show()
            sync()
        } catch (failure: Exception) {
            Toast.makeText(
                activity,
                failure.message ?: "Не удалось сохранить действие",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun pickDate(row: JSONObject, key: String, draft: JSONObject) {
        val calendar = Calendar.getInstance()
        // A value of three numeric dash-separated parts presets the calendar, with the month
        // reduced by one because Calendar months start at zero. Any other value leaves today's
        // date.
        row.optString(key).split('-').mapNotNull(String::toIntOrNull).takeIf { it.size == 3 }?.let {
            calendar.set(it[0], it[1] - 1, it[2])
        }
        DatePickerDialog(activity, { _, year, month, day ->
            row.put(key, String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
            // The key parameter shadows the field here, so this.key is needed to store the draft.
            store.put(this.key, draft.toString())
            show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Validates every stage, enqueues a plan.save built from a copy of the draft plus project_id,
     * finalize and master_id, then re-renders and calls sync(). Any exception shows its message in
     * a toast.
     */
    private fun send(draft: JSONObject, finalize: Boolean, master: Any) {
        try {
            val rows = draft.getJSONArray("stages")
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                if (row.getString("name").isBlank()) error("Укажите название этапа")
                if (finalize && (
                        row.isNull("planned_start_date") ||
                            row.optString("planned_start_date").isBlank() ||
                            row.isNull("planned_end_date") ||
                            row.optString("planned_end_date").isBlank()
                        )
                ) error("Заполните начало и окончание каждого этапа")
                // Compares zero-padded year-month-day strings as text, so for example month 09
                // sorts before month 10.
                if (!row.isNull("planned_start_date") && !row.isNull("planned_end_date") &&
                    row.getString("planned_start_date") > row.getString("planned_end_date")
                ) error("Начало этапа не может быть позже окончания")
            }
            // Working on a copy keeps project_id, finalize and master_id out of the in-memory
            // draft.
            val payload = JSONObject(draft.toString())
                .put("project_id", pid)
                .put("finalize", finalize)
                .put("master_id", master)
            // The draft key is passed along with the action.
            store.enqueueDraft(
                owner,
                JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("type", "plan.save")
                    .put("payload", payload),
                key,
            )
            show()
            sync()
        } catch (failure: Exception) {
            Toast.makeText(
                activity,
                failure.message ?: "Не удалось сохранить план",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
