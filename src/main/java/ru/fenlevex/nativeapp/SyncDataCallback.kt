package ru.fenlevex.nativeapp

import org.json.JSONObject

// Applies a partial snapshot only while the same owner is still active and unlocked
class SyncDataCallback(private val activity: MainActivity, private val active: Long) : (JSONObject, String) -> Unit {
    /**
     * Throws on the calling thread before posting; the owner and lock checks repeat on the UI
     * thread, since they may change meanwhile.
     */
    override fun invoke(partial: JSONObject, status: String) { if (activity.pendingRoleSwitch != null) throw MainActivity.RoleSwitchRequested(); activity.runOnUiThread { if (!activity.exiting && activity.vault.unlocked && activity.owner == active) { activity.syncStatus = status; activity.receivedSnapshot(partial); activity.updateQuoteLoad() } } }
}
