/*
 * Shows one owner's user directory as a searchable list, as an edit form backed by a locally kept
 * draft, and as an entry point to user creation. The current view is persisted under a per-owner
 * navigation key, so show() reopens the creation screen, the form of a user still in the
 * directory, or the list. Edits go into a JSON draft of the form {revision, fields}, rewritten in
 * the store on every change. Saving wraps those fields into a user.edit command passed to
 * store.enqueueDraft, then returns to the list and calls sync.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import java.util.UUID
import org.json.JSONObject

class UsersScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val owner: Long,
    private val directory: JSONObject,
    private val sync: () -> Unit,
    private val back: () -> Unit,
) {
    /**
     * Holds "new" while the creation screen is open, a user id while a form is open, and "" on the
     * list, so show() can restore the same view.
     */
    private val navigation = "users-nav:$owner"
    /**
     * Maps role keys to display labels; both the list and the role picker read it.
     */
    private val roles = directory.getJSONObject("roles")
    /**
     * Re-reads the directory array on every call, so each search and each supervisor picker sees
     * the same shared JSON rows.
     */
    private fun rows(): List<JSONObject> = directory.getJSONArray("users").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun show() {
        if (store.get(navigation) == "new") { create(); return }
        // A stored id whose user is gone from the directory, or a blank value, falls through to
        // the list.
        store.get(navigation)?.toLongOrNull()?.let { id -> rows().find { it.getLong("id") == id }?.let { edit(it); return } }
        list()
    }

    private fun create() {
        store.put(navigation, "new")
        UserCreationScreen(activity, store, owner, directory.optJSONObject("create_roles") ?: JSONObject(), sync) { list() }.show()
    }

    private fun list() {
        store.put(navigation, "")
        val body = NativeStyle.body(activity, "Пользователи")
        if ((directory.optJSONObject("create_roles")?.length() ?: 0) > 0)
            body.addView(NativeStyle.button(activity, "Новый пользователь", true) { create() })
        // The last creation command is kept as a JSON string; a blank value means none, and
        // "Готово" blanks it.
        val lastCreate = store.get("user-create-last:$owner")?.takeIf { it.isNotBlank() }?.let(::JSONObject)
        lastCreate?.let { command ->
            val draft = command.getJSONObject("payload")
            // Only "applied" and "pending" get their own wording; any other state reads as not
            // created.
            val state = store.commandState(command.getString("id"))
            body.addView(NativeStyle.label(activity, "${draft.getString("full_name")} · ${when (state) {
                "applied" -> "Создан"
                "pending" -> "Ожидает отправки"
                else -> "Не создан"
            }}", 16f))
            if (state == "applied") {
                body.addView(NativeStyle.button(activity, "Скопировать логин и временный пароль") {
                    val clipboard = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
                    // Login and temporary password come from the creation payload kept in the
                    // store, not from the directory.
                    clipboard.setPrimaryClip(ClipData.newPlainText("Данные для входа", "Логин: ${draft.getString("username")}\nПароль: ${draft.getString("new_password")}"))
                    Toast.makeText(activity, "Данные скопированы", Toast.LENGTH_SHORT).show()
                })
                body.addView(NativeStyle.button(activity, "Готово") {
                    store.put("user-create-last:$owner", "")
                    list()
                })
            }
        }
        val search = NativeStyle.input(EditText(activity)).apply {
            hint = "Имя, телефон или почта"; isSingleLine = true
        }
        val results = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        body.addView(search); body.addView(results)
        // Rebuilds the result buttons from scratch on each keystroke; an empty query matches every
        // row, because every string contains "".
        fun draw(query: String) {
            results.removeAllViews()
            // Matching ignores case, and a row matches if any of the four fields contains the
            // query.
            rows().filter { row ->
                listOf("full_name", "username", "email", "phone").any { row.optString(it).contains(query, true) }
            }.let { items ->
                if (items.isEmpty()) results.addView(NativeStyle.label(activity, "Пользователи не найдены"))
                items.forEach { row ->
                    results.addView(
                        NativeStyle.button(
                            activity,
                            "${row.getString("full_name")}\n${roles.optString(row.getString("role"))}" +
                                if (row.optInt("is_active", 1) == 0) " · Неактивен" else "",
                        ) { edit(row) },
                    )
                }
            }
        }
        // Attached before the first draw, so typing redraws through the same helper.
        search.addTextChangedListener(watcher { draw(it) })
        draw("")
        body.addView(NativeStyle.backButton(activity, "Назад", back))
    }

    private fun watcher(change: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        // Passes the whole current text, not only the changed span, so callers can store it
        // directly.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { change(s.toString()) }
        override fun afterTextChanged(s: Editable?) = Unit
    }

    private fun edit(row: JSONObject) {
        // Recording the id first means a restart reopens this form through show().
        val id = row.getLong("id"); store.put(navigation, id.toString())
        val body = NativeStyle.body(activity, row.getString("full_name"))
        val draftKey = "user-draft:$owner:$id"
        val savedDraft = store.get(draftKey)?.takeIf { it.isNotBlank() }?.let(::JSONObject)
        // Without a saved draft, a fresh one starts at the row's current revision with no fields,
        // so the conflict check below passes.
        val draft = savedDraft ?: JSONObject().put("revision", row.getString("revision")).put("fields", JSONObject())
        val fields = draft.getJSONObject("fields")
        val editable = row.optBoolean("editable")
        // A draft built on an older revision is not merged silently. For example, a draft at
        // revision "a" against a row now at "b" shows the current values and stops here until the
        // user rebases or discards.
        if (editable && draft.getString("revision") != row.getString("revision")) {
            body.addView(NativeStyle.label(activity, "Профиль изменился", 18f))
            listOf("full_name" to "Имя", "username" to "Логин", "email" to "Почта", "phone" to "Телефон")
                .forEach { (field, label) -> body.addView(NativeStyle.label(activity, "$label: ${if (row.isNull(field)) "—" else row.optString(field)}")) }
            body.addView(NativeStyle.button(activity, "Проверить правки с новым профилем") {
                // Rebasing keeps the entered fields and only adopts the new revision, so the
                // rebuilt form passes the check above.
                draft.put("revision", row.getString("revision")); saveDraft(draftKey, draft); edit(row)
            })
            body.addView(NativeStyle.button(activity, "Открыть без моих правок") {
                // Blanking the key makes the rebuilt form start a fresh draft.
                store.put(draftKey, ""); edit(row)
            })
            body.addView(NativeStyle.backButton(activity, "Назад") { list() }); return
        }
        editField(body, fields, row, editable, draftKey, draft, "full_name", "Имя")
        editField(body, fields, row, editable, draftKey, draft, "username", "Логин")
        editField(body, fields, row, editable, draftKey, draft, "email", "Почта", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        editField(body, fields, row, editable, draftKey, draft, "phone", "Телефон", InputType.TYPE_CLASS_PHONE)
        // Role and status can be changed only if the row is editable, the directory allows role
        // changes, and the target is not a superadmin; otherwise the role is shown as plain text.
        if (editable && directory.optBoolean("can_change_role") && row.optInt("is_superadmin") == 0) {
            val roleKeys = roles.keys().asSequence().toList(); val labels = roleKeys.map(roles::getString)
            // A role missing from the labels gives indexOf -1, which is clamped to the first
            // entry.
            val roleIndex = roleKeys.indexOf(fields.optString("role", row.getString("role"))).coerceAtLeast(0)
            // editSelect skips the Spinner's report of its initial selection. The screen is
            // rebuilt only when the role really changes, because the supervisor pickers depend on
            // it, and that check stops a redraw loop.
            editSelect(body, "Роль", labels, roleIndex) { index ->
                val oldRole = fields.optString("role", row.getString("role"))
                fields.put("role", roleKeys[index]); saveDraft(draftKey, draft)
                if (oldRole != roleKeys[index]) edit(row)
            }
            // Index 0 means active (1) and index 1 means inactive (0); the draft value wins over
            // the row.
            editSelect(body, "Статус", listOf("Активен", "Неактивен"), if (fields.optInt("is_active", row.optInt("is_active", 1)) == 1) 0 else 1) { index ->
                fields.put("is_active", if (index == 0) 1 else 0); saveDraft(draftKey, draft)
            }
        } else body.addView(NativeStyle.label(activity, roles.optString(row.getString("role"))))
        if (editable) {
            // The draft role decides which pickers appear. A worker gets both a master and a
            // production director, a master only a production director, and a foreman a
            // construction director.
            val role = fields.optString("role", row.getString("role"))
            if (role == "worker") editSupervisor(row, fields, body, draftKey, draft, "reports_to_id", "Мастер", "master")
            if (role in setOf("master", "worker")) editSupervisor(row, fields, body, draftKey, draft, "reports_to_production_id", "Директор производства", "director_production")
            if (role == "foreman") editSupervisor(row, fields, body, draftKey, draft, "reports_to_construction_id", "Директор строительства", "director_construction")
            if (row.has("access") && directory.has("modules") && directory.has("pages"))
                body.addView(NativeStyle.button(activity, "Доступ к отчётам") {
                    // The toString round trip gives the dialog its own copy, so checkbox clicks
                    // reach the draft only on "Применить", and "Отмена" drops them.
                    val access = JSONObject((fields.optJSONObject("access") ?: row.getJSONObject("access")).toString())
                    val panel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8) }
                    listOf("modules" to "Разделы", "pages" to "Страницы").forEach { (group, title) ->
                        panel.addView(NativeStyle.label(activity, title, 18f)); val source = directory.getJSONArray(group)
                        for (index in 0 until source.length()) {
                            val item = source.getJSONObject(index); val key = item.getString("key")
                            panel.addView(CheckBox(activity).apply {
                                text = item.getString("label"); setTextColor(NativeStyle.ink)
                                // Each group must be an object inside access; a key absent from it
                                // shows unchecked.
                                isChecked = access.getJSONObject(group).optBoolean(key)
                                setOnCheckedChangeListener { _, checked -> access.getJSONObject(group).put(key, checked) }
                            })
                        }
                    }
                    AlertDialog.Builder(activity).setTitle("Доступ к отчётам").setView(ScrollView(activity).apply { addView(panel) })
                        .setNegativeButton("Отмена", null).setPositiveButton("Применить") { _, _ ->
                            fields.put("access", access); saveDraft(draftKey, draft)
                        }.show()
                })
            if (row.optBoolean("can_set_password"))
                body.addView(NativeStyle.button(activity, if (fields.has("new_password")) "Изменить временный пароль" else "Задать временный пароль") {
                    val password = NativeStyle.input(EditText(activity)).apply {
                        // setImportantForAutofill exists only from API 26, hence the version
                        // check.
                        isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; if (Build.VERSION.SDK_INT >= 26) setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
                        hint = "Новый пароль"; setText(fields.optString("new_password"))
                        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(254))
                    }
                    AlertDialog.Builder(activity).setTitle("Временный пароль").setView(password)
                        .setNegativeButton("Отмена", null).setNeutralButton("Убрать замену") { _, _ ->
                            fields.remove("new_password"); saveDraft(draftKey, draft); edit(row)
                        }.setPositiveButton("Применить") { _, _ ->
                            if (password.text.isNotBlank()) { fields.put("new_password", password.text.toString()); saveDraft(draftKey, draft); edit(row) }
                        }.show()
                })
        }
        // While a user.edit for this id is still queued, no second save is offered.
        if (store.pending(owner).any { it.optString("type") == "user.edit" && it.getJSONObject("payload").optLong("user_id") == id })
            body.addView(NativeStyle.label(activity, "Изменения ожидают отправки"))
        else if (editable) body.addView(NativeStyle.button(activity, "Сохранить", true) {
            // With no fields changed, nothing is queued and the screen just returns to the list.
            if (fields.length() == 0) return@button list()
            try {
                // The command carries the draft's revision alongside the fields, plus a random
                // UUID as its id.
                val payload = JSONObject().put("user_id", id).put("revision", draft.getString("revision")).put("fields", fields)
                val command = JSONObject().put("id", UUID.randomUUID().toString()).put("type", "user.edit").put("payload", payload)
                store.enqueueDraft(owner, command, draftKey); list(); sync()
            } catch (error: Exception) {
                // Any failure while building or queuing the command keeps the form open and shows
                // the exception message.
                Toast.makeText(activity, error.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
            }
        })
        if (savedDraft != null)
            // Rather than blanking the key, this writes an empty draft at the row's current
            // revision.
            body.addView(NativeStyle.button(activity, "Отменить правки") { store.put(draftKey, JSONObject().put("revision", row.getString("revision")).put("fields", JSONObject()).toString()); edit(row) })
        body.addView(NativeStyle.backButton(activity, "Назад") { list() })
    }

    /**
     * The whole draft object is serialized on each call, so fields changed through any picker
     * persist together.
     */
    private fun saveDraft(key: String, draft: JSONObject) = store.put(key, draft.toString())

    private fun editField(body: LinearLayout, fields: JSONObject, row: JSONObject, editable: Boolean, key: String, draft: JSONObject, field: String, label: String, type: Int = InputType.TYPE_CLASS_TEXT) {
        body.addView(NativeStyle.label(activity, label))
        body.addView(NativeStyle.input(EditText(activity)).apply {
            // Draft value first, then the row value; isNull is checked so a JSON null shows as an
            // empty box rather than going through optString.
            isSingleLine = true; inputType = type; setText(if (fields.has(field)) fields.optString(field) else if (row.isNull(field)) "" else row.optString(field)); isEnabled = editable
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(254))
            // The listener is added after setText, so filling in the initial value does not write
            // a draft.
            addTextChangedListener(watcher { fields.put(field, it); saveDraft(key, draft) })
        })
    }

    private fun editSelect(body: LinearLayout, label: String, values: List<String>, selected: Int, choose: (Int) -> Unit) {
        body.addView(NativeStyle.label(activity, label))
        body.addView(NativeStyle.spinner(Spinner(activity)).apply {
            adapter = NativeStyle.choices(activity, values); setSelection(selected)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // The initial selection is reported too; only a new pick is a change.
                var shown = selected
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) { if (index != shown) { shown = index; choose(index) } }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        })
    }

    /**
     * Returns without drawing when the row has no such field, so the picker appears only for
     * fields the directory row carries.
     */
    private fun editSupervisor(row: JSONObject, fields: JSONObject, body: LinearLayout, key: String, draft: JSONObject, field: String, label: String, role: String) {
        if (!row.has(field)) return
        // optLong gives 0 for a missing or null value, and 0 stands for no supervisor throughout.
        val current = if (fields.has(field)) fields.optLong(field) else row.optLong(field)
        // Only active users of the wanted role are offered, plus the current holder even if
        // inactive or of another role.
        val candidates = rows().filter { (it.getString("role") == role && it.optInt("is_active", 1) == 1) || it.getLong("id") == current }.toMutableList()
        if (current != 0L && candidates.none { it.getLong("id") == current })
            // An assigned id not found in the directory gets a placeholder entry marked inactive,
            // so the current choice stays visible and selectable.
            candidates += JSONObject().put("id", current).put("full_name", "Текущее назначение № $current").put("is_active", 0)
        body.addView(NativeStyle.label(activity, label))
        body.addView(NativeStyle.spinner(Spinner(activity)).apply {
            adapter = NativeStyle.choices(activity, listOf("Не назначен") + candidates.map { it.getString("full_name") + if (it.optInt("is_active", 1) == 0) " · Неактивен" else "" })
            // Entry 0 is "Не назначен", so candidate i sits at index i + 1. For example, with
            // candidates [id 5, id 9] and current 9, the selection is 2; with current 0,
            // indexOfFirst gives -1 and the selection is 0.
            setSelection(candidates.indexOfFirst { it.getLong("id") == current } + 1)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                    val selected = if (index == 0) 0L else candidates[index - 1].getLong("id")
                    // Choosing the row's own value removes the field, so it is not sent; choosing
                    // "Не назначен" otherwise stores JSON null.
                    if (selected == row.optLong(field)) fields.remove(field) else fields.put(field, if (selected == 0L) JSONObject.NULL else selected)
                    saveDraft(key, draft)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        })
    }
}
