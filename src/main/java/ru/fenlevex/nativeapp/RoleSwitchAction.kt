/*
 * Switches the activity to the role whose id is data's owner_id.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

class RoleSwitchAction(private val activity: MainActivity, private val data: JSONObject) : () -> Unit {
    override fun invoke() { activity.switchRole(data.getLong("owner_id")) }
}
