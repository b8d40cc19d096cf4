package ru.fenlevex.nativeapp

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.io.Closeable

/**
 * What DeliveryJob needs to deliver while the app is locked: each queued command as the request
 * body, with its media inlined, and each owner's delivery token. Both are sealed with a key of
 * their own, which needs no unlock.
 */
class DeliveryStore(private val context: Context) :
    SQLiteOpenHelper(context, "delivery.db", null, 1), Closeable {
    private val vault = Vault(context, "delivery.key").apply { unlocked = true }

    class Packet(val id: String, val owner: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE packets (id TEXT PRIMARY KEY, owner INTEGER NOT NULL, state TEXT NOT NULL, value BLOB NOT NULL)")
        db.execSQL("CREATE TABLE credentials (owner INTEGER PRIMARY KEY, value BLOB NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        check(false) { "Migration required" }
    }

    /**
     * A packet already held keeps its body and state, so a delivered command is not sent again.
     */
    fun prepare(owner: Long, command: JSONObject, media: CatalogueMedia) {
        val id = command.getString("id")
        if (DatabaseUtils.queryNumEntries(readableDatabase, "packets", "id=?", arrayOf(id)) > 0) return
        // Media is inlined as sync sends it.
        val body = NativeApi.withMedia(command, media)
        val values = ContentValues().apply {
            put("id", id); put("owner", owner); put("state", "pending"); put("value", vault.seal(body.toString()))
        }
        writableDatabase.insertWithOnConflict("packets", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun pending(): List<Packet> = readableDatabase.rawQuery(
        "SELECT id,owner FROM packets WHERE state='pending' ORDER BY rowid", null
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(Packet(cursor.getString(0), cursor.getLong(1))) } }

    /**
     * A packet is prepared before its outbox row is written, so it is delivered only once that row
     * exists and is still pending: a rolled-back queue or a command already sent is skipped.
     */
    fun committed(item: Packet): Boolean {
        val file = context.getDatabasePath("native.db")
        if (!file.isFile) return false
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(
                "SELECT 1 FROM outbox WHERE id=? AND owner=? AND state='pending'",
                arrayOf(item.id, item.owner.toString())
            ).use { it.moveToFirst() }
        }
    }

    fun body(id: String): String =
        vault.read(SqliteBlobs.read(readableDatabase, "packets", id) ?: error("Пакет не найден"))

    fun mark(id: String, state: String) {
        writableDatabase.execSQL("UPDATE packets SET state=? WHERE id=?", arrayOf(state, id))
    }

    fun credential(owner: Long): JSONObject? =
        SqliteBlobs.read(readableDatabase, "credentials", owner.toString())?.let { JSONObject(vault.read(it)) }

    fun credential(owner: Long, json: JSONObject) {
        val values = ContentValues().apply { put("owner", owner); put("value", vault.seal(json.toString())) }
        writableDatabase.insertWithOnConflict("credentials", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun clearCredential(owner: Long) {
        writableDatabase.delete("credentials", "owner=?", arrayOf(owner.toString()))
    }

    /**
     * Results of background deliveries reach the outbox, then their packets are dropped.
     */
    fun importResults(owner: Long, store: LocalStore) {
        val done = readableDatabase.rawQuery(
            "SELECT id,state FROM packets WHERE owner=? AND state<>'pending'", arrayOf(owner.toString())
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) } }
        for ((id, state) in done) {
            if (store.commandState(id) == "pending") store.mark(id, state)
            writableDatabase.delete("packets", "id=?", arrayOf(id))
        }
    }
}
