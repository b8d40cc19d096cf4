/*
 * Turns a queued outbox command back into a local draft for its project, keyed by owner and
 * project id. A report command keeps the whole payload, and any other command keeps only name and
 * address. The command is then dismissed and the outbox is shown again.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

internal class OutboxDraftAction(
    private val report: Boolean,
    private val activity: MainActivity,
    private val payload: JSONObject,
    private val command: JSONObject
) : () -> Unit {
    override fun invoke() {
        val key = if (report) "report-draft:${activity.owner}:${payload.getLong("project_id")}"
            else "draft:${activity.owner}:${payload.getLong("project_id")}"
        // An existing non-blank draft is never overwritten. The user is asked to save it first,
        // and the command stays as it is.
        if (activity.store.get(key).isNullOrBlank()) {
            val value = if (report) payload else JSONObject()
                .put("name", payload.optString("name"))
                .put("address", payload.optString("address"))
            activity.store.put(key, value.toString())
            activity.store.mark(command.getString("id"), "dismissed")
            activity.store.delivery.mark(command.getString("id"), "dismissed")
            activity.message("Черновик сохранён. Обновите данные и проверьте проект перед отправкой.")
            activity.outbox()
        } else activity.message("Сначала сохраните текущий черновик проекта")
    }
}
