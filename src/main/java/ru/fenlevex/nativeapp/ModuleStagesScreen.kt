/*
 * Shows stages from a JSON array as a review list, a confirmed-history list, or a detail view with
 * status, report photos and request or review actions. The current view (list, history or a stage
 * id) is saved in the local store under one key, so show() reopens the last view. Actions are
 * never sent directly: enqueue wraps each one with a random id, queues it in the store for this
 * owner, returns to the review list and then calls sync.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.max

class ModuleStagesScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val media: CatalogueMedia,
    private val owner: Long,
    private val role: String,
    private val rows: JSONArray,
    private val sync: () -> Unit,
    private val namespace: String = "module",
    private val back: () -> Unit,
) {
    /**
     * Replaced on every list or detail call. text, button and backButton add to whichever body is
     * current, so they fail if called before the first assignment.
     */
    private lateinit var body: LinearLayout
    /**
     * Holds "list", "history" or a stage id. The key includes owner, so each owner keeps its own
     * position.
     */
    private val navigation = "$namespace-stages-nav:$owner"
    /**
     * The construction namespace uses its own action types, and every other namespace uses the
     * plain ones. The pending check in detail matches on these same strings.
     */
    private val requestType = if (namespace == "construction") "construction.stage.request" else "stage.request"
    private val reviewType = if (namespace == "construction") "construction.stage.review" else "stage.review"

    private fun text(value: String) = body.addView(NativeStyle.label(activity, value, 16f))

    private fun button(label: String, primary: Boolean = false, action: () -> Unit) =
        body.addView(NativeStyle.button(activity, label, primary, action))

    private fun backButton(action: () -> Unit) =
        body.addView(NativeStyle.backButton(activity, back = action))

    /**
     * A stored value that parses as a number and matches a row id opens that stage. A stored
     * "history" opens the history list. Anything else, including null or an id no longer in rows,
     * opens the review list.
     */
    fun show() {
        val selected = store.get(navigation)?.toLongOrNull()
        val item = (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull {
            it.getLong("id") == selected
        }
        if (item != null) detail(item) else list(store.get(navigation) == "history")
    }

    private fun list(history: Boolean = false) {
        store.put(navigation, if (history) "history" else "list")
        body = NativeStyle.body(activity, if (history) "Готовые этапы" else "Проверка этапов")
        var shown = 0
        for (index in 0 until rows.length()) {
            val item = rows.getJSONObject(index)
            // History keeps only confirmed rows, and the review list keeps only rows that are not
            // confirmed.
            if ((item.getString("status") == "confirmed") != history) continue
            // History shows every confirmed row. For the review list, master and foreman see every
            // row, while other roles see only rows with can_review.
            if (
                history ||
                role in setOf("master", "foreman") ||
                item.getBoolean("can_review")
            ) {
                button("${item.getString("project_name")}\n${item.getString("name")}") { detail(item) }
                shown += 1
            }
        }
        if (shown == 0) text("Нет этапов")
        button(if (history) "На проверке" else "Готовые этапы") { list(!history) }
        backButton(back)
    }

    private fun detail(item: JSONObject) {
        val id = item.getLong("id")
        store.put(navigation, id.toString())
        body = NativeStyle.body(activity, item.getString("name"))
        text(item.getString("project_name"))
        text(
            when (item.getString("status")) {
                "confirmed" -> "Подтверждён"
                "pending" -> "На проверке"
                "rejected" -> "Возвращён на доработку"
                else -> "В работе"
            },
        )
        // Blank text and the literal text "null" are both skipped, so an absent rejection comment
        // shows nothing.
        item.optString("rejection_comment").takeIf { it.isNotBlank() && it != "null" }?.let { text(it) }
        val photos = item.getJSONArray("photos")
        // Starts true only when there is at least one photo. Any missing, unreadable or
        // undecodable photo sets it to false, and approving requires it to be true.
        var loaded = photos.length() > 0
        for (index in 0 until photos.length()) {
            // Photo ids are mapped to media keys through the store. A null entry, or an id with no
            // stored key, counts as not yet uploaded.
            val key = if (photos.isNull(index)) null else store.get("report-photo:$owner:${photos.getString(index)}")
            if (key == null) {
                loaded = false
                text("Фото ещё не загружено")
                continue
            }
            try {
                val stored = media.read(key)
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds set, this pass only fills outWidth and outHeight.
                BitmapFactory.decodeByteArray(stored, 0, stored.size, bounds)
                // Halve the sample size until the longer side fits within 1000 px
                var sample = 1
                // Uses integer division. For example, with a 3000x2000 photo: 3000/1 = 3000 and
                // 3000/2 = 1500 are both too large, then 3000/4 = 750 fits, so sample is 4.
                while (max(bounds.outWidth, bounds.outHeight) / sample > 1000) sample *= 2
                // A null result throws, and the catch below shows the failure text instead of the
                // photo.
                val bitmap = BitmapFactory.decodeByteArray(
                    stored,
                    0,
                    stored.size,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                ) ?: error("Фото повреждено")
                body.addView(
                    ImageView(activity).apply {
                        setImageBitmap(bitmap)
                        adjustViewBounds = true
                        setOnClickListener {
                            // The viewer gets the full-size bytes. Its callback calls show(),
                            // which reopens this stage because its id is still the saved
                            // navigation value.
                            PhotoViewer.show(activity, stored) { show() }
                        }
                    },
                )
            } catch (e: Exception) {
                loaded = false
                text("Не удалось открыть фото")
            }
        }
        // Any queued request or review for this stage hides all action buttons, so a second action
        // cannot be queued before sync runs.
        val pending = store.pending(owner).any {
            (it.optString("type") == requestType || it.optString("type") == reviewType) &&
                it.getJSONObject("payload").optLong("stage_id") == id
        }
        if (pending) {
            text("Действие ожидает отправки")
        } else {
            if (item.getBoolean("can_request")) {
                button("Передать на проверку", true) {
                    enqueue(
                        requestType,
                        JSONObject().put("stage_id", id).put("revision", item.getString("revision")),
                    )
                }
            }
            if (item.getBoolean("can_review")) {
                // The module namespace keeps an unprefixed draft key, and other namespaces prefix
                // it.
                val draftKey = if (namespace == "module") {
                    "stage-review-comment:$owner:$id"
                } else {
                    "$namespace-stage-review-comment:$owner:$id"
                }
                // A restored draft keeps the revision that was stored when the draft was first
                // written. The review is therefore sent with that revision even if the row's
                // revision has since changed.
                val draft = store.get(draftKey)?.takeIf { it.isNotBlank() }?.let(::JSONObject)
                    ?: JSONObject().put("revision", item.getString("revision")).put("comment", "")
                val comment = NativeStyle.input(EditText(activity)).apply {
                    hint = "Комментарий"
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    minLines = 2
                    maxLines = 5
                    filters = arrayOf(InputFilter.LengthFilter(4000))
                    setText(draft.getString("comment"))
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                        override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                            // Every edit writes the whole draft to the store, so the comment
                            // survives re-renders and later visits.
                            draft.put("comment", value.toString())
                            store.put(draftKey, draft.toString())
                        }
                        override fun afterTextChanged(value: Editable?) = Unit
                    })
                }
                body.addView(comment)
                listOf("approve", "reject").forEach { decision ->
                    button(
                        if (decision == "approve") "Подтвердить" else "Вернуть на доработку",
                        decision == "approve",
                    ) {
                        // Approve is refused unless every photo loaded and can_approve is not
                        // false. A missing can_approve counts as true.
                        if (decision == "approve" && (!loaded || !item.optBoolean("can_approve", true))) {
                            Toast.makeText(activity, "Не хватает фотографий для проверки этапа", Toast.LENGTH_LONG).show()
                            return@button
                        }
                        // Reject needs a non-blank reason.
                        if (decision == "reject" && comment.text.isBlank()) {
                            Toast.makeText(activity, "Укажите причину", Toast.LENGTH_LONG).show()
                            return@button
                        }
                        // A review goes through enqueueDraft with the draft key, while a stage
                        // request uses plain enqueue.
                        enqueue(
                            reviewType,
                            JSONObject()
                                .put("stage_id", id)
                                .put("revision", draft.getString("revision"))
                                .put("decision", decision)
                                .put("comment", comment.text.toString()),
                            draftKey,
                        )
                    }
                }
            }
        }
        // Goes back to the list that matches this stage's status: history if it is confirmed, the
        // review list otherwise.
        backButton { list(item.getString("status") == "confirmed") }
    }

    private fun enqueue(type: String, payload: JSONObject, draftKey: String? = null) {
        try {
            val action = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("type", type)
                .put("payload", payload)
            if (draftKey == null) store.enqueue(owner, action)
            else store.enqueueDraft(owner, action, draftKey)
            // The call has no argument, so it always returns to the review list, even if the user
            // came from history. sync runs only after the view has switched.
            list()
            sync()
        } catch (error: Exception) {
            Toast.makeText(activity, error.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
        }
    }
}
