/*
 * Renders a directory browser with three screens: an index of directory kinds, a searchable list
 * of one kind's records, and a record form. The current screen is kept as a route string in the
 * local store so that show() can rebuild it. Every navigation goes through open, which saves the
 * route and redraws. The form keeps unsent edits as a per-record draft in the store. Saving or
 * deleting queues a "directory.edit" entry through enqueueDraft and then calls the sync callback.
 * The listing also offers CSV export of matching records and, for works, QR printing of active
 * production works.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * data is keyed by kind, and each kind holds an "items" array plus a "can_edit" flag. owner is
 * part of every store key, so route, search text and drafts stay separate per owner.
 */
class DirectoriesScreen(
    val activity: Activity,
    private val store: LocalStore,
    private val owner: Long,
    private val data: JSONObject,
    private val sync: () -> Unit,
    private val back: () -> Unit
) {
    /**
     * Insertion order of this map fixes the order of the index buttons; a kind gets a button only
     * when data also contains it.
     */
    private val titles = linkedMapOf(
        "stages" to "Этапы производства",
        "works" to "Производство",
        "extras" to "Допы производства",
        "construction" to "Этапы стройки на участке"
    )
    /**
     * Maps building_type codes to labels for extras subtitles and for the building type spinner,
     * whose values follow this key order.
     */
    private val types = linkedMapOf(
        "module" to "Модульный дом",
        "bath" to "Баня",
        "frame" to "Каркас",
        "gasblock" to "Газоблок",
        "penopolistirol" to "Пенодом"
    )
    /**
     * Store key holding the current route for this owner.
     */
    private val nav = "directories-nav:$owner"

    // Route: "" for the index, "kind" for a list, "kind:id" for a record (0 = new record)
    fun show() {
        // "works:12" gives kind "works" and id 12, while "" gives kind "", which data lacks, so
        // the index opens; a stale or unknown kind falls back the same way, and "works:abc"
        // becomes id 0, the new-record form.
        val parts = (store.get(nav) ?: "").split(':')
        val kind = parts.firstOrNull().orEmpty()
        if (!data.has(kind)) return index()
        if (parts.size > 1) editForm(kind, parts[1].toLongOrNull() ?: 0L)
        else listing(kind)
    }

    /**
     * Saving the route before drawing means a later show() reopens the same screen.
     */
    fun open(route: String) {
        store.put(nav, route)
        show()
    }

    private fun index() {
        val root = NativeStyle.body(activity, "Справочники")
        titles.forEach { (kind, title) ->
            if (data.has(kind)) root.addView(NativeStyle.button(activity, title) { open(kind) })
        }
        root.addView(NativeStyle.backButton(activity, "Назад", back))
    }

    /**
     * Throws if data lacks the kind; callers reach it only after show has checked data.has(kind).
     */
    private fun production(kind: String) = data.getJSONObject(kind)
        .getJSONArray("items")

    /**
     * Linear scan by id; null when nothing matches, and editForm then returns to the list.
     */
    private fun findItem(kind: String, id: Long): JSONObject? {
        val items = production(kind)
        return (0 until items.length()).map(items::getJSONObject)
            .firstOrNull { it.optLong("id") == id }
    }

    private fun listing(kind: String) {
        val root = NativeStyle.body(activity, titles[kind]!!)
        // Each active production work is copied through its JSON text, so adding
        // production_stage_name does not change the items in data; a work whose stage id is not
        // among the stages gets "Без этапа".
        if (kind == "works") root.addView(NativeStyle.button(activity, "Печать QR работ") {
            val stages = data.optJSONObject("stages")?.optJSONArray("items") ?: JSONArray()
            val stageNames = (0 until stages.length())
                .map(stages::getJSONObject)
                .associate { it.optLong("id") to it.optString("name") }
            val active = (0 until production(kind).length())
                .map(production(kind)::getJSONObject)
                .filter { it.optString("work_item_type") == "production" &&
                    it.optInt("active") == 1 }
                .map { item -> JSONObject(item.toString()).apply {
                    put("production_stage_name", stageNames[item.optLong("production_stage_id")]
                        ?: "Без этапа")
                } }
            // No active works gives a short notice; any exception from preparing the print is
            // caught and shown as a long toast.
            if (active.isEmpty()) Toast.makeText(activity, "Нет активных работ производства",
                Toast.LENGTH_SHORT).show()
            else try { WorkQrPrint(activity, active).print() }
            catch (_: Exception) { Toast.makeText(
                activity, "Не удалось подготовить печать", Toast.LENGTH_LONG).show() }
        })
        // Adding opens route "kind:0", which editForm treats as a new record.
        if (data.getJSONObject(kind).optBoolean("can_edit"))
            root.addView(NativeStyle.button(activity, "Добавить", true) { open("$kind:0") })
        // Counts this owner's unresolved queue entries that are directory edits for this same
        // kind.
        val pending = store.unresolved(owner).filter {
            it.optString("type") == "directory.edit" &&
                it.getJSONObject("payload").optString("kind") == kind }
        if (pending.isNotEmpty()) root.addView(NativeStyle.label(
            activity, "Ожидают отправки или проверки: ${pending.size}"))
        // The search text is restored from the store, keyed by owner and kind, so it survives
        // leaving and reopening the list.
        val query = NativeStyle.input(EditText(activity).apply {
            hint = "Поиск"
            isSingleLine = true
            setText(store.get("directory-query:$owner:$kind") ?: "")
        })
        root.addView(query)
        // Rows live in their own container, so each redraw replaces only the cards and leaves the
        // search field and its focus alone.
        val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(rows)
        // Every keystroke stores the text and redraws the rows.
        query.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                store.put("directory-query:$owner:$kind", s.toString())
                renderListing(rows, kind, s.toString())
            }
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        })
        renderListing(rows, kind, query.text.toString())
        root.addView(NativeStyle.backButton(activity) { open("") })
    }

    /**
     * Matches are case-insensitive substrings of name or code; an empty needle matches every item,
     * because every string contains "".
     */
    private fun renderListing(container: LinearLayout, kind: String, needle: String) {
        container.removeAllViews()
        val items = production(kind)
        val matches = (0 until items.length()).map(items::getJSONObject).filter {
            it.optString("name").contains(needle, true) ||
                it.optString("code").contains(needle, true) }
        // Construction records get no CSV button, and neither does an empty result.
        if (matches.isNotEmpty() && kind != "construction") {
            container.addView(NativeStyle.button(activity, "Сохранить CSV") {
                val labels = linkedMapOf(
                    "id" to "ID", "name" to "Название", "code" to "Код",
                    "order_num" to "Порядок", "active" to "Активна",
                    "work_item_type" to "Направление",
                    "production_stage_id" to "Этап", "building_type" to "Тип здания",
                    "labor_hours" to "Трудозатраты, ч", "hour_price" to "Стоимость часа, ₽",
                    "material_cost" to "Материалы, ₽", "work_cost" to "Стоимость работы, ₽",
                    "unit_price" to "Ставка, ₽"
                )
                // Keeps only columns that at least one match has; for example, stages have no
                // labor_hours, so that column is dropped. JSON null and missing fields both become
                // empty cells, and export runs only when the activity is a MainActivity.
                val exported = labels.filter { (field, _) -> matches.any { it.has(field) } }
                (activity as? MainActivity)?.exportCsv(
                    "directory-$kind.csv", LocalCsv.encode(exported.values.toList(),
                    matches.map { item -> exported.keys
                        .map { field -> if (item.isNull(field)) "" else item.optString(field) } })
                )
            })
        }
        matches.forEach { item ->
            // A JSON null cost reads as the text "null", so it shows as 0.
            val cost = if (item.isNull("work_cost")) "0" else item.optString("work_cost")
            // Extras show building type and cost, works show cost and status, stages show their
            // work count, and any other kind shows just the building type.
            val subtitle = when (kind) {
                "extras" -> "${types[item.optString("building_type")].orEmpty()} · $cost ₽"
                "works" -> "$cost ₽ · ${
                    if (item.optInt("active") == 1) "Активна" else "Неактивна"}"
                "stages" -> "Работ: ${item.optInt("work_items_count")}"
                else -> types[item.optString("building_type")].orEmpty()
            }
            // Tapping a card opens route "kind:id"; getLong throws if an item has no id.
            container.addView(NativeStyle.projectCard(
                activity, item.optString("name"), subtitle, null) { open("$kind:${item.getLong("id")}") })
        }
    }

    private fun editForm(kind: String, id: Long) {
        // Id 0 starts from an empty object; an id no longer in data sends the user back to the
        // list.
        val item = if (id == 0L) JSONObject() else findItem(kind, id) ?: return open(kind)
        val editable = data.getJSONObject(kind).optBoolean("can_edit")
        val root = NativeStyle.body(activity, if (id == 0L) "Новая запись" else item.optString("name"))
        // A QR is offered only for saved production works, drawn from the record id.
        if (kind == "works" && id > 0L && item.optString("work_item_type") == "production")
            root.addView(NativeStyle.button(activity, "Показать QR") {
                val image = ImageView(activity).apply {
                    setImageBitmap(WorkQrPrint.bitmap(id))
                    adjustViewBounds = true
                    setPadding(20, 20, 20, 20)
                }
                AlertDialog.Builder(activity).setTitle(item.optString("name")).setView(image)
                    .setPositiveButton("Закрыть", null).show()
            })
        // Construction records are read-only: substages and operations are listed, and only detail
        // fields that are neither null nor blank appear. The early return skips all draft and save
        // logic.
        if (kind == "construction") {
            val substages = item.optJSONArray("substages") ?: JSONArray()
            for (i in 0 until substages.length()) {
                val substage = substages.getJSONObject(i)
                root.addView(NativeStyle.label(activity, substage.optString("name"), 20f))
                val operations = substage.optJSONArray("operations") ?: JSONArray()
                for (j in 0 until operations.length()) {
                    val operation = operations.getJSONObject(j)
                    root.addView(NativeStyle.label(activity, operation.optString("name"), 18f))
                    val details = listOf(
                        "check_what_title" to "Что проверяем",
                        "check_what_items" to "Проверка",
                        "control_items" to "Контроль",
                        "typical_errors" to "Типичные ошибки",
                        "quick_checklist" to "Чек-лист")
                    details.forEach { (key, label) ->
                        if (!operation.isNull(key) && operation.optString(key).isNotBlank())
                            root.addView(NativeStyle.label(activity, "$label\n${operation.optString(key)}"))
                    }
                }
            }
            root.addView(NativeStyle.backButton(activity) { open(kind) })
            return
        }
        // Drafts are keyed by owner, kind and id, so all new records of one kind share the id-0
        // draft.
        val draftKey = "directory-draft:$owner:$kind:$id"
        // A draft is a stored payload(); its "fields" prefill the form instead of the record, and
        // a blank stored value is ignored.
        val draft = store.get(draftKey)?.takeIf { it.isNotBlank() }?.let(::JSONObject)
        val source = draft?.getJSONObject("fields") ?: item
        val inputs = mutableMapOf<String, EditText>()
        val choices = mutableMapOf<String, Pair<Spinner, List<Any>>>()
        fun field(key: String, label: String, numeric: Boolean = false) {
            root.addView(NativeStyle.label(activity, label))
            val input = NativeStyle.input(EditText(activity).apply {
                isSingleLine = true
                if (numeric) inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL
                // A JSON null reads as the text "null", so it shows as a missing value.
                setText(if (source.isNull(key)) (if (numeric) "0" else "") else source.optString(key))
                isEnabled = editable
            })
            inputs[key] = input
            root.addView(input)
        }
        fun choice(key: String, label: String, values: List<Any>, labels: List<String>) {
            root.addView(NativeStyle.label(activity, label))
            root.addView(NativeStyle.spinner(Spinner(activity)).apply {
                adapter = NativeStyle.choices(activity, labels)
                // Values are compared as strings, so 1 and "1" both match; a JSON null stored
                // under production_stage_id reads as "null" and selects the "Без этапа" entry,
                // whose value prints the same way. A missing key or an unknown value selects
                // position 0.
                setSelection(values.indexOfFirst { it.toString() == source.opt(key)?.toString() }
                    .coerceAtLeast(0))
                isEnabled = editable
                choices[key] = Pair(this, values)
            })
        }
        // name stays text, order_num becomes an Int, and other inputs become Doubles after a comma
        // is turned into a dot ("12,5" gives 12.5); text that fails to parse is kept as a string,
        // which the save check rejects.
        fun payload(): JSONObject {
            val fields = JSONObject()
            inputs.forEach { (key, input) ->
                val value = input.text.toString()
                fields.put(
                    key,
                    if (key == "name") value
                    else (if (key == "order_num") value.toIntOrNull()
                    else value.replace(',', '.').toDoubleOrNull()) ?: value)
            }
            choices.forEach { (key, pair) ->
                fields.put(key, pair.second[pair.first.selectedItemPosition])
            }
            // A work sent to on-site construction is saved with no production stage, whatever the
            // spinner shows.
            if (kind == "works" && fields.optString("work_item_type") == "construction")
                fields.put("production_stage_id", JSONObject.NULL)
            // The revision comes from the draft first, then from the record, else JSON null, so an
            // old draft keeps the revision it was edited against.
            return JSONObject()
                .put("kind", kind)
                .put("action", "save")
                .put("id", id)
                .put("revision", draft?.opt("revision") ?: item.opt("revision") ?: JSONObject.NULL)
                .put("fields", fields)
        }
        // Read-only forms never write a draft.
        fun remember() {
            if (editable) store.put(draftKey, payload().toString())
        }
        // On success the list reopens and sync runs; any exception shows its message, or a generic
        // one, and the form stays open.
        fun enqueue(body: JSONObject) {
            try {
                store.enqueueDraft(owner, JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("type", "directory.edit").put("payload", body), draftKey)
                open(kind); sync()
            } catch (error: Exception) {
                Toast.makeText(activity, error.message ?: "Не удалось сохранить",
                    Toast.LENGTH_LONG).show()
            }
        }
        field("name", "Название")
        when (kind) {
            "works" -> {
                // Without allowed_types only "production" is offered.
                val allowed = data.getJSONObject(kind).optJSONArray("allowed_types")
                    ?: JSONArray().put("production")
                val values = (0 until allowed.length()).map(allowed::getString)
                choice("work_item_type", "Направление", values, values.map {
                    if (it == "production") "Производство" else "Стройка на участке" })
                choice("active", "Статус", listOf(1, 0), listOf("Активна", "Неактивна"))
                val stages = data.optJSONObject("stages")?.optJSONArray("items")
                    ?: JSONArray()
                // The first option is JSON null, so a work can be saved without a stage.
                val stageValues = listOf(JSONObject.NULL) + (0 until stages.length())
                    .map { stages.getJSONObject(it).getLong("id") }
                val stageLabels = listOf("Без этапа") + (0 until stages.length())
                    .map { stages.getJSONObject(it).getString("name") }
                choice("production_stage_id", "Этап", stageValues, stageLabels)
                listOf(
                    "labor_hours" to "Трудозатраты, ч", "hour_price" to
                        "Стоимость часа, ₽", "work_cost" to "Стоимость работы, ₽",
                    "unit_price" to "Ставка отчёта, ₽").forEach { (key, label) ->
                    field(key, label, true)
                }
            }
            "stages" -> field("order_num", "Порядок", true)
            "extras" -> {
                choice("building_type", "Тип здания", types.keys.toList(), types.values.toList())
                field("material_cost", "Материалы, ₽", true)
                field("work_cost", "Работа, ₽", true)
            }
        }
        // Listeners are attached only after the fields are filled, so filling the form does not
        // itself write a draft.
        if (editable) {
            inputs.values.forEach {
                it.addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                        remember()
                    override fun afterTextChanged(s: Editable?) = Unit
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                })
            }
            choices.values.forEach { (spinner, _) -> spinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?, view: View?, position: Int, id: Long) = remember()
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                } }
            root.addView(NativeStyle.button(activity, "Сохранить", true) {
                val body = payload()
                val fields = body.getJSONObject("fields")
                // Every input except name must have parsed to a number that is not negative; for
                // example, "-3" or "abc" blocks the save.
                val numbersValid = inputs.keys.filter { it != "name" }.all { fields.opt(it) is Number && !(fields.optDouble(it) < 0) }
                if (fields.optString("name").isBlank() || !numbersValid)
                    Toast.makeText(activity, "Проверьте название и числа", Toast.LENGTH_SHORT).show()
                else enqueue(body)
            })
            // Only saved records can be deleted; the queued body keeps id and revision but sends
            // empty fields with action "delete".
            if (id != 0L) root.addView(NativeStyle.button(activity, "Удалить") {
                AlertDialog.Builder(activity).setMessage("Удалить запись справочника?")
                    .setNegativeButton("Отмена", null).setPositiveButton("Удалить") { _, _ ->
                        enqueue(payload().put("action", "delete").put("fields", JSONObject()))
                    }.show()
            })
        }
        // Leaving the form stores the current edits as a draft before returning to the list.
        root.addView(NativeStyle.backButton(activity) { remember(); open(kind) })
    }
}
