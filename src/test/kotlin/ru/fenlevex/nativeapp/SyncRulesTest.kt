package ru.fenlevex.nativeapp

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.server.StubServer

/** NativeApi's sync against the portal: what each answer does to the outbox, cached snapshots and their tags, size and session. */
class SyncRulesTest : AppTest() {
    @Test fun eachAnswerSettlesItsCommand() {
        signIn("master", "master123")
        val store = activity.store
        val ids = listOf("sent", "empty", "foreign", "gone")
        listOf(chatCommand("sent", 101, "Готово"), chatCommand("empty", 101, " "), chatCommand("foreign", 102, "Чужой объект"), chatCommand("gone", 999, "Нет объекта")).forEach { store.enqueue(7, it) }
        // A sync that cannot reach the server leaves every command pending.
        StubServer.down(true)
        assertThrows(IOException::class.java) { activity.api.sync(7) }
        assertEquals(ids, store.pending(7).map { it.getString("id") })
        StubServer.down(false)
        activity.api.sync(7)
        assertEquals(listOf("applied", "denied", "denied", "denied"), ids.map(store::commandState))
        assertEquals(3, store.issues(7))
    }

    @Test fun cachedSnapshotsTagsSizeAndSession() {
        signIn("master", "master123")
        val api = activity.api
        val store = activity.store
        val etag = store.get("etag:snapshot:7")!!
        // An unchanged snapshot comes back as 304 and is served from the cache, but only to its owner.
        assertEquals(7L, api.sync(7).getLong("user_id"))
        store.put("snapshot:7", JSONObject(store.get("snapshot:7")!!).put("user_id", 8).toString())
        assertEquals("Нет сохранённого ответа для этого пользователя", assertThrows(IllegalStateException::class.java) { api.sync(7) }.message)
        // A tag that is not a quoted digest is not sent, so the full snapshot comes again.
        store.put("etag:snapshot:7", "W/\"weak\"")
        assertEquals(7L, api.sync(7).getLong("user_id"))
        assertEquals(etag, store.get("etag:snapshot:7"))
        assertThrows(IllegalArgumentException::class.java) { api.request("//portal.example/auth/native/session") }

        assertEquals(200, api.request("/auth/native/commands", chatCommand("long", 101, "ж".repeat(13_200_000)).toString(), true).first)
        assertEquals("Ответ сервера слишком большой", assertThrows(IllegalStateException::class.java) { api.sync(7) }.message)
        api.logout()
        assertEquals(401, assertThrows(ApiFailure::class.java) { api.sync(7) }.status)
    }
}
