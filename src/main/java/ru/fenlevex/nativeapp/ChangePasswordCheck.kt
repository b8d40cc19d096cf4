/*
 * Validates a password change form, and only when the new password matches its confirmation does
 * it pass the request on.
 */
package ru.fenlevex.nativeapp

import android.widget.EditText

class ChangePasswordCheck(private val currentField: EditText, private val nextField: EditText, private val confirmField: EditText, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val current = currentField.text.toString()
        val next = nextField.text.toString()
        val confirm = confirmField.text.toString()
        if (next != confirm) {
            activity.message("Пароли не совпадают")
            return
        }
        // The strings are read here, so the submit step never touches the EditText views.
        activity.work(ChangePasswordSubmit(activity, current, next, confirm))
    }
}
