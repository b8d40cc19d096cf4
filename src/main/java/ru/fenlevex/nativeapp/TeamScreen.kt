/*
 * Renders one project's worker list from a JSON row and turns each assign or remove tap into a
 * queued team.assign operation. For every worker it scans the owner's pending queue, and a match
 * on project and worker replaces the buttons with a waiting label. A tap enqueues the operation,
 * rebuilds the screen through show(), which now finds the queued item, and then calls sync().
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.widget.Toast
import java.util.UUID
import org.json.JSONObject

class TeamScreen(
    private val activity: Activity, private val store: LocalStore, private val owner: Long,
    private val row: JSONObject, private val sync: () -> Unit, private val back: () -> Unit
) {
    fun show() {
        val layout = NativeStyle.body(activity, "Работники объекта")
        layout.addView(NativeStyle.label(activity, row.getString("name"), 18f))
        val workers = row.getJSONArray("workers")
        val projectId = row.getLong("project_id")
        if (workers.length() == 0) layout.addView(NativeStyle.label(activity, "Нет подчинённых работников"))
        // Each worker entry must carry id, name, active, assigned, can_assign, can_remove and
        // revision, because getLong, getBoolean and getString throw when a key is missing.
        repeat(workers.length()) { index ->
            val worker = workers.getJSONObject(index)
            val workerId = worker.getLong("id")
            layout.addView(NativeStyle.label(activity,
                worker.getString("name") + if (worker.getBoolean("active")) "" else " · Неактивен", 18f))
            // A queued assignment change for this worker hides the action buttons until it is sent
            val pending = store.pending(owner).any { item ->
                item.optString("type") == "team.assign" &&
                    item.getJSONObject("payload").optLong("project_id") == projectId &&
                    item.getJSONObject("payload").optLong("worker_id") == workerId
            }
            if (pending) layout.addView(NativeStyle.label(activity, "Изменение ожидает отправки"))
            else {
                // For an assigned worker, can_remove picks the label: true gives the first text,
                // false the second.
                if (worker.getBoolean("assigned")) layout.addView(NativeStyle.label(activity,
                    if (worker.getBoolean("can_remove")) "Назначен на объект" else "Назначен другим сотрудником"))
                // A button appears only when its permission flag is true, so a worker with
                // can_assign true and can_remove false gets just the assign button; the third
                // argument is true only for assign.
                for ((action, title) in listOf("assign" to "Назначить", "remove" to "Снять с объекта")) {
                    val allowed = worker.getBoolean(if (action == "assign") "can_assign" else "can_remove")
                    if (allowed) layout.addView(NativeStyle.button(activity, title, action == "assign") {
                        try {
                            val payload = JSONObject().put("project_id", projectId).put("worker_id", workerId)
                                .put("revision", worker.getString("revision")).put("action", action)
                            val operation = JSONObject().put("id", UUID.randomUUID().toString())
                                .put("type", "team.assign").put("payload", payload)
                            store.enqueue(owner, operation)
                            // show() runs before sync() so that the rebuilt screen already reports
                            // this worker's change as waiting.
                            show()
                            sync()
                        } catch (caught: Exception) {
                            Toast.makeText(activity, caught.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
                        }
                    })
                }
            }
        }
        layout.addView(NativeStyle.backButton(activity, back = back))
    }
}
