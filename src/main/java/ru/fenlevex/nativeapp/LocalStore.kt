/*
 * Keeps app data in a SQLite database. Every stored value is sealed by the vault on write and
 * opened on read. The records table holds key/value entries, including cached JSON with its etag.
 * The outbox table queues commands per owner, and each command moves from pending to applied,
 * conflict, denied or dismissed. The pending, unresolved and issues queries read this queue back
 * by state.
 */
package ru.fenlevex.nativeapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * When temporary is true the helper gets a null name, so SQLite keeps the database in memory and
 * drops it on close.
 */
class LocalStore(
    private val context: Context,
    private val vault: Vault,
    val temporary: Boolean = false,
) : SQLiteOpenHelper(context, if (temporary) null else "native.db", null, 1) {
    val delivery = DeliveryStore(context)
    private val media = CatalogueMedia(context, vault)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE records (id TEXT PRIMARY KEY, value BLOB NOT NULL)")
        db.execSQL("CREATE TABLE outbox (id TEXT PRIMARY KEY, owner INTEGER NOT NULL, state TEXT NOT NULL, value BLOB NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 1 exists, so any version change stops with this error instead of migrating.
        check(false) { "Migration required" }
    }

    /**
     * Returns null when no row has this id; otherwise the blob is opened by the vault.
     */
    fun get(id: String): String? = SqliteBlobs.read(readableDatabase, "records", id)?.let(vault::read)

    fun put(id: String, value: String) {
        val writable = writableDatabase
        val values = ContentValues().apply {
            put("id", id); put("value", vault.seal(value))
        }
        // CONFLICT_REPLACE makes a second put with the same id overwrite the first; -1 means the
        // insert failed.
        check(writable.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "Не удалось сохранить данные" }
    }

    fun putCachedJson(id: String, value: String, etag: String) {
        val db = writableDatabase
        // put reuses the same writable connection, so the value and its etag commit together or
        // not at all.
        db.beginTransaction()
        try {
            put(id, value)
            put("etag:$id", etag)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun enqueue(owner: Long, command: JSONObject) {
        // A stored session-principal such as 42 wins over the owner, and the owner is used when
        // that entry is missing or not a number.
        val principal = get("session-principal")?.toLongOrNull() ?: owner
        command.put("principal_id", principal)
        check(!temporary) { "Сначала сохраните вход на этом телефоне" }
        delivery.prepare(owner, command, media)
        val db = writableDatabase
        val values = ContentValues().apply {
            put("id", command.getString("id")); put("owner", owner); put("state", "pending")
            put("value", vault.seal(command.toString()))
        }
        // insertOrThrow throws when a command id is already queued.
        db.insertOrThrow("outbox", null, values)
    }

    fun enqueueDraft(owner: Long, command: JSONObject, draftKey: String) {
        val db = writableDatabase
        // Queuing the command and overwriting the draft share one transaction, so a failure in
        // enqueue leaves the draft in place.
        db.beginTransaction()
        try {
            enqueue(owner, command)
            put(draftKey, "")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun scheduleDelivery() {
        // A temporary store never schedules delivery.
        if (!temporary) DeliveryJob.schedule(context)
    }

    /**
     * Ordering by rowid returns pending commands in the order they were queued.
     */
    fun pending(owner: Long): List<JSONObject> = readableDatabase.rawQuery(
        "SELECT value FROM outbox WHERE owner=? AND state='pending' ORDER BY rowid",
        arrayOf(owner.toString())
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(JSONObject(vault.read(cursor.getBlob(0)))) } }

    fun commandState(id: String): String? = readableDatabase.rawQuery(
        "SELECT state FROM outbox WHERE id=?", arrayOf(id)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    fun mark(id: String, state: String) {
        // Any other state, including pending, fails here.
        require(state in setOf("applied", "conflict", "denied", "dismissed"))
        val command = if (state == "applied") readableDatabase.rawQuery(
            "SELECT value FROM outbox WHERE id=?", arrayOf(id)
        ).use { cursor -> if (cursor.moveToFirst()) JSONObject(vault.read(cursor.getBlob(0))) else null } else null
        // Only applied commands are read back and resealed; other states change just the state
        // column, and an unknown id updates no rows.
        if (command != null) {
            // Applied commands no longer need the password, so it is not kept in the stored copy
            if (command.optString("type") == "user.create") {
                command.getJSONObject("payload").remove("new_password")
            }
            if (command.optString("type") == "user.edit") {
                command.getJSONObject("payload").getJSONObject("fields").remove("new_password")
            }
            writableDatabase.execSQL(
                "UPDATE outbox SET state=?,value=? WHERE id=?",
                arrayOf(state, vault.seal(command.toString()), id)
            )
        } else writableDatabase.execSQL("UPDATE outbox SET state=? WHERE id=?", arrayOf(state, id))
    }

    fun unresolved(owner: Long): List<JSONObject> = readableDatabase.rawQuery(
        "SELECT value,state FROM outbox WHERE owner=? AND state IN ('pending','conflict','denied') ORDER BY rowid",
        arrayOf(owner.toString())
    ).use { cursor ->
        buildList {
            // Each command carries its outbox state as local_state.
            while (cursor.moveToNext()) add(JSONObject(vault.read(cursor.getBlob(0))).put("local_state", cursor.getString(1)))
        }
    }

    /**
     * COUNT(*) always yields exactly one row, which is zero when nothing matches.
     */
    fun issues(owner: Long): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM outbox WHERE owner=? AND state IN ('conflict','denied')",
        arrayOf(owner.toString())
    ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
}
