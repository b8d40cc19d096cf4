/*
 * Drives the management and admin screens end to end under Robolectric against the stub server.
 * Each test signs in as a role, walks the menu and acts through visible labels. It then waits for
 * the next synced snapshot, or reads the server dump, to see the change arrive. Helpers find a
 * control by its position after a label, choose spinner items by exact text and flush the main
 * looper so posted UI work has run before an assertion. The last two tests call the calendar-date
 * and CSV helpers directly, with no screen.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.robolectric.ShadowPrintManager
import stubs.server.StubServer
import java.io.File
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/** Management and admin screens reached from the menu, each change seen in the next snapshot. */
class ManagementTest : AppTest() {
    /**
     * Runs every task queued on the main looper, so handlers posted by a click or a selection have
     * run before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The control placed right after [anchor] (by default the label showing [label]). */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> after(label: String, anchor: View = view(label)): T = (anchor.parent as ViewGroup).run { getChildAt(indexOfChild(anchor) + 1) } as T

    private fun Spinner.choose(item: String) {
        // first throws if no item's text equals the choice exactly; the idle lets the selection
        // listener run.
        setSelection((0 until adapter.count).first { adapter.getItem(it).toString() == item }); idle()
    }

    /**
     * Turns a JSON array into a list of its objects; a null array fails on the non-null assertion.
     */
    private fun rows(part: JSONArray?) = (0 until part!!.length()).map(part::getJSONObject)

    /** The audit log filters by text and by user; the filter is kept for the next visit. */
    @Test fun auditLogFilters() {
        signIn("admin", "admin123")
        menu("Журнал аудита")
        // Both entries must be listed before filtering, or the later absence checks would pass
        // trivially.
        await("audit") { shows("manager · document.upload") && shows("dirprod · login") }
        // Upper-case DOCUMENT still matches document.upload, so the search ignores case.
        fill("Поиск действия", "DOCUMENT")
        assertTrue(shows("manager · document.upload")); assertFalse(shows("dirprod · login")); assertFalse(shows("admin · user.edit"))
        fill("Поиск действия", "")
        // The user spinner has no label, so it is found as the control after the search field.
        after<Spinner>("", field("Поиск действия")).choose("dirprod")
        assertTrue(shows("dirprod · login")); assertFalse(shows("manager · document.upload"))
        // Leaving and coming back checks that the chosen user is kept for the next visit.
        menu("Объекты"); menu("Журнал аудита")
        assertEquals("dirprod", after<Spinner>("", field("Поиск действия")).selectedItem)
        assertFalse(shows("manager · document.upload"))
    }

