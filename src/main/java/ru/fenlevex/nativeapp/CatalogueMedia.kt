/*
 * Stores catalogue images named by their SHA-256 hex digest and encrypted through the vault. put()
 * checks the digest, seals the bytes, writes and syncs a .tmp file, then renames it into place.
 * read() unseals the stored bytes. has() re-reads and re-hashes them, while isPresent() only
 * checks that the file exists.
 */
package ru.fenlevex.nativeapp

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

class CatalogueMedia(
    context: Context,
    private val vault: Vault,
    temporary: Boolean = false,
) : QuoteImages {
    private val root = File(
        if (temporary) context.cacheDir else context.noBackupFilesDir,
        if (temporary) "temporary-catalogue" else "catalogue",
    ).apply { mkdirs() }

    private fun file(hash: String): File {
        // Only 64 lowercase hex characters pass, so a hash can never point outside root or at a
        // .tmp file; any other value throws, which has() and isPresent() turn into false.
        require(Regex("[a-f0-9]{64}").matches(hash))
        return File(root, hash)
    }

    fun has(hash: String): Boolean {
        return try {
            file(hash).isFile && digest(read(hash)) == hash
        } catch (_: Exception) {
            false
        }
    }

    internal fun isPresent(hash: String): Boolean {
        return try { file(hash).isFile } catch (_: Exception) { false }
    }

    fun put(hash: String, bytes: ByteArray) {
        check(digest(bytes) == hash) { "Контрольная сумма изображения не совпала" }
        val target = file(hash)
        val temporary = File(root, "$hash.tmp")
        // Write to a temporary file first so a partially written image never replaces the target.
        FileOutputStream(temporary).use { output ->
            output.write(vault.sealBytes(bytes))
            output.fd.sync()
        }
        check(temporary.renameTo(target)) { "Не удалось сохранить изображение" }
    }

    override fun read(hash: String): ByteArray = vault.readBytes(file(hash).readBytes())

    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
