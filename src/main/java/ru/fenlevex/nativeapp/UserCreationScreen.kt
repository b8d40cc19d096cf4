/*
 * Collects a new user's details into a JSON draft that is saved under a per-owner key on every
 * edit, so reopening the screen restores it. When no draft is stored, a generated login, password
 * and default role are filled in. Creating validates the draft, then queues it as a user.create
 * operation and records it as the owner's last creation in one transaction, before leaving the
 * screen and calling sync().
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

class UserCreationScreen(
    private val activity: Activity, private val store: LocalStore, private val owner: Long,
    private val roles: JSONObject, private val sync: () -> Unit, private val back: () -> Unit
) {
    fun show() {
        val layout = NativeStyle.body(activity, "Новый пользователь")
        val draftKey = "user-create:$owner"
        // With no roles there is nothing to choose, so only the back button is shown.
        if (roles.length() == 0) {
            layout.addView(NativeStyle.backButton(activity, back = back))
            return
        }
        val random = SecureRandom()
        val roleKeys = roles.keys().asSequence().toList()
        // Ten random bytes at two hex digits each give 20 characters; the login takes the first 12
        // of one call, and the password appends another whole call to a fixed prefix.
        fun randomHex() = ByteArray(10).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val draft = store.get(draftKey)?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
            .put("username", "user.${randomHex().take(12)}")
            .put("new_password", "Aa7!${randomHex()}")
            .put("role", if ("client" in roleKeys) "client" else roleKeys.first())
            .put("full_name", "").put("email", "").put("phone", "")
        fun save() = store.put(draftKey, draft.toString())

        fun field(name: String, label: String, inputType: Int = InputType.TYPE_CLASS_TEXT) {
            layout.addView(NativeStyle.label(activity, label, 14f))
            val input = NativeStyle.input(EditText(activity))
            input.setSingleLine(true); input.inputType = inputType
            // The text is set before the watcher is attached, so filling the field from the draft
            // triggers no write.
            input.setText(draft.optString(name))
            // Logins are capped at 64 characters to match the check on submit, and every other
            // field at 254.
            input.filters = arrayOf(InputFilter.LengthFilter(if (name == "username") 64 else 254))
            input.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                    draft.put(name, sequence.toString()); save()
                }
                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(value: Editable?) {}
            })
            layout.addView(input)
        }
        field("full_name", "Имя")
        field("email", "Почта", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        field("phone", "Телефон", InputType.TYPE_CLASS_PHONE)
        field("username", "Логин")

        layout.addView(NativeStyle.label(activity, "Роль", 14f))
        val roleSpinner = NativeStyle.spinner(Spinner(activity))
        roleSpinner.adapter = NativeStyle.choices(activity, roleKeys.map(roles::getString))
        // A stored role that is no longer among the keys gives index -1, which falls back to the
        // first entry.
        roleSpinner.setSelection(roleKeys.indexOf(draft.optString("role")).coerceAtLeast(0))
        roleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                draft.put("role", roleKeys[position]); save()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        layout.addView(roleSpinner)
        layout.addView(NativeStyle.button(activity, "Создать пользователя", true) {
            try {
                check(draft.getString("full_name").isNotBlank()) { "Введите имя" }
                // One leading letter or digit plus 2 to 63 more allows 3 to 64 characters, and
                // super is refused in any letter case.
                check(draft.getString("username").matches(Regex("[A-Za-z0-9][A-Za-z0-9._-]{2,63}")) &&
                    !draft.getString("username").equals("super", ignoreCase = true)) {
                    "Логин: 3–64 латинских символа, цифры, точка, дефис"
                }
                // Email is optional: a blank value passes, and anything else must match the
                // platform's address pattern.
                check(draft.getString("email").isBlank() ||
                    Patterns.EMAIL_ADDRESS.matcher(draft.getString("email")).matches()) { "Проверьте почту" }
                val operation = JSONObject().put("id", UUID.randomUUID().toString())
                    .put("type", "user.create").put("payload", draft)
                val database = store.writableDatabase
                // If either write throws, endTransaction runs without the success mark, the error
                // skips back() and sync(), and its message is shown.
                database.beginTransaction()
                try {
                    store.enqueueDraft(owner, operation, draftKey)
                    store.put("user-create-last:$owner", operation.toString())
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                back(); sync()
            } catch (caught: Exception) {
                Toast.makeText(activity, caught.message ?: "Не удалось сохранить пользователя", Toast.LENGTH_LONG).show()
            }
        })
        layout.addView(NativeStyle.backButton(activity, back = back))
        // Saving at the end stores a freshly generated draft, so the same login and password come
        // back the next time the screen opens.
        save()
    }
}
