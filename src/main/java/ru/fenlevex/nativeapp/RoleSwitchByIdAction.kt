/*
 * Switches the activity to the role given by the user's id field.
 */
package ru.fenlevex.nativeapp

import org.json.JSONObject

class RoleSwitchByIdAction(private val activity: MainActivity, private val user: JSONObject) : () -> Unit {
    override fun invoke() { activity.switchRole(user.getLong("id")) }
}
