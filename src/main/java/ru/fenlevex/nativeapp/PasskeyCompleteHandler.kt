/*
 * Handles a passkey prompt result: null means cancelled or unavailable and clears prompting.
 * Otherwise the credential is verified through the API in a background task, and the result goes
 * to passkeyVerified on the UI thread.
 */
package ru.fenlevex.nativeapp

internal class PasskeyCompleteHandler(private val activity: MainActivity, private val register: Boolean) : (String?) -> Unit {
    override operator fun invoke(credential: String?) {
        if (credential == null) { activity.prompting = false; activity.message("Действие отменено или ключ недоступен"); return }
        activity.work {
            try {
                val result = activity.api.passkeyVerify(register, credential)
                activity.runOnUiThread { activity.passkeyVerified(result) }
            } catch (error: Exception) {
                // On failure prompting is reset before the error is rethrown.
                activity.runOnUiThread { activity.prompting = false }
                throw error
            }
        }
    }
}
