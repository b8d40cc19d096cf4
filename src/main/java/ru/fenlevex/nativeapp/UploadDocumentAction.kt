/*
 * Runs as a callable action: it records the current revision of the project's document of one kind
 * in the activity's store, then opens the document picker limited to PDF, Word and Excel MIME
 * types.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

internal class UploadDocumentAction(
    private val project: JSONObject,
    private val activity: MainActivity,
    private val pid: Long,
    private val kind: String,
) : () -> Unit {

    override fun invoke() {
        val documents = project.getJSONArray("documents")
        // first throws if no document has this kind, and getJSONArray throws if "documents" is
        // missing.
        val doc = (0 until documents.length()).map { documents.getJSONObject(it) }
            .first { it.getString("kind") == kind }
        // The key combines owner, project id and kind, e.g. owner "a", pid 5, kind "plan" gives
        // "document-selection:a:5:plan".
        activity.store.put("document-selection:${activity.owner}:$pid:$kind", doc.getString("revision"))
        activity.documentPicker.launch(
            arrayOf(
                "application/pdf",
                "application/msword",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            )
        )
    }
}
