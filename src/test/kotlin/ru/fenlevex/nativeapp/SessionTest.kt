/*
 * UI tests of the session: sign-in with a one-time code, the first sync and its progress texts,
 * the catalogue download estimate, switching to another user's role and back, and sign-out. The
 * tests drive the activity against the stub server, wait on its sync status and current screen,
 * and check the local store and the server dump. The progress test runs the main looper one task
 * at a time, because idling it would skip the statuses in between.
 */
package ru.fenlevex.nativeapp

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StubServer

class SessionTest : AppTest() {
    /** Taps the card whose title is [text]. */
    private fun openCard(text: String) {
        // Waits until the text is on screen before looking it up.
        await("\"$text\"") { shows(text) }
        var target = view(text)
        // The title text itself is usually not clickable, so the loop walks up to the nearest
        // ancestor that has a click listener.
        while (!target.hasOnClickListeners()) target = target.parent as View
        assertTrue(target.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The first sync shows its progress (projects, catalogue download estimate) and ends with the time. */
    @Test fun syncShowsItsProgress() {
        launch()
        unlock()
        fill("Логин", "manager"); fill("Пароль", "manager123"); click("Войти")
        await("code screen") { activity.currentScreen == "otp" }
        // The stub server exposes the last code it issued, which stands in for the message the
        // user would receive.
        fill("Код", StubServer.lastCode("manager")!!); click("Подтвердить")
        await("passkey offer") { activity.currentScreen == "passkey-offer" }
        click("Не сейчас")
        // One main-looper task at a time, so every status the sync posts is seen.
        val looper = shadowOf(Looper.getMainLooper())
        val seen = mutableListOf<String>()
        val until = System.currentTimeMillis() + 60_000
        while (!activity.syncStatus.startsWith("Обновлено в")) {
            // While the looper is idle the sync is still working off the main thread, so the loop
            // sleeps briefly instead of spinning.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            // Only changes of status are recorded, so repeated posts of the same text appear once.
            if (seen.lastOrNull() != activity.syncStatus) seen += activity.syncStatus
            // After 60 s the test fails and lists every status seen so far.
            check(System.currentTimeMillis() < until) { "Sync did not finish: $seen" }
        }
        assertTrue(seen.toString(), "Проекты обновлены" in seen)
        // The first catalogue status shows 0 % with the estimate still pending, before any time
        // has been measured.
        assertTrue(seen.toString(), seen.any { Regex("Каталог: 0% · 0 / \\d+ МБ\nрассчитываем время…").matches(it) })
        assertTrue(seen.toString(), seen.any { it.startsWith("Каталог: 100% · ") })
        assertTrue(seen.toString(), "Каталог готов" in seen)
        looper.idle()
        assertTrue(shows("Обновлено в"))
        // The sync must mark catalogue 3 as completely downloaded.
        assertNotNull(activity.store.get("catalog-complete:3"))
    }

    /** Remaining time of the catalogue download: rounds whole minutes up, under a minute says so. */
    @Test fun downloadEstimate() {
        // Elapsed time is given in nanoseconds.
        val second = 1_000_000_000L
        val estimate = DownloadEstimate(100L * 1_048_576, 0)
        // 25 MB in 30 s leaves 75 MB, which is 90 s at the same rate. The 1.5 minutes are rounded
        // up to 2.
        assertEquals("Каталог: 25% · 25 / 100 МБ\nосталось примерно 2 мин", estimate.label(25L * 1_048_576, 30 * second))
        // 10 MB left at 3 MB/s is about 3 s, which is shown as "less than a minute".
        assertEquals("Каталог: 90% · 90 / 100 МБ\nосталось примерно меньше минуты", estimate.label(90L * 1_048_576, 30 * second))
        // With nothing to download, the label says the catalogue is ready.
        assertEquals("Каталог готов", DownloadEstimate(0, 0).label(0, second))
    }

    /** The admin's other roles are cached for offline use; "Роли" switches to another user and back. */
    @Test fun switchesRoleAndBack() {
        signIn("admin", "admin123")
        // The backreference \1 requires the cached count to equal the total.
        await("role cache", 120) { activity.syncStatus.matches(Regex("Роли без сети: (\\d+) / \\1")) }
        // User 8's snapshot was cached while the admin was signed in.
        val cached = JSONObject(activity.store.get("snapshot:8")!!)
        assertEquals(8L, cached.getLong("user_id"))
        menu("Роли")
        await("takeovers") { activity.currentScreen == "takeovers" }
        openCard("Фёдор Прорабов")
        await("foreman's home") { activity.owner == 8L && activity.currentScreen == "home" }
        assertEquals("foreman", activity.snapshot!!.getString("role"))
        await("foreman's sync") { activity.syncStatus.startsWith("Обновлено в") }
        menu("Роли")
        click("Вернуться к своей роли")
        await("admin's home") { activity.owner == 1L && activity.currentScreen == "home" && activity.syncStatus.startsWith("Обновлено в") }
        assertEquals("admin", activity.snapshot!!.getString("role"))
        // The stored owner is back to the admin, user 1.
        assertEquals("1", activity.store.get("owner"))
        // Caching stopped after a switch (on the worker, as a sync runs it) still hands the session back to the principal.
        var checks = 0
        var user = 0L
        // Marks user 8's cache as not ready so that caching has work to do. The check passes only
        // on its first call and fails afterwards, which stops caching after the first switch.
        activity.work { activity.store.put("cache-ready:8", "0"); activity.api.cacheRoles(1, { checks++ == 0 }); user = activity.api.identity().getJSONObject("user").getLong("id") }
        await("stopped role cache") { user != 0L }
        // Even a stopped run leaves the session with the admin, not the last user switched to.
        assertEquals(1L, user)
    }

    /** Home opens a project; back returns home; menu headers are not rows; "Выйти" ends the session. */
    @Test fun homeMenuBackAndSignOut() {
        signIn("foreman", "foreman123")
        val project = activity.snapshot!!.getJSONArray("projects").getJSONObject(0)
        openCard(project.getString("name"))
        assertEquals("project:${project.getLong("id")}", activity.currentScreen)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("home", activity.currentScreen)
        click("Меню")
        val adapter = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView.adapter
        val rows = (0 until adapter.count).map { adapter.getItem(it).toString() }
        // Section headers of the menu are disabled rows, so tapping them does nothing.
        assertFalse(adapter.isEnabled(rows.indexOf("Работа")))
        assertTrue(adapter.isEnabled(rows.indexOf("Уведомления")))
        menu("Уведомления")
        assertEquals("notifications:0", activity.currentScreen)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("home", activity.currentScreen)
        menu("Выйти")
        await("sign-in") { activity.currentScreen == "sign-in" && shows("Войти с ключом доступа") }
        // Sign-out resets the stored owner to "0".
        assertEquals("0", activity.store.get("owner"))
        val audit = JSONObject(StubServer.dump()).getJSONArray("audit")
        // The server's newest audit entry must be the logout.
        assertEquals("logout", audit.getJSONObject(audit.length() - 1).getString("action"))
        activity.onBackPressedDispatcher.onBackPressed()
        // Back on the sign-in screen closes the activity instead of returning to the session.
        assertTrue(activity.isFinishing)
    }
}
