/*
 * Tests LocalStore and SqliteBlobs directly on the Robolectric application context, without an
 * activity. The vault is built already unlocked, so store calls go through. command() builds
 * outbox entries with a chat payload unless a type and payload are given. One test walks the
 * outbox through enqueueing, duplicate ids, drafts and state marks for two owners. The other
 * round-trips values of several sizes and probes the blob reader's table and size limits.
 */
package ru.fenlevex.nativeapp

import android.database.sqlite.SQLiteConstraintException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** LocalStore's outbox states and SqliteBlobs' chunked reads, on the app's own database file. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Setting unlocked directly skips the device confirmation that the activity would otherwise
     * require.
     */
    private val vault = Vault(context).apply { unlocked = true }
    private val store = LocalStore(context, vault)
    private fun command(id: String, type: String = "chat.send", payload: JSONObject = JSONObject().put("project_id", 101)) =
        JSONObject().put("id", id).put("type", type).put("payload", payload)

    @Test fun outboxStatesMoveOneWayPerOwner() {
        // This value is copied into each command queued afterwards as principal_id, which the
        // check below reads back as 3.
        store.put("session-principal", "3")
        store.enqueue(7, command("a"))
        store.enqueue(7, command("b", "user.create", JSONObject().put("username", "ivan").put("new_password", "secret123")))
        store.enqueue(8, command("c"))
        assertEquals(listOf("a", "b"), store.pending(7).map { it.getString("id") })
        assertEquals(3L, store.pending(7)[0].getLong("principal_id"))
        assertThrows(SQLiteConstraintException::class.java) { store.enqueue(7, command("a")) }
        // A draft is cleared only with a queued command.
        store.put("draft", "текст")
        // Id "c" is already queued for owner 8, so ids clash across owners too. The failed call
        // also leaves the draft in place, which means clearing and queueing succeed or fail
        // together.
        assertThrows(SQLiteConstraintException::class.java) { store.enqueueDraft(7, command("c"), "draft") }
        assertEquals("текст", store.get("draft"))
        store.enqueueDraft(7, command("d"), "draft")
        assertEquals("", store.get("draft"))

        store.mark("b", "applied")
        // Once applied, the stored command keeps the username but not new_password.
        val applied = vault.read(SqliteBlobs.read(store.readableDatabase, "outbox", "b")!!)
        assertTrue(applied.contains("ivan"))
        assertFalse(applied.contains("secret123"))
        store.mark("a", "conflict")
        assertThrows(IllegalArgumentException::class.java) { store.mark("a", "pending") }
        assertEquals(listOf("a" to "conflict", "d" to "pending"), store.unresolved(7).map { it.getString("id") to it.getString("local_state") })
        // Owner 7 counts 1: "a" is in conflict, while applied "b" and pending "d" are not counted.
        // Owner 8 counts 0, since its only command "c" is still pending.
        assertEquals(listOf(1, 0), listOf(store.issues(7), store.issues(8)))
        assertEquals("Сначала сохраните вход на этом телефоне",
            assertThrows(IllegalStateException::class.java) { LocalStore(context, vault, temporary = true).enqueue(7, command("e")) }.message)
    }

    @Test fun blobsAreReadInChunksUpToTheLimit() {
        // Sealed, 600 000 letters are three chunks of 256 KiB and a rest; two full chunks come out exact.
        for (text in listOf("ж".repeat(600_000), "z".repeat(2 * 256 * 1024 - 28), "")) {
            store.put("value", text)
            assertEquals(text, store.get("value"))
        }
        val db = store.writableDatabase
        assertNull(SqliteBlobs.read(db, "records", "missing"))
        // sqlite_master is a real table but not one the blob reader accepts, so it is refused by
        // name.
        assertEquals("Unknown blob table", assertThrows(IllegalStateException::class.java) { SqliteBlobs.read(db, "sqlite_master", "value") }.message)
        // zeroblob writes 32 MiB plus one byte straight into records, one byte past the limit the
        // reader enforces, without going through put.
        db.execSQL("INSERT INTO records VALUES(?, zeroblob(?))", arrayOf("huge", 32 * 1024 * 1024 + 1))
        assertEquals("Local record exceeds size limit", assertThrows(IllegalStateException::class.java) { store.get("huge") }.message)
    }
}
