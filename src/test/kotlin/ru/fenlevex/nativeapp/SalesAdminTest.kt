package ru.fenlevex.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** Sales and admin screens of the menu; each change is checked in the next sync. */
class SalesAdminTest : AppTest() {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rows(parent: JSONObject, name: String) = parent.getJSONArray(name).let { a -> (0 until a.length()).map(a::getJSONObject) }

    private fun part(name: String) = activity.snapshot!!.getJSONObject(name)

    private fun record(collection: String, id: Long) = rows(JSONObject(StubServer.dump()), collection).first { it.getLong("id") == id }

    private fun dialogViews() = views(ShadowDialog.getLatestDialog().window!!.decorView).filter { it.isShown }

    /** Presses the button [text] of the latest dialog, or picks its list item [text]. */
    private fun inDialog(text: String) {
        val list = dialogViews().filterIsInstance<ListView>().firstOrNull()
        val index = list?.let { (0 until it.adapter.count).firstOrNull { i -> it.adapter.getItem(i).toString() == text } }
        if (list != null && index != null) list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        else assertTrue(dialogViews().first { it is TextView && it.text.toString() == text }.performClick())
        idle()
    }

    /** The first (topmost) of several buttons [text]. */
    private fun clickFirst(text: String) {
        await("\"$text\"") { shows(text) }
        assertTrue(views().first { it.isShown && it is TextView && it !is EditText && it.text.toString() == text }.performClick())
        idle()
    }

    /** Selects [option] in the spinner that offers it. */
    private fun choose(option: String) {
        val spinner = views().filterIsInstance<Spinner>().first { s -> s.isShown && (0 until s.adapter.count).any { s.adapter.getItem(it) == option } }
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == option })
        idle()
    }

    /** Answers the CreateDocument request with a file and returns what was saved into it. */
    private fun savedCsv(name: String): String {
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(name, request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = File(activity.cacheDir, name)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        awaitToast("Файл сохранён")
        return file.readText()
    }

    /** The sales head assigns the newest request to a manager, then declines it. */
    @Test fun assignsAndDeclinesASalesRequest() {
        signIn("rop", "rop12345")
        menu("Заявки")
        fun request() = rows(part("sales_requests"), "items").first { it.getLong("id") == 6001L }
        clickFirst("Назначить менеджера")
        inDialog("Максим Сидоров"); inDialog("Назначить")
        await("assignment synced") { request().optString("assigned_name") == "Максим Сидоров" && activity.store.pending(activity.owner).isEmpty() }
        assertTrue(shows("Менеджер: Максим Сидоров"))
        clickFirst("Отклонить заявку")
        inDialog("Подтвердить")
        await("decline synced") { request().optString("status") == "declined" }
        record("sales_requests", 6001).let { assertEquals(14L, it.getLong("assigned_to")); assertEquals("declined", it.getString("status")) }
    }

    /** The sales head changes a region's area plan and saves the regional section as CSV. */
    @Test fun savesASourcesPlanAndItsCsv() {
        signIn("rop", "rop12345")
        menu("Источники и план")
        // The current year has no data yet, so the latest year with data opens; a change of year drops the month filter.
        assertEquals("2025", views().filterIsInstance<Spinner>().first { it.isShown }.selectedItem)
        choose("2025-05"); choose("2024")
        assertTrue(shows("23.12–29.12"))
        choose("2025")
        choose("Продажи по регионам")
        clickFirst("Изменить")
        dialogViews().filterIsInstance<EditText>().first().setText("420")
        inDialog("Сохранить")
        fun samara() = rows(part("crm_sources").getJSONObject("years").getJSONObject("2025"), "regional_rows").first { it.getString("region_key") == "samara" }
        await("plan synced") { samara().optDouble("plan_area") == 420.0 }
        click("Сохранить CSV")
        val csv = savedCsv("sales-2025-regional_rows.csv")
        assertTrue(csv, csv.startsWith("\uFEFF\"Месяц\";") && csv.lines().any { it.startsWith("\"Май 2025\";\"Самарская область\";") && it.contains(";\"420\";") })
    }

    /** The administrator renames a user and creates one; both are in the next snapshot's directory. */
    @Test fun editsAndCreatesAUser() {
        signIn("admin", "admin123")
        menu("Пользователи")
        click("Марк Летов")
        // Opening the editor changes nothing by itself.
        click("Назад"); click("Марк Летов")
        assertFalse(shows("Отменить правки"))
        views().first { it.isShown && it is EditText }.let { (it as EditText).setText("Марк Летов-Новый") }
        click("Сохранить")
        click("Новый пользователь")
        views().first { it.isShown && it is EditText }.let { (it as EditText).setText("Пётр Новиков") }
        click("Создать пользователя")
        fun names() = rows(part("user_directory"), "users").map { it.getString("full_name") }
        await("directory synced", 120) { "Марк Летов-Новый" in names() && "Пётр Новиков" in names() }
        await("created shown") { shows("Пётр Новиков · Создан") }
        assertEquals("Марк Летов-Новый", record("users", 4).getString("full_name"))
        val created = rows(JSONObject(StubServer.dump()), "users").first { it.getString("full_name") == "Пётр Новиков" }
        assertEquals("client", created.getString("role"))
        assertTrue(created.getString("username").startsWith("user."))
    }

    /** The master approves a worker's item with another percent; it leaves the review list. */
    @Test fun reviewsDailyWork() {
        signIn("master", "master123")
        menu("Проверка работ")
        val item = rows(part("work_review"), "items").first { it.getLong("id") == 4021L }
        click("${item.getString("worker_name")} · ${item.getString("report_date")}\n${item.getString("project_name")} · ${item.getString("work_name")}")
        choose("80–90%")
        click("Подтвердить")
        await("review synced") { rows(part("work_review"), "items").none { it.getLong("id") == 4021L } }
        val reviewed = rows(record("daily", 4002), "items").first { it.getLong("id") == 4021L }
        assertEquals("approved", reviewed.getString("status"))
        assertEquals(90, reviewed.getInt("percent"))
    }

    /** The labour report by weeks, filtered to one worker, saved as CSV; the filters are kept. */
    @Test fun filtersTheLabourReportAndSavesItsCsv() {
        signIn("dirprod", "dirprod123")
        menu("Трудозатраты")
        click("По неделям")
        choose("Виктор Сборщиков")
        val day = rows(part("labour"), "workers").first { it.getLong("person_id") == 9L }.getString("report_date")
        val monday = LocalDate.parse(day).with(DayOfWeek.MONDAY)
        val week = "$monday — ${monday.plusDays(6)}"
        assertTrue(shows(week))
        click("Сохранить CSV")
        val lines = savedCsv("labour-workers.csv").split("\r\n")
        assertEquals(3, lines.size)
        assertTrue(lines[0], lines[0].startsWith("\uFEFF\"Период\";\"Дата\";\"Проект\";\"Работник\""))
        assertTrue(lines[1], lines[1].startsWith("\"$week\";\"$day\";") && lines[1].contains("\"Виктор Сборщиков\""))
        val filters = JSONObject(activity.store.get("labour-filters:${activity.owner}")!!)
        assertTrue(filters.getBoolean("weekly"))
        assertEquals(9L, filters.getLong("person_id"))
    }
}
