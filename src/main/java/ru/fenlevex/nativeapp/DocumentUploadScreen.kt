/*
 * Builds the upload screen for a project's contract or estimate, rebuilding it by calling show()
 * again after every action. The selected file lives as a JSON draft in the store under a key per
 * owner, project and kind. The matching entry in the project's documents list decides whether
 * uploading is allowed and which revision is current. Sending wraps the draft in a document.upload
 * operation, queues it in the store, then calls sync. PDF drafts can be previewed page by page.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.widget.ImageView
import android.widget.Toast
import org.json.JSONObject
import java.util.UUID

/**
 * pick, sync and back are caller-supplied callbacks: pick is attached to the file-choice button,
 * sync runs after queueing, and back to the back button.
 */
class DocumentUploadScreen(
    private val activity: Activity,
    val store: LocalStore,
    private val media: CatalogueMedia,
    private val owner: Long,
    private val project: JSONObject,
    private val kind: String,
    private val pick: () -> Unit,
    private val sync: () -> Unit,
    private val back: () -> Unit,
) {
    fun show() {
        val id = project.getLong("project_id")
        // Scoped by owner, project and kind, so each document of each project keeps its own draft,
        // e.g. document-upload:5:12:contract.
        val key = "document-upload:$owner:$id:$kind"
        val documentsJson = project.getJSONArray("documents")
        val documents = (0 until documentsJson.length()).map { documentsJson.getJSONObject(it) }
        // first throws NoSuchElementException if the project has no document of this kind.
        val document = documents.first { it.getString("kind") == kind }
        val content = NativeStyle.body(activity, if (kind == "contract") "Договор" else "Смета")
        content.addView(NativeStyle.label(activity, project.getString("name"), 18f))
        val saved = store.get(key)
        // A blank stored value means no draft, which is how the remove button clears it.
        val draft = if (saved.isNullOrBlank()) null else JSONObject(saved)
        // An upload of this document is already queued for sending
        val pending = store.pending(owner).any {
            it.optString("type") == "document.upload" &&
                it.getJSONObject("payload").optLong("project_id") == id &&
                it.getJSONObject("payload").optString("kind") == kind
        }
        if (pending) {
            content.addView(NativeStyle.label(activity, "Документ ожидает отправки"))
        }
        if (!document.getBoolean("can_upload")) {
            content.addView(NativeStyle.label(activity, "Документ подтверждён заказчиком"))
        }
        if (draft != null) {
            val file = draft.getJSONObject("file")
            content.addView(NativeStyle.label(activity, file.getString("name"), 18f))
            if (file.getString("name").endsWith(".pdf", true)) {
                content.addView(NativeStyle.button(activity, "Просмотреть") {
                    preview(file, 0)
                })
            }
            // A draft made against another revision cannot be sent until the user confirms
            // replacement, which adopts the current revision and redraws.
            if (draft.getString("revision") != document.getString("revision")) {
                content.addView(NativeStyle.label(activity, "Согласование или документ изменились"))
                if (document.getBoolean("can_upload")) {
                    content.addView(NativeStyle.button(activity, "Подтвердить замену текущего документа") {
                        draft.put("revision", document.getString("revision"))
                        store.put(key, draft.toString())
                        show()
                    })
                }
            } else if (document.getBoolean("can_upload") && !pending) {
                content.addView(NativeStyle.button(activity, "Отправить на согласование", true) {
                    try {
                        // The draft itself becomes the payload, so the pending check above matches
                        // against its project_id and kind fields.
                        store.enqueueDraft(owner, JSONObject()
                            .put("id", UUID.randomUUID().toString())
                            .put("type", "document.upload")
                            .put("payload", draft), key)
                        // Redraw first so the screen shows the pending state, then start sending.
                        show()
                        sync()
                    } catch (error: Exception) {
                        Toast.makeText(activity, error.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
                    }
                })
            }
            content.addView(NativeStyle.button(activity, "Убрать выбранный файл") {
                store.put(key, ""); show()
            })
        }
        if (document.getBoolean("can_upload") && !pending) {
            // The button is primary only while no draft exists.
            content.addView(NativeStyle.button(activity, "Выбрать файл", draft == null, pick))
        }
        content.addView(NativeStyle.backButton(activity) { back() })
    }

    private fun preview(file: JSONObject, page: Int) {
        try {
            // render yields a bitmap and the page count; pages are zero-based, so the title shows
            // page + 1, e.g. 1 / 4.
            val result = DocumentPage.render(activity, media.read(file.getString("sha256")), page)
            val content = NativeStyle.body(activity, "${page + 1} / ${result.second}")
            content.addView(ImageView(activity).also { view ->
                view.setImageBitmap(result.first); view.adjustViewBounds = true
                view.contentDescription = "Страница документа"
            })
            // Navigation re-enters preview with a neighbouring page, kept between 0 and the last
            // page.
            if (page > 0) content.addView(NativeStyle.button(activity, "Предыдущая") { preview(file, page - 1) })
            if (page + 1 < result.second) content.addView(NativeStyle.button(activity, "Следующая") { preview(file, page + 1) })
            content.addView(NativeStyle.backButton(activity) { show() })
        } catch (error: Exception) {
            // Any failure while reading or rendering the file ends in this toast.
            Toast.makeText(activity, "Не удалось открыть PDF", Toast.LENGTH_LONG).show()
        }
    }
}
