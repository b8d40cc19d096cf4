/*
 * Queues a comment on a project stage as a stage.comment draft with a random UUID id, then reopens
 * that stage's comments and starts a sync.
 */
package ru.fenlevex.nativeapp

import android.widget.EditText

import java.util.UUID

import org.json.JSONObject

class StageCommentSubmitAction(private val field: EditText, private val activity: MainActivity, private val project: JSONObject, private val sid: Long, private val key: String) : () -> Unit {
    override fun invoke() {
        // Whitespace-only input is rejected, yet accepted text is sent untrimmed; any thrown
        // exception is shown as a message.
        if (field.text.isBlank()) activity.message("Введите комментарий")
        else try { val payload = JSONObject().put("project_id", project.getLong("id")).put("stage_id", sid).put("comment", field.text.toString()); activity.store.enqueueDraft(activity.owner, JSONObject().put("id", UUID.randomUUID().toString()).put("type", "stage.comment").put("payload", payload), key); activity.stageComments(project, sid); activity.sync() } catch (e: Exception) { activity.message(e.message ?: "Не удалось сохранить") }
    }
}
