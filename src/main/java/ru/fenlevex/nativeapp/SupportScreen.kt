/*
 * Builds the support screens for one project of one owner: a ticket list, a ticket detail view,
 * and a form for a new ticket or a reply. Each screen saves its route in the local store under a
 * key scoped to owner and project, so show() can reopen the last screen, and a route whose ticket
 * is gone from the snapshot falls back to the list. Server tickets come from the snapshot, and
 * unsent items come from the store's unresolved queue. The form keeps category, text and photos in
 * a draft JSON that is saved on every change and becomes a queued item on submit, after which sync
 * runs.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.graphics.BitmapFactory
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * pickPhotos runs after the current draft is saved, sync runs after a submission is queued and
 * from the refresh button, and back leaves the list screen.
 */
class SupportScreen(
    val activity: Activity,
    val store: LocalStore,
    private val media: CatalogueMedia,
    val owner: Long,
    private val project: JSONObject,
    private val snapshot: JSONObject,
    private val pickPhotos: () -> Unit,
    val sync: () -> Unit,
    private val back: () -> Unit,
) {
    /**
     * Set by layout(), so every helper that adds views needs a screen to have called layout()
     * first, or the lateinit access throws.
     */
    private lateinit var body: LinearLayout
    val pid = project.getLong("id")
    private val navigation = "support-nav:$owner:$pid"

    private fun text(value: String) {
        body.addView(NativeStyle.label(activity, value, 16f))
    }

    private fun backButton(label: String = "Назад", action: () -> Unit) {
        body.addView(NativeStyle.backButton(activity, label, action))
    }

    private fun button(value: String, primary: Boolean = false, action: () -> Unit) {
        body.addView(NativeStyle.button(activity, value, primary, action))
    }

    /**
     * The route is stored before the new container is built, so a later show() reopens this same
     * screen; each call replaces body with a fresh container.
     */
    private fun layout(title: String, route: String) {
        store.put(navigation, route)
        body = NativeStyle.body(activity, title)
    }

    /**
     * Recomputed on every read; a missing "support" array gives an empty list, and a ticket
     * without project_id matches only when pid is 0, since optLong defaults to 0.
     */
    private val tickets: List<JSONObject>
        get() {
            val src = snapshot.optJSONArray("support") ?: JSONArray()
            return (0 until src.length()).map { src.getJSONObject(it) }.filter { it.optLong("project_id") == pid }
        }

    /**
     * For example, "ticket:42" opens ticket 42 if it is still in the snapshot, while "ticket:abc"
     * parses to null, matches nothing and shows the list; an empty route also shows the list.
     */
    fun show() {
        val route = store.get(navigation).orEmpty()
        when {
            route == "new" -> form(null)
            route.startsWith("reply:") -> tickets.find { it.getLong("id") == route.substringAfter(':').toLongOrNull() }?.let { form(it) } ?: list()
            route.startsWith("ticket:") -> tickets.find { it.getLong("id") == route.substringAfter(':').toLongOrNull() }?.let { detail(it) } ?: list()
            else -> list()
        }
    }

    fun list() {
        layout("Обращения", "list")
        // A new ticket is offered only when the project has a non-null, non-blank completed_at,
        // the same rule form() enforces.
        if (!project.isNull("completed_at") && !project.optString("completed_at").isNullOrBlank()) button("Новое обращение", true) { form(null) }
        // Queued support items for this project are listed above server tickets; any local_state
        // other than "pending" is reported as not sent.
        store.unresolved(owner).filter {
            it.optString("type").startsWith("support.") && it.getJSONObject("payload").optLong("project_id") == pid
        }.forEach { item ->
            val payload = item.getJSONObject("payload")
            // Create items carry a description and reply items a message, so description is tried
            // first.
            text(payload.optString("description", payload.optString("message")))
            text(if (item.optString("local_state") == "pending") "Ожидает отправки" else "Не отправлено — проверьте очередь")
        }
        if (tickets.isEmpty()) text("Обращений пока нет")
        tickets.forEach { t -> button("${t.getString("number")} · ${t.getString("status")}\n${t.getString("category")}", action = { detail(t) }) }
        button("Обновить", action = sync)
        backButton("Назад", back)
    }

    fun detail(t: JSONObject) {
        layout(t.getString("number"), "ticket:${t.getLong("id")}")
        text(t.getString("status"))
        text(t.getString("description"))
        photos(t.optJSONArray("photos"))
        val events = t.optJSONArray("events") ?: JSONArray()
        for (i in 0 until events.length()) {
            val e = events.getJSONObject(i)
            // A JSON null read through optString comes back as the text "null", which is why that
            // string is filtered out here and below.
            text("${e.optString("created_at")} · ${e.optString("author_name").takeUnless { it == "null" }.orEmpty()}")
            text(e.optString("message").takeUnless { it == "null" } ?: e.optString("event_label"))
            photos(e.optJSONArray("photo_tokens"))
        }
        if (t.optBoolean("can_reply")) button("Ответить") { form(t) }
        backButton("Назад") { list() }
    }

    /**
     * In remote mode each token is a string mapped to a sha through the store key
     * support-photo:owner:token; in local mode each entry is an object that already carries
     * sha256.
     */
    private fun photos(tokens: JSONArray?, local: Boolean = false) {
        if (tokens == null) return
        for (i in 0 until tokens.length()) {
            val sha = if (local) tokens.getJSONObject(i).getString("sha256") else store.get("support-photo:$owner:${tokens.getString(i)}")
            if (sha == null) { text("Фото ещё не загружено"); continue }
            try {
                val bytes = media.read(sha)
                // This first decode only reads the image dimensions into bounds and allocates no
                // pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Downsample by powers of two until the longest side is at most 1200 px
                var sample = 1
                // For example, 5000×3000 gives sample 2 (2500), then 4 (1250), then 8 (625), which
                // stops the loop.
                while (max(bounds.outWidth, bounds.outHeight) / sample > 1200) sample *= 2
                // A null decode adds nothing; tapping opens the full bytes in the viewer, and
                // closing it rebuilds this screen from the stored route.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })?.let { bitmap ->
                    body.addView(ImageView(activity).apply {
                        setImageBitmap(bitmap)
                        adjustViewBounds = true
                        setOnClickListener { PhotoViewer.show(activity, bytes) { show() } }
                    })
                }
            } catch (_: Exception) {
                text("Не удалось открыть фото")
            }
        }
    }

    fun form(ticket: JSONObject?) {
        if (ticket == null && (project.isNull("completed_at") || project.optString("completed_at").isNullOrBlank())) {
            list()
            return
        }
        if (ticket != null && !ticket.optBoolean("can_reply")) {
            detail(ticket)
            return
        }
        if (ticket?.optBoolean("can_reply") == false) {
            detail(ticket)
            return
        }
        if (ticket == null && (project.isNull("completed_at") || project.optString("completed_at").isNullOrBlank())) {
            list()
            return
        }
        // New tickets use id 0, so each reply has its own draft key and the new-ticket draft has
        // its own.
        val id = ticket?.getLong("id") ?: 0L
        val draftKey = "support-draft:$owner:$pid:$id"
        val draft =
            store.get(draftKey)?.takeIf { it.isNotBlank() }?.let {
                JSONObject(
                    it,
                )
            } ?: JSONObject()
        layout(if (ticket == null) "Новое обращение" else "Ответ", if (ticket == null) "new" else "reply:$id")
        if (ticket == null) {
            val categories = snapshot.optJSONObject("support_categories") ?: JSONObject()
            val keys = categories.keys().asSequence().toList()
            if (keys.isEmpty()) {
                text("Обновите данные для загрузки категорий")
                backButton("Назад") { list() }
                return
            }
            // A saved category is kept only if it is still offered; it is written back at once so
            // submit can read it with getString.
            var selected = draft.optString("category").takeIf { it in keys } ?: keys.first()
            draft.put("category", selected)
            val spinner = NativeStyle.spinner(Spinner(activity))
            // Labels are mapped from keys in the same order, so spinner position i matches
            // keys[i].
            spinner.adapter = NativeStyle.choices(activity, keys.map { categories.getString(it) })
            spinner.setSelection(keys.indexOf(selected), false)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    selectedId: Long,
                ) {
                    selected = keys[position]
                    draft.put("category", selected)
                    store.put(draftKey, draft.toString())
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            body.addView(spinner)
        }
        val input = NativeStyle.input(EditText(activity)).apply {
            hint = if (ticket == null) "Опишите ситуацию" else "Сообщение"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            maxLines = 6
            // Input is capped at 4000 characters.
            filters = arrayOf(InputFilter.LengthFilter(4000))
            setText(draft.optString("text"))
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // Each change rewrites the whole draft in the store.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    draft.put(
                        "text",
                        s.toString(),
                    )
                    store.put(draftKey, draft.toString())
                }

                override fun afterTextChanged(s: android.text.Editable?) = Unit
            })
        }
        body.addView(input)
        // This array belongs to the draft, so removals change the draft that is saved afterwards.
        val photos = draft.optJSONArray("photos") ?: JSONArray().also { draft.put("photos", it) }
        for (i in 0 until photos.length()) {
            // Each photo is wrapped in a one-element array and drawn in local mode.
            photos(JSONArray().put(photos.getJSONObject(i)), true)
            // After the entry is removed, the form is rebuilt, so the remaining buttons are
            // renumbered from 1.
            button("Убрать фото ${i + 1}", action = {
                photos.remove(
                    i,
                )
                store.put(draftKey, draft.toString())
                form(ticket)
            })
        }
        // At most five photos; the add button disappears when five are attached.
        if (photos.length() < 5) {
            // The draft is saved first so typed text and the chosen category survive the trip to
            // the picker.
            button("Добавить фото · ${photos.length()}/5", action = {
                store.put(
                    draftKey,
                    draft.toString(),
                )
                pickPhotos()
            })
        }
        button("Отправить", true) {
            val message = input.text.toString().trim()
            // A new ticket needs at least 10 trimmed characters; a reply needs 2, or any attached
            // photo. For example, the reply "ok" passes, but "k" with no photos is rejected.
            if ((ticket == null && message.length < 10) || (ticket != null && message.length < 2 && photos.length() == 0)) {
                Toast.makeText(
                    activity,
                    "Дополните описание",
                    Toast.LENGTH_LONG,
                ).show()
                return@button
            }
            val payload = JSONObject().put("project_id", pid).put("photos", photos)
            if (ticket == null) {
                payload.put("category", draft.getString("category")).put(
                    "description",
                    message,
                )
            } else {
                payload.put("ticket_id", id).put("message", message)
            }
            // Each queued item gets a random UUID as its id.
            val item =
                JSONObject().put("id", UUID.randomUUID().toString())
                    .put("type", if (ticket == null) "support.create" else "support.reply").put("payload", payload)
            // The draft key goes along with the item; the list that follows shows it among the
            // unresolved items before sync runs.
            store.enqueueDraft(owner, item, draftKey)
            list()
            sync()
        }
        // Back returns to the list for a new ticket, or to the ticket it replies to.
        backButton("Назад") { if (ticket == null) list() else detail(ticket) }
    }
}
