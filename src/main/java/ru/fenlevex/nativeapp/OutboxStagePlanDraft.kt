/*
 * Restores a queued stage-plan command as a local draft for its project, then dismisses the
 * command and opens the plan screen. It refuses when a non-blank draft already exists or when the
 * snapshot holds no plan for that project.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

internal class OutboxStagePlanDraft(private val payload: JSONObject, private val activity: MainActivity, private val command: JSONObject) : () -> Unit {
    override operator fun invoke() {
        val projectId = payload.getLong("project_id")
        val key = "stage-plan-draft:${activity.owner}:$projectId"
        if (activity.store.get(key)?.isNotBlank() == true) return activity.message("В плане уже есть черновик. Сначала проверьте его.")
        // A missing snapshot or stage_plans array gives false, so the plan counts as unavailable.
        val hasPlan = activity.snapshot?.optJSONArray("stage_plans")?.let { rows -> (0 until rows.length()).any { rows.getJSONObject(it).getLong("project_id") == projectId } } == true
        if (!hasPlan) return activity.message("План недоступен")
        val draft = JSONObject().put("revision", payload.getString("revision")).put("stages", payload.getJSONArray("stages")).toString()
        activity.store.put(key, draft)
        activity.store.mark(command.getString("id"), "dismissed")
        activity.store.delivery.mark(command.getString("id"), "dismissed")
        activity.stagePlan(projectId)
    }
}
