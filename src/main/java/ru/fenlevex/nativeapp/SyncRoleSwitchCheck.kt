package ru.fenlevex.nativeapp

import org.json.JSONObject

// Aborts the running sync as soon as a role switch is requested
class SyncRoleSwitchCheck(private val activity: MainActivity) : (JSONObject, String) -> Unit {
    /**
     * Both arguments are ignored; only pendingRoleSwitch decides whether to throw.
     */
    override fun invoke(partial: JSONObject, status: String) { if (activity.pendingRoleSwitch != null) throw MainActivity.RoleSwitchRequested() }
}
