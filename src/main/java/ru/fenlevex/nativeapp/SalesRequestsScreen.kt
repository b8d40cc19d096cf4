package ru.fenlevex.nativeapp

import android.app.Activity
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders the sales requests in data["items"]. Every change is queued through store.enqueue, then
 * sync() runs and the screen is rebuilt.
 */
class SalesRequestsScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val owner: Long,
    private val data: JSONObject,
    private val sync: () -> Unit,
    private val openQuote: (String) -> Unit,
    private val back: () -> Unit
) {
    /**
     * Adds every item to one new body view. It is called again after each queued change, so the
     * "awaiting sending" line replaces that request's buttons.
     */
    fun show() {
        val root = NativeStyle.body(activity, "Заявки на КП")
        val items = data.getJSONArray("items")
        if (items.length() == 0) root.line("Заявок пока нет")
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val requestId = item.getLong("id")
            root.line(item.optString("client_name").ifBlank { "Клиент" }, size = 18f)
            if (item.optString("phone").isNotBlank()) root.line(item.getString("phone"))
            root.line("${item.optString("created_label")} · ${item.optString("source_label")}")
            val message = item.optString("message")
            if (message.isNotBlank()) root.line(item.getString("message"))
            val assignedName = item.optString("assigned_name")
            if (assignedName.isNotBlank()) root.line(
                "Менеджер: ${item.getString("assigned_name")}"
            )
            when (item.optString("crm_status")) {
                "synced" -> root.line("Ответственный обновлён в amoCRM")
                "pending", "needs_attention" -> root.line(
                    "Назначение сохранено. Проверьте ответственного в amoCRM."
                )
            }
            val status = item.optString("status")
            // Any status other than "new" or "done", including an empty one, is shown as declined.
            val statusLabel = when (status) {
                "new" -> "Новая"
                "done" -> "КП выставлено"
                else -> "Отклонена"
            }
            root.line(statusLabel)
            // A queued change for this request blocks further actions until it is sent
            val hasPending = store.pending(owner).any { change ->
                change.optString("type") == "quote.request" &&
                    change.getJSONObject("payload").optLong("request_id") == requestId
            }
            // Skips the assign, create and decline/return buttons for this request only; later
            // items still render.
            if (hasPending) {
                root.line("Изменение ожидает отправки")
                continue
            }
            // A missing "managers" array counts as empty, so no assign button is shown.
            val managers = data.optJSONArray("managers") ?: JSONArray()
            if (status == "new" && managers.length() > 0) {
                root.button("Назначить менеджера") {
                    val allManagers = (0 until managers.length()).map { managers.getJSONObject(it) }
                    val names = allManagers.map { it.getString("full_name") }.toTypedArray()
                    AlertDialog.Builder(activity)
                        .setTitle("Ответственный менеджер")
                        .setItems(names) { _, managerIndex ->
                            val manager = allManagers[managerIndex]
                            AlertDialog.Builder(activity)
                                .setTitle("Назначить ${manager.getString("full_name")}?")
                                .setMessage(
                                    "При подключении обновится ответственный по заявке и в amoCRM."
                                )
                                .setNegativeButton("Отмена", null)
                                .setPositiveButton("Назначить") { _, _ ->
                                    try {
                                        // The payload carries the revision this screen was loaded
                                        // with, not a fresh one.
                                        store.enqueue(
                                            owner,
                                            JSONObject()
                                                .put("id", UUID.randomUUID().toString())
                                                .put("type", "quote.request")
                                                .put(
                                                    "payload",
                                                    JSONObject()
                                                        .put("request_id", requestId)
                                                        .put("revision", item.getString("revision"))
                                                        .put("action", "assign")
                                                        .put("assigned_to", manager.getLong("id"))
                                                )
                                        )
                                        sync()
                                        show()
                                    } catch (error: IllegalStateException) {
                                        Toast.makeText(activity, error.message, Toast.LENGTH_LONG)
                                            .show()
                                    }
                                }
                                .show()
                        }
                        .setNegativeButton("Отмена", null)
                        .show()
                }
            }
            if (status == "new") root.button("Создать КП") {
                // A quote can only be started once this owner's catalog is cached.
                if (store.get("catalog:$owner") == null) {
                    Toast.makeText(activity, "Дождитесь загрузки каталога", Toast.LENGTH_LONG)
                        .show()
                    return@button
                }
                val quoteId = UUID.randomUUID().toString()
                // The draft is written before its id is added to the index. If the second write
                // never happens, the index does not list a missing draft.
                store.put(
                    "quote:$owner:$quoteId",
                    JSONObject()
                        .put("client", item.optString("client_name"))
                        .put("clientPhone", item.optString("phone"))
                        .toString()
                )
                val ids = store.get("quotes:$owner")
                // With no index stored yet, the list starts empty and holds just this quote.
                val array = if (ids != null) JSONArray(ids) else JSONArray()
                array.put(quoteId)
                store.put("quotes:$owner", array.toString())
                openQuote(quoteId)
            }
            // New requests can be declined, all others can be put back to "new"
            val action = if (status == "new") "declined" else "new"
            val title = if (action == "declined") "Отклонить заявку" else "Вернуть в работу"
            root.button(title) {
                confirm("$title?") {
                    try {
                        store.enqueue(
                            owner,
                            JSONObject()
                                .put("id", UUID.randomUUID().toString())
                                .put("type", "quote.request")
                                .put(
                                    "payload",
                                    JSONObject()
                                        .put("request_id", requestId)
                                        .put("revision", item.getString("revision"))
                                        .put("action", action)
                                )
                        )
                        sync()
                        show()
                    } catch (error: IllegalStateException) {
                        Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        root.addView(NativeStyle.backButton(activity, "Назад", back))
    }

    private fun LinearLayout.line(text: String, size: Float = 14f) {
        addView(NativeStyle.label(activity, text, size))
    }

    private fun LinearLayout.button(text: String, onClick: () -> Unit) {
        addView(NativeStyle.button(activity, text, false, onClick))
    }

    private fun confirm(title: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Подтвердить", { _, _ -> onConfirm() })
            .show()
    }
}
