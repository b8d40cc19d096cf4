/*
 * Sends the password change through activity.api, then calls offerPasskey on the UI thread; if the
 * call throws, that step is never reached.
 */
package ru.fenlevex.nativeapp

class ChangePasswordSubmit(private val activity: MainActivity, private val current: String, private val next: String, private val confirm: String) : () -> Unit {
    override fun invoke() {
        activity.api.changePassword(current, next, confirm)
        activity.runOnUiThread {
            activity.offerPasskey()
        }
    }
}
