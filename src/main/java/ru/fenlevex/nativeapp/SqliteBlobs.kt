package ru.fenlevex.nativeapp

import android.database.sqlite.SQLiteDatabase

/**
 * Reads a BLOB in 256 KiB pieces so that no single row read has to hold the whole value.
 */
object SqliteBlobs {
    /**
     * 33,554,432 bytes. Larger values are refused.
     */
    private const val MAX_BYTES = 32 * 1024 * 1024
    private const val CHUNK = 256 * 1024

    fun read(db: SQLiteDatabase, table: String, key: String): ByteArray? {
        // The table name goes straight into the SQL, so only these four names are accepted; any
        // other throws.
        val keyColumn = when (table) {
            "records" -> "id"
            "packets" -> "id"
            "outbox" -> "id"
            "credentials" -> "owner"
            else -> error("Unknown blob table")
        }
        // Joins the caller's transaction or opens its own, so the length and all chunks come from
        // one view of the row.
        val ownTransaction = !db.inTransaction()
        if (ownTransaction) db.beginTransactionNonExclusive()
        return try {
            val metadata = db.rawQuery(
                "SELECT length(value),substr(value,1,?) FROM $table WHERE $keyColumn=?",
                arrayOf(CHUNK.toString(), key)
            )
            val bytes = metadata.use {
                // A missing row yields null and still commits.
                if (!it.moveToFirst()) return@use null
                val longSize = it.getLong(0)
                if (longSize !in 0..MAX_BYTES) {
                    error("Local record exceeds size limit")
                }
                val size = longSize.toInt()
                val result = ByteArray(size)
                val first = it.getBlob(1)
                // The first piece must be min(size, CHUNK): 100 bytes for a 100-byte value,
                // 262,144 for 1 MiB.
                if (first.size != minOf(size, CHUNK)) {
                    error("Incomplete local record")
                }
                first.copyInto(result)
                var offset = first.size
                // Read the rest in chunks to stay below the cursor window size
                while (offset < size) {
                    // substr is 1-based. For a 614,400-byte value: chunk 2 starts at 262,145 and
                    // reads 262,144 bytes; chunk 3 starts at 524,289 and reads 90,112 bytes.
                    val requested = minOf(CHUNK, size - offset)
                    val chunk = db.rawQuery(
                        "SELECT substr(value,?,?) FROM $table WHERE $keyColumn=?",
                        arrayOf((offset + 1L).toString(), requested.toString(), key)
                    )
                    chunk.use { next ->
                        if (!next.moveToFirst()) error("Local record disappeared")
                        val value = next.getBlob(0)
                        if (value.size != requested) error("Incomplete local record")
                        value.copyInto(result, offset)
                    }
                    offset += requested
                }
                result
            }
            // Commits only a transaction opened here; a caller's transaction is left for the
            // caller to end.
            if (ownTransaction) db.setTransactionSuccessful()
            bytes
        } finally {
            if (ownTransaction) db.endTransaction()
        }
    }
}
