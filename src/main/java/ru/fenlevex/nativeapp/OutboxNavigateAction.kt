/*
 * Moves from an outbox item to the screen it concerns: the calendar, directories or CRM sources.
 * Directories and CRM sources first get navigation state saved under owner-scoped keys.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

internal class OutboxNavigateAction(
    private val capacity: Boolean,
    private val activity: MainActivity,
    private val directory: Boolean,
    private val payload: JSONObject
) : () -> Unit {
    override fun invoke() {
        if (capacity) activity.calendar()
        else if (directory) {
            activity.store.put("directories-nav:${activity.owner}",
                payload.optString("kind"))
            activity.directories()
        } else {
            activity.store.put("sources-view:${activity.owner}", JSONObject()
                .put("year", payload.optString("period").take(4))
                .put("section", CrmPlanNavigation.section(payload.optString("kind")))
                .toString())
            activity.crmSources()
        }
    }
}
