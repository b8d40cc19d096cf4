/*
 * Builds a form for creating a project whose state lives in a JSON draft, which is saved in
 * LocalStore under a key tied to the owner so edits survive leaving and rebuilding the screen.
 * Each text field, spinner, date row and photo row writes into the draft's "fields" object or
 * "photos" array and then calls save. Changes that alter which inputs apply (direction, dates,
 * photos) also call show again to rebuild the whole layout. Clients created offline and still
 * queued can be chosen by their queue reference. On submit, failed checks surface as a Toast;
 * otherwise a "project.create" operation is queued with the draft key, then back and sync run.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.app.DatePickerDialog
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ProjectCreationScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val media: CatalogueMedia,
    private val owner: Long,
    private val role: String,
    private val data: JSONObject,
    private val pick: () -> Unit,
    private val sync: () -> Unit,
    private val back: () -> Unit
) {
    /**
     * The owner id scopes the draft, so each owner on the device keeps a separate one.
     */
    private val key = "project-create:$owner"

    fun show() {
        val layout = NativeStyle.body(activity, "Новый объект")
        // A missing can_create flag reads as false, so only the back button is shown.
        if (!data.optBoolean("can_create")) return layout.addView(NativeStyle.backButton(activity) { back() })
        val stored = store.get(key)
        // A new draft starts with direction "module" and an empty photo list; a stored draft is
        // parsed as it is.
        val draft = if (stored.isNullOrBlank()) JSONObject().put("fields", JSONObject().put("type", "module"))
            .put("photos", JSONArray()) else JSONObject(stored)
        // Serializes the whole draft on every call, including once per keystroke.
        fun save() = store.put(key, draft.toString())
        val fields = draft.getJSONObject("fields")
        val photos = draft.getJSONArray("photos")
        // Binds an input to fields[fieldKey]. The isNull check keeps JSON null from showing as the
        // text "null". Decimal inputs allow 10 characters and others 500. Values stay strings
        // until submit converts them.
        fun field(fieldKey: String, title: String, decimal: Boolean = false) {
            layout.addView(NativeStyle.label(activity, title, 14f))
            layout.addView(NativeStyle.input(EditText(activity)).apply {
                isSingleLine = true; hint = title
                setText(if (fields.isNull(fieldKey)) "" else fields.optString(fieldKey))
                if (decimal) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                filters = arrayOf(InputFilter.LengthFilter(if (decimal) 10 else 500))
                addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        fields.put(fieldKey, s.toString()); save()
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun afterTextChanged(s: Editable?) {}
                })
            })
        }
        // The change callback receives the spinner position, so callers map it back to their own
        // option list.
        fun select(title: String, options: List<String>, selected: Int, change: (Int) -> Unit) {
            layout.addView(NativeStyle.label(activity, title, 14f))
            layout.addView(NativeStyle.spinner(Spinner(activity)).apply {
                adapter = NativeStyle.choices(activity, options); setSelection(selected)
                onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: android.widget.AdapterView<*>?, v: android.view.View?, position: Int, id: Long) = change(position)
                    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
                }
            })
        }
        field("name", "Название"); field("address", "Адрес")
        val typeMap = data.getJSONObject("building_types")
        // The spinner position indexes this key list, so labels and keys must stay in the same
        // order.
        val typeKeys = typeMap.keys().asSequence().toList()
        val type = fields.optString("type", "module")
        // A stored type that is not in the map gives indexOf -1, which is raised to 0, so the
        // first entry is shown.
        select("Направление", typeKeys.map { typeMap.getString(it) }, typeKeys.indexOf(type).coerceAtLeast(0)) {
            // Comparing against the current type means choosing the direction already set neither
            // clears fields nor rebuilds.
            if (typeKeys[it] != type) {
                fields.put("type", typeKeys[it])
                listOf("master_id", "director_production_id", "director_construction_id",
                    "production_modules", "production_start_date", "production_end_date").forEach(fields::remove)
                save(); show()
            }
        }
        val people = data.getJSONArray("people")
        fun person(key: String, title: String, wanted: String, automatic: Boolean = false) {
            val all = (0 until people.length()).map(people::getJSONObject)
            // Keeps active people with the wanted role; a person with no is_active flag counts as
            // active.
            val visible = all.filter { it.getString("role") == wanted && it.optInt("is_active", 1) == 1 }.toMutableList()
            if (key == "client_id") {
                // Clients created offline and still queued are offered by their queue reference
                store.pending(owner).filter {
                    it.optString("type") == "user.create" && it.getJSONObject("payload").optString("role") == "client"
                }.forEach {
                    visible += JSONObject().put("ref", it.getString("id"))
                        .put("full_name", it.getJSONObject("payload").getString("full_name") + " · Новый заказчик")
                }
            }
            // Keeps an already chosen queued client selectable even when its queue entry is gone,
            // labelled with the saved client_label.
            if (key == "client_id" && !fields.optString("client_ref").isNullOrBlank() &&
                visible.none { it.optString("ref") == fields.optString("client_ref") }) visible += JSONObject()
                .put("ref", fields.optString("client_ref"))
                .put("full_name", draft.optString("client_label", "Выбранный новый заказчик"))
            val labels = listOf(if (automatic) "Автоматически" else "Выберите") + visible.map { it.getString("full_name") }
            // Ref entries match client_ref. Id entries match the stored id, but for the client
            // slot only while no client_ref is set. No match gives -1, which lands on the
            // placeholder. Example: master_id 7 found at visible[2] selects position 3.
            val selected = visible.indexOfFirst {
                if (it.has("ref")) it.getString("ref") == fields.optString("client_ref")
                else (key != "client_id" || !fields.has("client_ref")) && it.getLong("id") == fields.optLong(key)
            }
            // Position 0 is the placeholder entry, so options are shifted by one
            select(title, labels, selected + 1) { index ->
                if (key == "client_id") fields.remove("client_ref")
                // The placeholder removes the value. A queued client sets client_id to JSON null
                // and stores its ref and label. Any other choice stores the numeric id.
                if (index == 0) fields.remove(key) else visible[index - 1].let { option ->
                    if (option.has("ref")) {
                        fields.put("client_id", JSONObject.NULL)
                        fields.put("client_ref", option.getString("ref"))
                        draft.put("client_label", option.getString("full_name"))
                    } else fields.put(key, option.getLong("id"))
                }
                save()
            }
        }
        person("client_id", "Заказчик", "client")
        person("master_id", if (type == "module") "Мастер" else "Прораб", if (type == "module") "master" else "foreman")
        // A manager_op user is always their own responsible manager and gets no spinner.
        if (role == "manager_op") fields.put("responsible_manager_id", owner)
        else person("responsible_manager_id", "Менеджер", "manager_op")
        // The automatic flag labels the placeholder "Автоматически"; submit does not require these
        // directors.
        if (type == "module") person("director_production_id", "Директор производства", "director_production", true)
        else if (role in setOf("admin", "rop")) person("director_construction_id", "Директор строительства", "director_construction", true)
        if (type == "module") field("production_modules", "Количество модулей", true)
        val dates = listOf("sales_contract_signed_date" to "Дата договора", "sales_site_target_date" to "Сдача участка") +
            if (type == "module") listOf("production_start_date" to "Начало производства",
                "production_end_date" to "Окончание производства") else emptyList()
        dates.forEach { (dateKey, title) ->
            val value = fields.optString(dateKey).takeUnless { it == "null" || it.isBlank() }
            layout.addView(NativeStyle.actionRow(activity, "$title: ${value ?: "—"}" to {
                val calendar = Calendar.getInstance()
                // Seeds the picker from a stored yyyy-MM-dd value. Calendar months are zero-based,
                // so 1 is subtracted here and added back when formatting.
                if (value != null) value.split('-').takeIf { it.size == 3 }?.let {
                    calendar.set(it[0].toInt(), it[1].toInt() - 1, it[2].toInt())
                }
                DatePickerDialog(activity, { _, y, m, d ->
                    fields.put(dateKey, String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d))
                    save(); show()
                }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DATE]).show()
            }, "Очистить" to { fields.remove(dateKey); save(); show() }))
        }
        // Twenty is the photo cap, also enforced by the add button below.
        layout.addView(NativeStyle.label(activity, "Фотографии · ${photos.length()}/20", 18f))
        for (i in 0 until photos.length()) {
            val hash = photos.getJSONObject(i).getString("sha256")
            layout.addView(NativeStyle.actionRow(activity,
                "Фото ${i + 1}" to { PhotoViewer.show(activity, media.read(hash), ::show) },
                "Убрать" to { photos.remove(i); save(); show() }))
        }
        if (photos.length() < 20) layout.addView(NativeStyle.button(activity, "Добавить фотографии") {
            // Saving first stores the draft before the picker takes over.
            save(); pick()
        })
        layout.addView(NativeStyle.button(activity, "Создать объект", true) {
            try {
                // check throws with its message, which the catch below shows as a Toast.
                check(photos.length() >= 3) { "Добавьте минимум 3 фотографии" }
                check(fields.optString("name").isNotBlank() && fields.optString("address").isNotBlank()) {
                    "Заполните название и адрес"
                }
                // The client may be a positive id or a queued reference; the other two roles need
                // positive ids.
                check(listOf("client_id", "master_id", "responsible_manager_id").all {
                    fields.optLong(it) > 0 || (it == "client_id" && fields.optString("client_ref").isNotBlank())
                }) { "Выберите заказчика и ответственных" }
                // The fields are copied through a string round trip, so the numeric conversion
                // below does not change the saved draft.
                val payload = JSONObject().put("fields", JSONObject(fields.toString())).put("photos", photos)
                if (type == "module") payload.getJSONObject("fields").put("production_modules", fields.optString("production_modules", "1")
                    .replace(',', '.').toDoubleOrNull() ?: error("Укажите количество модулей"))
                // A random UUID identifies the queued operation; the draft key is passed with it.
                store.enqueueDraft(owner, JSONObject().put("id", UUID.randomUUID().toString())
                    .put("type", "project.create").put("payload", payload), key)
                back(); sync()
            } catch (e: Exception) {
                Toast.makeText(activity, e.message ?: "Не удалось сохранить объект", Toast.LENGTH_LONG).show()
            }
        })
        // The final save stores defaults set while building, such as a new draft or the manager_op
        // responsible_manager_id.
        layout.addView(NativeStyle.backButton(activity) { back() }); save()
    }
}
