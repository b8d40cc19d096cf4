/*
 * Reads the login and password from the form, remembers the login on the activity, and hands both
 * to LoginSubmit through activity.work.
 */
package ru.fenlevex.nativeapp

import android.widget.EditText

class LoginCheck(private val userField: EditText, private val activity: MainActivity, private val passwordField: EditText) : () -> Unit {
    override fun invoke() {
        val login = userField.text.toString().also { activity.enteredLogin = it }
        val pass = passwordField.text.toString()
        activity.work(LoginSubmit(activity, login, pass, passwordField))
    }
}
