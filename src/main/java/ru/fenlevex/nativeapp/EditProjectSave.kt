/*
 * Saves project edits as a queued project.edit draft under draftKey, then returns to the home
 * screen and starts a sync.
 */
package ru.fenlevex.nativeapp

import android.widget.EditText
import org.json.JSONObject
import java.util.UUID

class EditProjectSave(private val nameField: EditText, private val addressField: EditText, private val activity: MainActivity, private val project: JSONObject, private val baseRevision: String, private val draftKey: String) : () -> Unit {
    override fun invoke() {
        if (nameField.text.isBlank() || addressField.text.isBlank()) {
            activity.message("Заполните название и адрес"); return
        }
        // The payload carries baseRevision exactly as the caller gave it, next to the new name and
        // address taken from the fields.
        val payload = JSONObject().put("project_id", project.getLong("id")).put("revision", baseRevision).put("name", nameField.text.toString()).put("address", addressField.text.toString())
        activity.store.enqueueDraft(activity.owner, JSONObject().put("id", UUID.randomUUID().toString()).put("type", "project.edit").put("payload", payload), draftKey)
        activity.home(); activity.sync()
    }
}
