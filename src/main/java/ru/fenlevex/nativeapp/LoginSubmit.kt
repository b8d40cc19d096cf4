/*
 * Logs in through activity.api, then on the UI thread clears the password field and calls
 * activity.otp.
 */
package ru.fenlevex.nativeapp

import android.widget.EditText

class LoginSubmit(private val activity: MainActivity, private val login: String, private val pass: String, private val passwordField: EditText) : () -> Unit {
    override fun invoke() {
        activity.api.login(login, pass)
        activity.runOnUiThread {
            passwordField.setText("")
            activity.otp()
        }
    }
}
