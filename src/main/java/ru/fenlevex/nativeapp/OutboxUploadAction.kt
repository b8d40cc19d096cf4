/*
 * Restages a queued document upload under an owner, project and kind key. It then dismisses the
 * command in both stores and starts the upload, unless a file is already pending under that key.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

internal class OutboxUploadAction(
    private val payload: JSONObject,
    private val activity: MainActivity,
    private val command: JSONObject
) : () -> Unit {
    override fun invoke() {
        // getLong and getString throw if project_id or kind is missing.
        val projectId = payload.getLong("project_id")
        val kind = payload.getString("kind")
        val key = "document-upload:${activity.owner}:$projectId:$kind"
        if (activity.store.get(key).isNullOrBlank()) {
            activity.store.put(key, payload.toString())
            activity.store.mark(command.getString("id"), "dismissed")
            activity.store.delivery.mark(command.getString("id"), "dismissed")
            activity.uploadDocument(projectId, kind)
        } else activity.message("Сначала проверьте уже выбранный файл")
    }
}