    /** The calendar moves a month; a production director saves the shop capacity. */
    @Test fun calendarMovesAMonthAndSavesCapacity() {
        signIn("dirprod", "dirprod123")
        menu("Производственный календарь")
        // The current month is taken at UTC+4, so that it agrees with the month the calendar opens
        // on.
        val month = YearMonth.now(ZoneOffset.ofHours(4))
        // Russian standalone month name with its first letter upper-cased, for example "Июнь
        // 2024".
        fun title(m: YearMonth) = m.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale("ru"))).replaceFirstChar(Char::uppercaseChar)
        await("calendar") { shows(title(month)) }
        click("Месяц ›")
        assertTrue(shows(title(month.plusMonths(1)))); assertFalse(shows(title(month)))
        click("Настройка мощности")
        val places = after<EditText>("Сборочные места")
        places.setText("0"); click("Сохранить")
        // Zero assembly places is refused with a toast.
        awaitToast("Введите положительные числа до 100 000")
        places.setText("6"); after<EditText>("Модулей на место в месяц").setText("2,5")
        // Capacity is shown live as places times modules per place, with the comma read as a
        // decimal point: 6 × 2.5 = 15.
        assertTrue(shows("15 мод./мес"))
        click("Сохранить")
        // The snapshot must carry the saved places, and the server's capacity record must keep the
        // fractional rate exactly.
        awaitSync { it.getJSONObject("production_load").getJSONObject("settings").getJSONObject("fields").optDouble("assembly_places") == 6.0 }
        assertEquals(2.5, JSONObject(StubServer.dump()).getJSONObject("capacity").getDouble("modules_per_place_month"), 0.0)
        // Saving leaves the calendar on the month it had moved to.
        assertTrue(shows(title(month.plusMonths(1))))
    }

    /** A CRM report filtered by payment is saved as CSV where the user picks. */
    @Test fun crmReportFiltersAndSavesCsv() {
        signIn("rop", "rop12345")
        menu("Отчёты amoCRM")
        click("Проекты Maplestone")
        // Filtering by the mortgage payment type leaves one project and hides the other.
        after<Spinner>("Оплата").choose("Ипотека")
        assertTrue(shows("Каркасный дом «Берёзовый»")); assertFalse(shows("Дом у озера"))
        click("Сохранить CSV")
        // Saving starts a document-creation request. The test reads its suggested title and
        // answers it with a cache file's URI.
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals("amocrm-projects.csv", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = File(activity.cacheDir, "report.csv")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        awaitToast("Файл сохранён")
        // Dropping the final CRLF makes the split give exactly the header and one data line, the
        // single filtered project.
        val lines = file.readText().removeSuffix("\r\n").split("\r\n")
        assertTrue(lines[0].startsWith("\uFEFF\"Проект\";\"Заказчик\";\"Ответственный\";\"Оплата\""))
        assertEquals(2, lines.size)
        assertTrue(lines[1].startsWith("\"Каркасный дом «Берёзовый»\";\"Игорь Новосёлов\";\"Мария Петрова\";\"Ипотека\""))
    }

    /** A directory entry is edited; the active production works print as QR codes of their ids. */
    @Test fun directoryEditAndWorkQrPrint() {
        signIn("dirprod", "dirprod123")
        menu("Справочники")
        click("Производство")
        tapCard("Монтаж кровли")
        after<EditText>("Название").setText("Монтаж кровли и водостоков")
        click("Сохранить")
        // A rate stored as null opens as 0, so its record saves.
        tapCard("Утепление минватой (старый тип)")
        assertEquals("0", after<EditText>("Ставка отчёта, ₽").text.toString())
        click("Сохранить")
        // Both edits must reach the snapshot: the renamed work, and record 25, whose rate now
        // reads 0.
        awaitSync { s -> rows(s.getJSONObject("directories").getJSONObject("works").getJSONArray("items")).let { works ->
            works.any { it.getString("name") == "Монтаж кровли и водостоков" } && works.first { it.getLong("id") == 25L }.optDouble("unit_price") == 0.0 } }
        // Counting jobs before and after shows the button adds exactly one print job.
        val printed = ShadowPrintManager.jobs.size
        click("Печать QR работ")
        assertEquals(printed + 1, ShadowPrintManager.jobs.size)
        val job = ShadowPrintManager.jobs.last()
        // Renders page 0 of the printed PDF to a bitmap; the pair also gives the document's page
        // count.
        val (page, count) = DocumentPage.render(activity, job.file.readBytes(), 0)
        assertEquals(1, job.pages); assertEquals(1, count)
        val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
        // Decodes every QR code on the rendered page, with the reader told to try harder.
        val codes = GenericMultipleBarcodeReader(QRCodeReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(page.width, page.height, pixels))), mapOf(DecodeHintType.TRY_HARDER to true))
        // Each code holds only a work id, and the set must match exactly, so no other work is
        // printed.
        assertEquals(setOf("21", "22", "23", "24"), codes.map { it.text }.toSet())
    }

    /** The management analytics opens with the company's figures. */
    @Test fun analyticsShowsItsData() {
        signIn("admin", "admin123")
        menu("Аналитика")
        await("analytics") { shows("Аналитика компании") }
        // The expected percentage and stage counts come from the same snapshot the screen was
        // built from, so no fixed numbers are needed.
        val all = activity.snapshot!!.getJSONObject("analytics").getJSONObject("company").getJSONObject("all")
        listOf("Все направления", "Модульные дома", "Стройка на участке", "Каркас", "Газоблок", "Михаил Мастеров",
            "${all.getInt("pct_ontime")}%", "${all.getInt("stages_completed")} / ${all.getInt("total_stages")}").forEach { assertTrue(it, shows(it)) }
    }

    /** A module stage is approved after its photo is viewed; a construction stage is rejected with a reason. */
    @Test fun stagesAreApprovedAndRejected() {
        signIn("admin", "admin123")
        menu("Модули")
        tapCard("Дом у озера\nКровля")
        // Takes the first visible, clickable image, which is the stage photo.
        val photo = views().first { it is ImageView && it.isShown && it.hasOnClickListeners() }
        assertTrue(photo.performClick()); idle()
        // The click opens a viewer whose image is described as "Фото"; it is closed before
        // approving.
        assertTrue(views().any { it is ImageView && it.contentDescription == "Фото" && it.isShown })
        click("Закрыть")
        click("Подтвердить")
        awaitSync { s -> rows(s.getJSONArray("module_stages")).first { it.getLong("id") == 1012L }.getString("status") == "confirmed" }
        menu("Этапы стройки")
        tapCard("Каркасный дом «Берёзовый»\nСтены и перекрытия")
        // A rejection with no reason is refused with a toast; the second attempt, after the
        // comment is filled, goes through.
        click("Вернуть на доработку")
        awaitToast("Укажите причину")
        fill("Комментарий", "Нет фото узлов перекрытия")
        click("Вернуть на доработку")
        // The server's stage must hold both the rejected status and the exact reason.
        awaitSync { s -> rows(s.getJSONArray("construction_stages")).first { it.getLong("id") == 1022L }
            .let { it.getString("status") == "rejected" && it.getString("rejection_comment") == "Нет фото узлов перекрытия" } }
    }

    /** A manager creates a project with three picked photos. */
    @Test fun newProjectWithPhotos() {
        signIn("manager", "manager123")
        menu("Новый объект")
        // With every field empty, the first complaint is the three-photo minimum.
        click("Создать объект")
        awaitToast("Добавьте минимум 3 фотографии")
        fill("Название", "Дом на опушке"); fill("Адрес", "Самара, ул. Лесная, 3"); fill("Количество модулей", "2")
        after<Spinner>("Заказчик").choose("Ольга Заказчикова")
        after<Spinner>("Мастер").choose("Михаил Мастеров")
        click("Добавить фотографии")
        // Three single-colour 40×30 PNGs, one per colour, are written to the cache and handed to
        // the picker.
        pickFiles(*listOf(Color.RED, Color.GREEN, Color.BLUE).map { colour ->
            val file = File(activity.cacheDir, "photo-$colour.png")
            file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(file)
        }.toTypedArray())
        // The counter shows three photos out of a limit of 20.
        await("photos") { shows("Фотографии · 3/20") }
        click("Создать объект")
        awaitSync { s -> rows(s.getJSONArray("projects")).any { it.getString("name") == "Дом на опушке" } }
        val project = rows(JSONObject(StubServer.dump()).getJSONArray("projects")).first { it.getString("name") == "Дом на опушке" }
        // The server must link the picked client (11) and master (7), the signed-in manager (3) as
        // responsible, and all three photos.
        assertEquals(listOf(11, 7, 3, 3), listOf(project.getInt("client_id"), project.getInt("master_id"), project.getInt("responsible_manager_id"), project.getJSONArray("photos").length()))
        // Creating a project returns to the home screen.
        assertEquals("home", activity.currentScreen)
    }

    /** The calendar's day rules: strict dates, overdue days against the actual end or today, today in the project zone. */
    @Test fun calendarDates() {
        // Overdue days run from the planned end to the actual end: 28 to 31 March gives 3.
        assertEquals(3L, CalendarDates.overdueDays("2025-03-28", "2025-03-31"))
        // Finishing eight days early gives 0, not −8.
        assertEquals(0L, CalendarDates.overdueDays("2025-03-28", "2025-03-20"))
        // With no actual end, the count runs to the given today: 1 to 11 March gives 10.
        assertEquals(10L, CalendarDates.overdueDays("2025-03-01", null, "2025-03-11"))
        // An impossible planned date gives 0 rather than a rolled-over date.
        assertEquals(0L, CalendarDates.overdueDays("2025-02-30", null, "2025-03-11"))
        // Day numbers stay consecutive across a leap day.
        assertEquals(1L, CalendarDates.day("2024-03-01")!! - CalendarDates.day("2024-02-29")!!)
        // A moment late on 1 January UTC already counts as 2 January in the project zone.
        assertEquals("2025-01-02", CalendarDates.today(Date(1_735_765_200_000L))) // 2025-01-01 21:00 UTC
    }

    /** CSV cells are quoted, and text a spreadsheet would run as a formula is defused. */
    @Test fun csvQuotesAndDefusesFormulas() {
        // Every cell is quoted, including an empty one, and inner quotes are doubled. A leading =
        // or - gets an apostrophe. The text opens with a byte order mark and each line ends in
        // CRLF.
        assertEquals("\uFEFF\"Имя\";\"Сумма\"\r\n\"'=1+2\";\"5 \"\"А\"\"\"\r\n\"'-3\";\"\"\r\n",
            LocalCsv.encode(listOf("Имя", "Сумма"), listOf(listOf("=1+2", "5 \"А\""), listOf("-3", ""))))
    }
}
