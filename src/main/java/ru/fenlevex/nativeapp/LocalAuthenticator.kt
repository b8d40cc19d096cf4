/*
 * Confirms the user with a strong biometric or the device PIN, pattern or password, then runs at
 * most one of the caller's two callbacks. From API 30 a single BiometricPrompt accepts either
 * method. Earlier versions show a biometric prompt with a PIN button. If no strong biometric is
 * ready, they go straight to the keyguard confirmation screen. The callbacks wait in fields until
 * finish or fail clears them.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

class LocalAuthenticator(private val activity: AppCompatActivity) {
    /**
     * A non-null success means a confirmation is in progress, and authenticate refuses to start
     * another.
     */
    private var success: (() -> Unit)? = null
    private var failure: ((String) -> Unit)? = null
    private var title = ""
    /**
     * Both callbacks are cleared before one runs, so that callback may start a new confirmation.
     * Nothing runs once the activity is destroyed.
     */
    private fun finish() { val ok = success; success = null; failure = null; if (!activity.isDestroyed) ok?.invoke() }
    private fun fail(message: String) { val no = failure; success = null; failure = null; if (!activity.isDestroyed) no?.invoke(message) }
    /**
     * Registered during construction, because the activity result API requires registration before
     * the activity starts.
     */
    private val credential: ActivityResultLauncher<Intent> = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) finish() else fail("Подтверждение отменено")
    }
    private fun pin() {
        val manager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val intent = if (manager.isDeviceSecure) @Suppress("DEPRECATION") manager.createConfirmDeviceCredentialIntent(
            title, "PIN, пароль или графический ключ устройства") else null
        if (intent == null) fail("Сначала настройте блокировку экрана телефона") else credential.launch(intent)
    }
    fun authenticate(title: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        if (success != null) error("Подтверждение уже открыто")
        this.title = title
        success = onSuccess
        failure = onFailure
        val modern = Build.VERSION.SDK_INT >= 30
        // Below API 30 with no usable strong biometric, the keyguard screen is used directly.
        if (!modern && BiometricManager.from(activity).canAuthenticate(BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            pin(); return
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = finish()
            override fun onAuthenticationError(code: Int, error: CharSequence) {
                // Below API 30 the negative button is the PIN option, so it opens the keyguard
                // screen. Any other error, cancel included, ends in failure.
                if (!modern && code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) pin() else fail(error.toString())
            }
        }
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
        try {
            prompt.authenticate(promptInfo(title))
        } catch (_: Exception) {
            fail("Не удалось открыть подтверждение устройства")
        }
    }

    companion object {
        // Android 11+ allows the device credential fallback in the prompt itself;
        // older versions offer it through the negative button.
        internal fun promptInfo(title: String, sdk: Int = Build.VERSION.SDK_INT): BiometricPrompt.PromptInfo {
            // The builder rejects a negative button when device credential is allowed and requires
            // one otherwise, hence the two branches.
            val builder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle("Отпечаток или PIN устройства")
            if (sdk >= 30) {
                builder.setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
            } else {
                builder.setAllowedAuthenticators(BIOMETRIC_STRONG)
                    .setNegativeButtonText("PIN-код")
            }
            return builder.build()
        }
    }
}
