/*
 * Sends a review decision for a document revision: a null hash stops with a message; otherwise a
 * document.review action with project id, kind, revision, decision and comment text is queued,
 * with ReviewDocumentRetryAction for the same page.
 */
package ru.fenlevex.nativeapp

import android.widget.EditText

import org.json.JSONObject

class ReviewDocumentSubmitAction(private val hash: String?, private val activity: MainActivity, private val pid: Long, private val kind: String, private val row: JSONObject, private val decision: String, private val comment: EditText, private val page: Int) : () -> Unit {
    override fun invoke() { if (hash == null) activity.message("Сначала загрузите и проверьте документ") else activity.queueAction("document.review", JSONObject().put("project_id", pid).put("kind", kind).put("revision", row.getString("revision")).put("decision", decision).put("comment", comment.text.toString()), ReviewDocumentRetryAction(activity, pid, kind, page)) }
}
