/*
 * Shows the items awaiting review and a detail screen for one item, all built from the JSON object
 * passed in. The store keeps two kinds of state per owner: which item is open, so show() reopens
 * it, and a per-item draft of the chosen work and percent, rewritten on every spinner change. A
 * decision copies the draft into a work.review operation with a random UUID and hands it to
 * enqueueDraft with the draft key. It then returns to the list and calls sync.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import java.util.UUID
import org.json.JSONObject

class WorkReviewScreen(
    private val activity: Activity, private val store: LocalStore, private val owner: Long,
    private val data: JSONObject, private val sync: () -> Unit, private val back: () -> Unit
) {
    /**
     * Replaced by each list() or review() call. The add helpers and reviewSelect append to
     * whichever screen was built last, so they must run only after one of those calls.
     */
    private lateinit var body: LinearLayout
    private fun text(s: String) { body.addView(NativeStyle.label(activity, s, 16f)) }
    private fun backButton(label: String = "Назад", action: () -> Unit) { body.addView(NativeStyle.backButton(activity, label, action)) }
    private fun button(s: String, primary: Boolean = false, action: () -> Unit) { body.addView(NativeStyle.button(activity, s, primary, action)) }
    // Remembers the opened item so show() can return to it
    private val navigation = "work-review-nav:$owner"

    fun show() {
        // A missing or empty saved value gives null, and an id no longer in items also falls
        // through to list().
        val id = store.get(navigation)?.toLongOrNull()
        val items = data.getJSONArray("items")
        val item = (0 until items.length()).map { items.getJSONObject(it) }.firstOrNull { id != null && it.getLong("id") == id }
        if (item != null) review(item) else list()
    }

    private fun list() {
        // Clearing the saved id makes a later show() open the list rather than the last item.
        store.put(navigation, "")
        body = NativeStyle.body(activity, "Проверка работ")
        val items = data.getJSONArray("items")
        if (items.length() == 0) text("Нет работ на проверке")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            button(item.getString("worker_name") + " · " + item.getString("report_date") + "\n" + item.getString("project_name") + " · " + item.getString("work_name")) { review(item) }
        }
        backButton("Назад", back)
    }

    private fun review(row: JSONObject) {
        val id = row.getLong("id")
        store.put(navigation, id.toString())
        body = NativeStyle.body(activity, "Проверка работы")
        text(row.getString("worker_name")); text(row.getString("project_name") + " · " + row.getString("report_date"))
        // optString can return the text "null" for a JSON null, so that text is filtered out along
        // with blanks.
        val comment = row.optString("comment"); if (comment.isNotBlank() && comment != "null") text(comment)

        // Unsent selections are kept per item until a decision is queued
        val draftKey = "work-review-draft:$owner:$id"
        val uiState = store.get(draftKey)
        // The chained puts bind only to the else branch: a saved draft is used unchanged, and only
        // a fresh one is seeded from the row.
        val draft = if (uiState?.isNotBlank() == true) JSONObject(uiState) else JSONObject()
            .put("revision", row.getString("revision"))
            .put("work_item_id", row.getLong("work_item_id"))
            .put("percent", row.getInt("percent"))

        val catalogue = data.getJSONArray("catalogue").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val percents = data.getJSONArray("percents").let { a -> (0 until a.length()).map { a.getInt(it) } }
        val workNames = listOf("Выберите работу") + catalogue.map { it.optString("code") + " · " + it.getString("name") }
        // indexOfFirst gives -1 when the id is not in the catalogue, so adding 1 selects the
        // placeholder at 0. For example, ids [5, 7] with work_item_id 7 select position 2.
        val selectedWork = catalogue.indexOfFirst { it.getLong("id") == draft.optLong("work_item_id") } + 1
        reviewSelect(draftKey, draft, "Работа", workNames, selectedWork) { draft.put("work_item_id", if (it == 0) 0L else catalogue[it - 1].getLong("id")) }

        // Each percent is shown as a ten-point band ending at it, so 30 reads "20–30%".
        val pText = listOf("Выберите процент") + percents.map { "${it - 10}–$it%" }
        val selectedPercent = percents.indexOf(draft.optInt("percent")) + 1
        // Position 0 stores 0, which the approve check treats as not chosen.
        reviewSelect(draftKey, draft, "Процент выполнения", pText, selectedPercent) { draft.put("percent", if (it == 0) 0 else percents[it - 1]) }

        // While a work.review operation for this item is still queued, the decision buttons are
        // replaced by a notice.
        val locallyPending = store.pending(owner).any {
            it.optString("type") == "work.review" && it.getJSONObject("payload").optLong("item_id") == id
        }
        if (locallyPending) text("Решение ожидает отправки") else listOf("approve" to "Подтвердить", "reject" to "Отклонить").forEach { (decision, label) ->
            button(label, decision == "approve") {
                // Only approval needs both selections, so a rejection can be queued with zero
                // values.
                if (decision == "approve" && (draft.optLong("work_item_id") == 0L || draft.optInt("percent") == 0)) {
                    Toast.makeText(activity, "Выберите работу и процент", Toast.LENGTH_LONG).show(); return@button
                }
                try {
                    // Copying through toString keeps item_id and decision out of the saved draft
                    // object.
                    val payload = JSONObject(draft.toString()).put("item_id", id).put("decision", decision)
                    store.enqueueDraft(owner, JSONObject().put("id", UUID.randomUUID().toString()).put("type", "work.review").put("payload", payload), draftKey)
                    // list() also clears the saved navigation, so the next show() starts at the
                    // list.
                    list(); sync()
                } catch (e: Exception) { Toast.makeText(activity, e.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show() }
            }
        }
        backButton("Назад") { list() }
    }

    private fun reviewSelect(draftKey: String, draft: JSONObject, title: String, values: List<String>, selected: Int, changed: (Int) -> Unit) {
        text(title)
        val spinner = NativeStyle.spinner(Spinner(activity))
        spinner.adapter = NativeStyle.choices(activity, values); spinner.setSelection(maxOf(selected, 0))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The draft is written after every selection, so unsent choices survive the screen
            // being rebuilt.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { changed(position); store.put(draftKey, draft.toString()) }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        body.addView(spinner)
    }
}
