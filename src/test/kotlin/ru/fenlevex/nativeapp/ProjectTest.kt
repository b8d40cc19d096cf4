/*
 * Drives the project screens reached from the home screen, one test per role. The master chats,
 * comments, reports and assigns; the manager edits and uploads; the client approves and opens a
 * ticket; the worker closes a day; the production director edits the stage plan. Each action is
 * usually first tried with missing input to see the refusal toast, then done properly. Its result
 * is awaited in the next sync snapshot and checked in the server dump. Helpers read JSON arrays as
 * lists, make small PNGs for the picker and choose spinner items by partial text.
 */
package ru.fenlevex.nativeapp

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File

/** Project screens reached from the home screen's projects; each change is checked in the next sync and on the server. */
class ProjectTest : AppTest() {
    private fun rows(array: JSONArray?) = (0 until array!!.length()).map(array::getJSONObject)
    /**
     * Parses the stub server's current state afresh on each call.
     */
    private fun dump() = JSONObject(StubServer.dump())
    /**
     * data defaults to the server dump, but a sync snapshot can be passed to search it instead.
     */
    private fun project(id: Long, data: JSONObject = dump()) = rows(data.getJSONArray("projects")).first { it.getLong("id") == id }
    private fun document(p: JSONObject, kind: String) = rows(p.getJSONArray("documents")).first { it.getString("kind") == kind }

