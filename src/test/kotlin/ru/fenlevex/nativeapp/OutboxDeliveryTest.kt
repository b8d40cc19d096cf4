/*
 * Exercises the local command outbox and its surroundings: a conflicting change recovered as a
 * draft, paged notifications, DeliveryJob sending while the app is locked, and data sealed at
 * rest. Commands are queued straight into activity.store under the signed-in owner. Results are
 * checked both in the store's command state and in the stub server's dump. The app is locked by
 * idling the main looper past IdleTimeout.LIMIT, and unlock() must follow before screens are used
 * again.
 */
package ru.fenlevex.nativeapp

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.time.Duration
import java.util.Random
import java.util.UUID

/** The outbox, notifications, background delivery and the local data rules of the vault. */
class OutboxDeliveryTest : AppTest() {
    private fun rows(array: JSONArray?) = (0 until array!!.length()).map(array::getJSONObject)
    /**
     * Reads a fresh server dump on each call, so it reflects the latest server state.
     */
    private fun project(id: Long) = rows(JSONObject(StubServer.dump()).getJSONArray("projects")).first { it.getLong("id") == id }
    /**
     * Counts chat messages with the exact text, so a repeated send would show as 2.
     */
    private fun chat(text: String) = rows(project(101).getJSONArray("chat")).count { it.getString("message") == text }
    /**
     * Queues a chat command for project 101 without the UI, and returns its id so its state can be
     * followed.
     */
    private fun queueChat(text: String, id: String = UUID.randomUUID().toString()) = id.also { activity.store.enqueue(activity.owner, chatCommand(id, 101, text)) }
    /**
     * Advancing the clock by the idle limit must lock the vault.
     */
    private fun lockByIdle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IdleTimeout.LIMIT)); assertFalse(activity.vault.unlocked) }

    /** A card edit made stale on the server comes back as a conflict, shows in the outbox and is recovered as a draft. */
    @Test fun rejectedChangeIsRecoveredFromTheOutbox() {
        signIn("manager", "manager123")
        tapCard("Дом у озера")
        click("Карточка проекта")
        fill("Количество модулей", "4")
        // Marks the project as changed on the server, so the pending edit is stale and comes back
        // as a conflict.
        StubServer.touch("projects", 101)
        click("Сохранить")
        // Waits for exactly one issue and a finished sync before opening the outbox.
        await("conflict") { activity.store.issues(activity.owner) == 1 && activity.syncStatus.startsWith("Обновлено") }
        // The server keeps its old value of 3 modules.
        assertEquals(3, project(101).getInt("production_modules"))
        click("Назад"); click("Назад")
        click("Не отправлено: 1")
        await("outbox") { shows("Карточка проекта") && shows("Данные изменились на сервере") }
        // Restoring reopens project 101's card with the queued value filled in.
        click("Восстановить черновик")
        await("recovered card") { activity.currentScreen == "manage:101" && shows("Черновик восстановлен из очереди") }
        assertEquals("4", field("Количество модулей").text.toString())
        click("Сохранить")
        awaitSync { s -> rows(s.getJSONObject("project_management").getJSONArray("projects")).first { it.getJSONObject("fields").getLong("id") == 101L }.getJSONObject("fields").getString("production_modules") == "4" }
        assertEquals("4", project(101).get("production_modules").toString())
        // Once the edit is resent and applied, no issue or unresolved command is left.
        assertEquals(0, activity.store.issues(activity.owner))
        assertTrue(activity.store.unresolved(activity.owner).isEmpty())
    }

    /** The client's notifications come twenty a page, newest first. */
    @Test fun notificationsArePaged() {
        signIn("master", "master123")
        // Twenty-one messages are one more than a page of twenty, so the oldest spills onto page
        // two.
        repeat(21) { queueChat("Сообщение ${it + 1}") }
        activity.sync()
        awaitSync { chat("Сообщение 21") == 1 }
        menu("Выйти")
        await("sign-in") { activity.currentScreen == "sign-in" }
        fill("Логин", "client"); fill("Пароль", "client123"); click("Войти")
        await("code screen") { activity.currentScreen == "otp" }
        // The client's sign-in asks for a code, which is read from the stub server.
        fill("Код", StubServer.lastCode("client")!!); click("Подтвердить")
        click("Не сейчас")
        await("client's home") { activity.currentScreen == "home" && activity.owner == 11L && activity.syncStatus.startsWith("Обновлено") }
        menu("Уведомления")
        await("first page") { activity.currentScreen == "notifications:0" && shows("Дом у озера: Сообщение 21") }
        // The first page holds only the newest twenty, and offers no link to newer items.
        assertFalse(shows("Этап принят") || shows("Новые"))
        click("Ранее")
        await("second page") { activity.currentScreen == "notifications:1" && shows("Этап принят") }
        // Page two starts with the first message and continues with older events, newest first.
        assertEquals(listOf("Дом у озера: Сообщение 1", "Дом у озера: Смета.pdf", "Дом у озера: этап «Каркас модулей» принят"), texts().filter { it.startsWith("Дом у озера:") })
        assertFalse(shows("Ранее"))
        click("Новые")
        await("first page again") { activity.currentScreen == "notifications:0" }
    }

    /** A queued command is delivered by DeliveryJob while the app is locked; the next sync brings its result to the outbox. */
    @Test fun deliveryJobSendsWhileLocked() {
        signIn("master", "master123")
        // Sign-in schedules the delivery job and stores a delivery credential for user 7; the job
        // needs both to send while locked.
        assertNotNull(activity.getSystemService(JobScheduler::class.java).getPendingJob(24_302))
        assertNotNull(activity.store.delivery.credential(7))
        val id = queueChat("Отправлено из фона")
        lockByIdle()
        val job = Robolectric.buildService(DeliveryJob::class.java).create().get()
        // onStartJob returning true means the work goes on in the background until the job reports
        // it is finished.
        assertTrue(job.onStartJob(JobParameters(null, null, 24_302, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)))
        await("delivery") { shadowOf(job).isJobFinished }
        // No reschedule is asked for, because the send succeeded.
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertEquals(1, chat("Отправлено из фона"))
        // The server already has the message, but the store keeps the command pending until a sync
        // brings back its result.
        assertEquals("pending", activity.store.commandState(id))
        unlock()
        // The result comes from the delivery record, not from a second send: the server is down.
        StubServer.down(true)
        menu("Синхронизировать")
        // The sync stops with the server down, yet the command becomes applied from the delivery
        // record.
        await("result in the outbox") { activity.store.commandState(id) == "applied" && activity.syncStatus.startsWith("Обновление прервано") }
        StubServer.down(false)
        // Still one message, so the job's send was not repeated.
        assertEquals(1, chat("Отправлено из фона"))
        assertTrue(activity.store.unresolved(7).isEmpty())
    }

    /** Values and media are sealed on disk, a locked vault reads nothing, photos past 12 MB are refused. */
    @Test fun localDataIsSealed() {
        signIn("manager", "manager123")
        val name = "Дом у озера".toByteArray()
        // While unlocked, the store returns the snapshot in clear.
        assertTrue(activity.store.get("snapshot:3")!!.contains("Дом у озера"))
        // Byte-by-byte search for part anywhere inside the array.
        fun ByteArray.has(part: ByteArray) = (0..size - part.size).any { at -> part.indices.all { this[at + it] == part[it] } }
        // No file beside the database may hold the project name in clear.
        for (file in activity.getDatabasePath("native.db").parentFile!!.listFiles()!!) assertFalse(file.name, file.readBytes().has(name))
        // Files ending in .tmp are left out of the check.
        val media = File(activity.noBackupFilesDir, "catalogue").listFiles()!!.filter { !it.name.endsWith(".tmp") }
        assertTrue(media.size > 3)
        for (file in media) {
            val clear = activity.catalogueMedia.read(file.name)
            // Each media file is named by the hash of its clear bytes, and its first 16 clear
            // bytes must not appear on disk.
            assertEquals(file.name, ReportPhoto.hash(clear))
            assertFalse(file.name, file.readBytes().has(clear.copyOf(16)))
        }
        lockByIdle()
        // Reading media while locked throws with the lock message instead of returning data.
        assertEquals("Приложение заблокировано", assertThrows(IllegalStateException::class.java) { activity.catalogueMedia.read(media[0].name) }.message)
        unlock()

        menu("Новый объект")
        click("Добавить фотографии")
        val random = Random(6)
        // Seven seeded random 2,000,000-byte files: six make 12,000,000 bytes and are kept, while
        // the seventh would pass the limit.
        pickFiles(*Array(7) { index -> Uri.fromFile(File(activity.cacheDir, "big-$index.jpg").apply { writeBytes(ByteArray(2_000_000).also(random::nextBytes)) }) })
        awaitToast("Фотографии превышают 12 МБ")
        await("six photos kept") { shows("Фотографии · 6/20") }
    }
}
