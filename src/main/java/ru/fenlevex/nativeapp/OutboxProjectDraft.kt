/*
 * Turns a queued outbox command for a project card into a local recovered draft, then dismisses
 * the command and opens the card editor. The card is looked up in the activity snapshot by id, and
 * it must allow editing. No non-blank draft may already be stored under the owner-scoped key. The
 * stored draft keeps the base fields, the merged fields and the card revision together.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

internal class OutboxProjectDraft(private val payload: JSONObject, private val activity: MainActivity, private val command: JSONObject) : () -> Unit {
    override operator fun invoke() {
        val projectId = payload.getLong("project_id")
        val card = activity.snapshot?.optJSONObject("project_management")?.optJSONArray("projects")?.let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull { it.getJSONObject("fields").getLong("id") == projectId } }
        if (card == null || !card.getJSONObject("permissions").getBoolean("edit")) return activity.message("Карточка недоступна для редактирования")
        val key = "project-management-draft:${activity.owner}:$projectId"
        if (activity.store.get(key)?.isNotBlank() == true) return activity.message("В карточке уже есть черновик. Сначала проверьте его.")
        val base = card.getJSONObject("fields")
        // Copying base through a string round-trip keeps the merge from altering base, which is
        // stored alongside unchanged; base {id:5,name:"A"} with incoming {name:"B"} gives fields
        // {id:5,name:"B"}.
        val fields = JSONObject(base.toString())
        val incoming = payload.getJSONObject("fields")
        val names = incoming.keys()
        // Incoming values override the current card fields
        while (names.hasNext()) { val name = names.next(); fields.put(name, incoming.get(name)) }
        val draft = JSONObject().put("base", base).put("fields", fields).put("revision", card.getString("revision")).put("recovered", true).toString()
        activity.store.put(key, draft)
        // The command is dismissed in both the store and its delivery tracker only after the draft
        // is written.
        activity.store.mark(command.getString("id"), "dismissed")
        activity.store.delivery.mark(command.getString("id"), "dismissed")
        activity.manageProject(projectId)
    }
}
