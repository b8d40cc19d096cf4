/*
 * Launches the app without signing in and saves a PNG of the window's decor view to
 * target/first-screen.png. It then checks that the vault starts locked and that the screen shows
 * exactly a title, an explanation and an unlock button.
 */
package ru.fenlevex.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File

/** The README's start: MainActivity, the launcher, opens on the device lock; its picture goes to target/. */
class StartTest : AppTest() {
    @Test fun opensOnTheLockScreen() {
        launch()
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero size when the view has not been
        // laid out.
        val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/first-screen.png").apply { parentFile.mkdirs() }.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen: " + texts().joinToString(" | "))
        assertFalse(activity.vault.unlocked)
        assertEquals(listOf("FenleVex", "Данные на телефоне зашифрованы. Подтвердите вход отпечатком или PIN устройства.", "Разблокировать"), texts())
    }
}
