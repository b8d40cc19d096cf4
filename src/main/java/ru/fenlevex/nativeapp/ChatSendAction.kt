/*
 * Queues a chat message as a draft envelope rather than sending it, then redraws the chat page and
 * asks for a sync.
 */
package ru.fenlevex.nativeapp

import android.widget.EditText
import org.json.JSONObject
import java.util.UUID

class ChatSendAction(private val messageField: EditText, private val activity: MainActivity, private val pid: Long, private val draft: JSONObject, private val key: String, private val project: JSONObject, private val page: Int) : () -> Unit {
    override fun invoke() {
        if (messageField.text.isBlank()) {
            activity.message("Введите сообщение"); return
        }
        try {
            // Each envelope gets a fresh random UUID id; stage_id comes from the draft, or JSON
            // null when the draft has none.
            val envelope = JSONObject().put("id", UUID.randomUUID().toString()).put("type", "chat.send")
                .put("payload", JSONObject().put("project_id", pid).put("message", messageField.text.toString()).put("stage_id", draft.opt("stage_id") ?: JSONObject.NULL))
            activity.store.enqueueDraft(activity.owner, envelope, key)
            activity.chat(project, page)
            activity.sync()
        } catch (error: Exception) {
            // Errors from building or queueing are shown, with the fixed text covering exceptions
            // that have no message.
            activity.message(error.message ?: "Не удалось сохранить сообщение")
        }
    }
}
