package ru.fenlevex.nativeapp

import android.widget.EditText

internal class OtpSubmitAction(private val codeInput: EditText, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Read the input on the calling thread before handing off to the background work.
        val value = codeInput.text.toString()
        activity.work {
            val identity = activity.api.code(value)
            // The verified identity is applied back on the UI thread.
            activity.runOnUiThread {
                activity.verifiedIdentity = identity
                // A missing must_change_password flag counts as false, so the passkey offer
                // follows.
                if (identity.optBoolean("must_change_password")) activity.changePassword()
                else activity.offerPasskey()
            }
        }
    }
}
