package ru.fenlevex.nativeapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    /** J1: login, password and e-mail code give the identity; home shows the user's projects. */
    @Test fun signsInWithPasswordAndCode() {
        signIn("foreman", "foreman123")
        assertEquals(8L, activity.owner)
        assertEquals("8", activity.store.get("owner"))
        assertTrue(activity.snapshot!!.getJSONArray("projects").length() > 0)
    }

    @Test fun wrongPasswordShowsTheError() {
        launch()
        unlock()
        fill("Логин", "foreman"); fill("Пароль", "wrong"); click("Войти")
        awaitToast("Проверьте логин и пароль")
        assertEquals("sign-in", activity.currentScreen)
    }
}
