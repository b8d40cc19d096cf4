/*
 * Restores a queued user-profile command as a local draft, then dismisses the command and opens
 * the users screen. The snapshot must list the user as editable, and no non-blank draft may
 * already be stored.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

internal class OutboxUserDraft(private val payload: JSONObject, private val activity: MainActivity, private val command: JSONObject) : () -> Unit {
    override operator fun invoke() {
        val userId = payload.getLong("user_id")
        val key = "user-draft:${activity.owner}:$userId"
        val user = activity.snapshot?.optJSONObject("user_directory")?.optJSONArray("users")?.let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull { it.getLong("id") == userId } }
        // optBoolean treats a missing editable flag as false, so such users are refused.
        if (user == null || !user.optBoolean("editable")) return activity.message("Профиль недоступен для редактирования")
        if (activity.store.get(key)?.isNotBlank() == true) return activity.message("В профиле уже есть черновик. Сначала проверьте его.")
        val draft = JSONObject().put("revision", payload.getString("revision")).put("fields", payload.getJSONObject("fields")).toString()
        activity.store.put(key, draft)
        // Stores the user id under the owner's users-nav key before users() is called.
        activity.store.put("users-nav:${activity.owner}", userId.toString())
        activity.store.mark(command.getString("id"), "dismissed")
        activity.store.delivery.mark(command.getString("id"), "dismissed")
        activity.users()
    }
}
