/*
 * Checks the update flows of two screens against version documents that the stub server serves for
 * each host. The first test sets a manifest before launch, so the check made at start finds a
 * required update. It then signs in and uses the menu item to see the up-to-date, optional and
 * failed answers. The second test drives the master set's AboutActivity, whose button checks
 * builder-portal.example. That test covers the install-permission detour, a download into
 * cacheDir/updates and an install intent through a FileProvider content URI. It also checks that a
 * download outlives the screen that started it.
 */
package ru.fenlevex.nativeapp

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.fenlevex.master.AboutActivity
import ru.fenlevex.master.R
import stubs.server.StubServer

class UpdateTest : AppTest() {
    /**
     * Robolectric's most recently shown alert dialog, or null when none has been shown.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** A required update found on start blocks the app and leads to the package; by hand the other answers show. */
    @Test fun checksForAppUpdates() {
        // The later cases put the installed code at 40: 40/40 is current and 41/40 is optional.
        // Here a minimum of 41 is above 40, so the update is required.
        StubServer.version("updates.example", """{"version_code": 42, "min_supported_code": 41, "version_name": "2.3.0"}""")
        launch()
        await("update dialog") { dialog()?.isShowing == true }
        assertEquals("Необходимо обновить приложение", shadowOf(dialog()).title.toString())
        // Not cancelable, so back or an outside tap cannot dismiss the blocking dialog.
        assertFalse(shadowOf(dialog()).isCancelable)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        // With no apk_url in the manifest, the link is built from the manifest's host.
        assertEquals("https://updates.example/app/fenlevex.apk", download.dataString)
        // The dialog stays up after the download starts, so the app remains blocked.
        assertTrue(dialog()!!.isShowing)

        StubServer.version("updates.example", """{"version_code": 40, "min_supported_code": 40}""")
        signIn("foreman", "foreman123")
        menu("Проверить обновление")
        awaitToast("Установлена последняя версия")
        // A version of 41 is above the installed 40, and a minimum of 40 is not, so the update is
        // offered but can be put off.
        StubServer.version("updates.example", """{"version_code": 41, "min_supported_code": 40, "version_name": "2.2.2"}""")
        menu("Проверить обновление")
        await("optional update") { dialog()?.isShowing == true && shadowOf(dialog()).title.toString() == "Доступно обновление" }
        assertEquals("Позже", dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // A minimum above the offered version is a manifest the check rejects; it is reported as a
        // failed check, not as an update.
        StubServer.version("updates.example", """{"version_code": 41, "min_supported_code": 42}""")
        menu("Проверить обновление")
        awaitToast("Не удалось проверить обновление")
    }

    /** The master set's About screen shows its version and server; "check update" reports current, a failure, or installs the newer package. */
    @Test fun aboutScreenUpdates() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Версия 1.0.7 (сборка 8)", about.findViewById<TextView>(R.id.about_version).text.toString())
        assertEquals("https://portal.example", about.findViewById<TextView>(R.id.about_server).text.toString())
        val check = about.findViewById<TextView>(R.id.check_update_btn)

        // Code 8 equals the build number shown above, so the check reports the installed version
        // as current.
        StubServer.version("builder-portal.example", """{"version_code": 8}""")
        check.performClick()
        await("current toast") { ShadowToast.getTextOfLatestToast() == about.getString(R.string.update_current) }
        assertNull(dialog())
        StubServer.down(true)
        check.performClick()
        await("failure toast") { ShadowToast.getTextOfLatestToast() == about.getString(R.string.update_check_failed) }
        StubServer.down(false)

        // Both 10 and the minimum of 9 exceed build 8, so this update is required and must be
        // installed from apk_url.
        StubServer.version("builder-portal.example", """{"version_code": 10, "min_supported_code": 9, "version_name": "1.0.8", "apk_url": "https://builder-portal.example/app/fenlevex.apk"}""")
        check.performClick()
        // Without leave to install packages the settings page opens first; the button then installs.
        await("install permission") { shadowOf(about).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(about).nextStartedActivity.action)
        val blocking = dialog()!!
        assertTrue(blocking.isShowing)
        assertEquals(about.getString(R.string.update_required_title), shadowOf(blocking).title.toString())
        // Grants install leave through the shadow package manager, so the next press goes straight
        // to installing.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        blocking.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("install intent") { shadowOf(about).peekNextStartedActivity() != null }
        assertTrue(blocking.isShowing)
        val install = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("ru.fenlevex.app.fileprovider", install.data!!.authority)
        // The read grant lets the installer open the content URI of a file kept in the app's
        // cache.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = java.io.File(about.cacheDir, "updates/fenlevex.apk")
        // The package was downloaded to cacheDir/updates before the install intent fired.
        assertTrue(apk.length() > 64)

        // A download whose screen closes before it ends does not hold up the next screen's one.
        apk.delete()
        blocking.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        about.finish()
        // Waits until the package is written again and no thread is left running
        // downloadAndInstall. The second screen's check below then shows that the first download
        // did not leave it stuck.
        await("closed screen's download") { apk.length() > 64 && Thread.getAllStackTraces().values.none { trace -> trace.any { "downloadAndInstall" in it.toString() } } }
        val again = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        again.findViewById<TextView>(R.id.check_update_btn).performClick()
        await("install intent again") { shadowOf(again).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
    }
}
