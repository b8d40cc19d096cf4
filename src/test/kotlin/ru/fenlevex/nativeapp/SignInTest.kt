/*
 * Runs the sign-in flows end to end through the launched activity and checks each result both on
 * screen and in the stub server's state. Every test unlocks the device vault before typing
 * credentials. passwordAndCode stops right after submitting the e-mail code, so a test can wait
 * for whichever screen follows. serverUser reads accounts back from StubServer.dump to prove that
 * a change reached the server.
 */
package ru.fenlevex.nativeapp

import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.server.StubServer
import java.time.Duration

class SignInTest : AppTest() {
    /** Login, password and e-mail code give the identity; home shows the user's projects. */
    @Test fun signsInWithPasswordAndCode() {
        signIn("foreman", "foreman123")
        assertEquals(8L, activity.owner)
        // The owner id is kept in the store as text, so user 8 reads back as the string "8".
        assertEquals("8", activity.store.get("owner"))
        assertTrue(activity.snapshot!!.getJSONArray("projects").length() > 0)
    }

    @Test fun wrongPasswordShowsTheError() {
        launch()
        unlock()
        fill("Логин", "foreman"); fill("Пароль", "wrong"); click("Войти")
        awaitToast("Проверьте логин и пароль")
        // A rejected password keeps the user on the sign-in screen instead of moving on to the
        // code step.
        assertEquals("sign-in", activity.currentScreen)
    }

    private fun passwordAndCode(login: String, password: String) {
        launch()
        unlock()
        fill("Логин", login); fill("Пароль", password); click("Войти")
        await("code screen") { activity.currentScreen == "otp" }
        // The code is taken from StubServer.lastCode for the same login, so no mailbox is
        // involved; the !! fails the test if the server issued no code.
        fill("Код", StubServer.lastCode(login)!!); click("Подтвердить")
    }

    /**
     * Parses a fresh dump on every call, so each lookup sees the server's current state; first
     * throws if no user has that id.
     */
    private fun serverUser(id: Long): JSONObject = JSONObject(StubServer.dump()).getJSONArray("users").let { users ->
        (0 until users.length()).map(users::getJSONObject).first { it.getLong("id") == id }
    }

    /** A user who must change the password does so before anything else; mismatched new passwords are stopped. */
    @Test fun changesTheForcedPassword() {
        passwordAndCode("newclient", "newclient123")
        await("password change") { activity.currentScreen == "change-password" }
        // The new password and its repeat differ only by two swapped digits, which is enough to
        // trigger the mismatch check.
        fill("Текущий пароль", "newclient123"); fill("Новый пароль", "newclient456"); fill("Повторите новый пароль", "newclient465")
        click("Сменить пароль")
        awaitToast("Пароли не совпадают")
        assertEquals("change-password", activity.currentScreen)
        // User 12's stored password is still the old one, so the mismatch was stopped before the
        // account changed.
        assertEquals("newclient123", serverUser(12).getString("password"))
        fill("Повторите новый пароль", "newclient456"); click("Сменить пароль")
        await("passkey offer") { activity.currentScreen == "passkey-offer" }
        assertEquals("newclient456", serverUser(12).getString("password"))
        // optBoolean also gives false when the flag is absent, so this holds whether the server
        // cleared the flag or dropped it.
        assertFalse(serverUser(12).optBoolean("must_change_password"))
        click("Не сейчас")
        await("home") { activity.currentScreen == "home" && activity.owner == 12L && activity.snapshot != null }
    }

    /** The passkey offered after sign-in is registered; after signing out it signs the user in alone. */
    @Test fun registersAPasskeyAndSignsInWithIt() {
        passwordAndCode("client", "client123")
        await("passkey offer") { activity.currentScreen == "passkey-offer" }
        click("Создать ключ доступа")
        awaitToast("Ключ доступа создан")
        await("home") { activity.currentScreen == "home" && activity.owner == 11L }
        menu("Выйти")
        await("sign-in") { activity.currentScreen == "sign-in" }
        assertEquals(0L, activity.owner)
        click("Войти с ключом доступа")
        await("home by passkey") { activity.currentScreen == "home" && activity.owner == 11L && activity.snapshot != null }
        assertFalse(activity.prompting)
        val audit = JSONObject(StubServer.dump()).getJSONArray("audit")
        assertTrue((0 until audit.length()).map(audit::getJSONObject).any { it.getLong("user_id") == 11L && it.getString("details") == "Вход по ключу доступа" })
    }

    /** The vault closes after IdleTimeout.LIMIT without a touch and opens only when the device confirms the user. */
    @Test fun deviceLockGuardsTheVault() {
        signIn("foreman", "foreman123")
        val looper = shadowOf(Looper.getMainLooper())
        // Idling to 1 000 ms short of the limit keeps the vault open, and the next 1 000 ms reach
        // the limit exactly and close it. The timeout therefore fires at LIMIT and not earlier.
        looper.idleFor(Duration.ofMillis(IdleTimeout.LIMIT - 1_000))
        assertTrue(activity.vault.unlocked)
        looper.idleFor(Duration.ofMillis(1_000))
        assertFalse(activity.vault.unlocked)
        assertFalse(shows("Объекты"))
        // While locked, the store refuses reads with IllegalStateException instead of returning
        // data.
        assertThrows(IllegalStateException::class.java) { activity.store.get("owner") }
        click("Разблокировать")
        await("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отменено")
        awaitToast("Отменено")
        assertFalse(activity.vault.unlocked)
        unlock()
        await("home again") { activity.currentScreen == "home" && shows("Объекты") }
        // After unlocking, the same owner's record reads back unchanged, so locking hid the data
        // without wiping it.
        assertEquals("8", activity.store.get("owner"))
    }
}