    /**
     * Writes a single-colour 40×30 PNG to the cache and returns a file URI the picker accepts.
     */
    private fun png(name: String, colour: Int): Uri = File(activity.cacheDir, name).let { file ->
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file)
    }

    private fun Spinner.choose(item: String) {
        // The item only has to contain the text, so a label with extra words still matches; the
        // first such item wins.
        setSelection((0 until adapter.count).first { adapter.getItem(it).toString().contains(item) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The master chats, comments a stage, sends a photo report with two photos and assigns a worker. */
    @Test fun masterWorksOnAProject() {
        signIn("master", "master123")
        tapCard("Дом у озера")
        click("Чат объекта")
        // Sending an empty message is refused.
        click("Отправить")
        awaitToast("Введите сообщение")
        for (text in listOf("Привезли утеплитель", "Завтра монтаж кровли")) {
            fill("Сообщение", text); click("Отправить")
            // Each message is awaited before the next is sent, so they reach the server in order.
            awaitSync { s -> rows(project(101, s).getJSONArray("chat")).any { it.getString("message") == text } }
        }
        assertTrue(shows("Привезли утеплитель") && shows("Завтра монтаж кровли"))
        // Two chat messages were there before, and exactly two new ones follow them, both from the
        // master, id 7.
        assertEquals(listOf(7L, 7L), rows(project(101).getJSONArray("chat")).drop(2).map { it.getLong("author_id") })

        click("Назад"); click("Кровля · На проверке")
        fill("Комментарий", "Проверьте примыкания"); click("Добавить комментарий")
        // Stage index 1 is the roof stage in review that was opened.
        awaitSync { s -> rows(rows(project(101, s).getJSONArray("stages"))[1].getJSONArray("comments")).any { it.getString("comment") == "Проверьте примыкания" } }
        assertEquals("Проверьте примыкания", rows(rows(project(101).getJSONArray("stages"))[1].getJSONArray("comments")).last().getString("comment"))

        click("Назад"); click("Фотоотчёты"); click("Новый отчёт")
        click("Отправить отчёт")
        awaitToast("Добавьте хотя бы одну фотографию")
        // The button shows the photo count against a maximum of 6.
        click("Добавить фото · 0/6")
        pickFiles(png("red.png", Color.RED), png("blue.png", Color.BLUE))
        await("two photos") { shows("Убрать фото 2") }
        fill("Комментарий", "Утеплили кровлю"); click("Отправить отчёт")
        awaitSync { s -> rows(s.getJSONArray("reports")).count { it.getString("comment") == "Утеплили кровлю" } == 2 }
        val report = rows(dump().getJSONArray("reports")).last()
        // The last report belongs to project 101, author 7 and stage 1011, and holds both photos.
        assertEquals(listOf(101, 7, 1011, 2), listOf(report.getInt("project_id"), report.getInt("author_id"), report.getInt("stage_id"), report.getJSONArray("photos").length()))
        await("report shown") { activity.currentScreen == "reports:101" && shows("Утеплили кровлю") }

        click("Назад"); click("Работники объекта")
        click("Назначить")
        // Waits until every worker listed for project 101 is marked assigned.
        awaitSync { s -> rows(s.getJSONArray("team")).first { it.getLong("project_id") == 101L }.getJSONArray("workers").let { w -> rows(w).all { it.getBoolean("assigned") } } }
        // Worker 15 is recorded as assigned by the master, id 7.
        assertTrue(rows(project(101).getJSONArray("workers")).any { it.getLong("id") == 15L && it.getLong("by") == 7L })
    }

    /** The project's name and address, and a document upload with its PDF preview, by the project's manager. */
    @Test fun managerEditsAProjectAndUploadsADocument() {
        signIn("manager", "manager123")
        tapCard("Дом у озера")
        click("Название и адрес")
        // An empty name is refused with a toast.
        fill("Название", ""); click("Сохранить")
        awaitToast("Заполните название и адрес")
        fill("Название", "Дом у озера, очередь 2"); fill("Адрес", "с. Подгорное, ул. Озёрная, 7"); click("Сохранить")
        awaitSync { s -> project(101, s).getString("name") == "Дом у озера, очередь 2" }
        assertEquals(listOf("Дом у озера, очередь 2", "с. Подгорное, ул. Озёрная, 7"), project(101).let { listOf(it.getString("name"), it.getString("address")) })

        tapCard("Каркасный дом «Берёзовый»")
        click("Смета · загрузка")
        click("Выбрать файл")
        // A minimal two-page PDF with no page content, enough for the preview to count and show
        // pages.
        val pdf = File(activity.cacheDir, "estimate.pdf").apply {
            writeText("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >> endobj\n" +
                "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n")
        }
        pickFiles(Uri.fromFile(pdf))
        click("Просмотреть")
        // The preview counts pages from the file: page 1 of 2.
        await("first page") { shows("1 / 2") }
        click("Следующая")
        await("second page") { shows("2 / 2") }
        click("Назад"); click("Отправить на согласование")
        // The upload reaches the snapshot for project 102 as pending review.
        awaitSync { s -> document(rows(s.getJSONArray("document_uploads")).first { it.getLong("project_id") == 102L }, "estimate").getString("status") == "pending" }
        val estimate = document(project(102), "estimate")
        assertEquals(listOf("estimate.pdf", "pending"), listOf(estimate.getString("name"), estimate.getString("status")))
    }

    /** A document review and a support ticket with a photo, by the client. */
    @Test fun clientReviewsADocumentAndOpensATicket() {
        signIn("client", "client123")
        tapCard("Дом у озера")
        click("Смета · На согласовании")
        await("document page") { shows("Страница 1 из") }
        fill("Комментарий", "Всё верно"); click("Согласовать")
        awaitSync { s -> rows(s.getJSONArray("document_approvals")).first { it.getLong("project_id") == 101L && it.getString("kind") == "estimate" }.getString("status") == "approved" }
        assertEquals("approved", document(project(101), "estimate").getString("status"))

        click("Назад"); click("Назад")
        tapCard("Баня на участке · Сопровождение")
        click("Обращения"); click("Новое обращение")
        // A too-short description is refused.
        fill("Опишите ситуацию", "Коротко"); click("Отправить")
        awaitToast("Дополните описание")
        fill("Опишите ситуацию", "Потекла кровля над террасой")
        click("Добавить фото · 0/5")
        pickFiles(png("leak.png", Color.GRAY))
        await("photo") { shows("Убрать фото 1") }
        click("Отправить")
        awaitSync { s -> rows(s.getJSONArray("support")).any { it.getString("description") == "Потекла кровля над террасой" } }
        val ticket = rows(dump().getJSONArray("support")).last()
        // The ticket belongs to project 103, is in the quality category although no category was
        // chosen here, and carries one photo.
        assertEquals(listOf(103L, "quality", 1), listOf(ticket.getLong("project_id"), ticket.getString("category"), ticket.getJSONArray("photos").length()))
    }

    /** Daily work: a worker closes a day with a work and its percent. */
    @Test fun workerClosesADay() {
        signIn("worker", "worker123")
        tapCard("Дом у озера")
        click("Рабочие дни"); click("Закрыть день")
        // Closing a day with nothing chosen is refused.
        click("Закрыть день")
        awaitToast("Выберите работы и проценты")
        views().filterIsInstance<Spinner>().first().choose("Электромонтаж")
        // The second spinner picks a percent range; the server records 40 for the 30–40% choice.
        views().filterIsInstance<Spinner>()[1].choose("30–40%")
        click("Закрыть день")
        awaitSync { s -> rows(rows(s.getJSONObject("daily_work").getJSONArray("projects")).first().getJSONArray("days")).size == 3 }
        val day = rows(dump().getJSONArray("daily")).last()
        // The saved day belongs to worker 9 and project 101, with the chosen work, id 24, at 40
        // percent.
        assertEquals(listOf(9, 101, 24, 40), listOf(day.getInt("worker_id"), day.getInt("project_id"), rows(day.getJSONArray("items"))[0].getInt("work_id"), rows(day.getJSONArray("items"))[0].getInt("percent")))
    }

    /** The stage plan: the production director renames a stage and saves the plan. */
    @Test fun directorSavesAStagePlan() {
        signIn("dirprod", "dirprod123")
        tapCard("Дом у озера")
        click("План этапов")
        // The stage name field is found by its current text among the visible edit fields.
        views().filterIsInstance<EditText>().first { it.isShown && it.text.toString() == "Отделка" }.setText("Чистовая отделка")
        click("Сохранить план")
        awaitSync { s -> rows(rows(s.getJSONArray("stage_plans")).first { it.getLong("project_id") == 101L }.getJSONArray("stages")).any { it.getString("name") == "Чистовая отделка" } }
        // The renamed stage keeps its id, 1013, so saving the plan renames it in place rather than
        // adding a stage.
        assertEquals("Чистовая отделка", rows(project(101).getJSONArray("stages")).first { it.getLong("id") == 1013L }.getString("name"))
    }
}
