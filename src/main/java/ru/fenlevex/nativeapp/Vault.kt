package ru.fenlevex.nativeapp

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM encryption at rest. The key lives in app-private no-backup storage, so a backup never
 * carries it. While locked, every seal and read is refused.
 */
class Vault(context: Context, name: String = "vault.key") {
    /** Set after LocalAuthenticator succeeds and cleared on idle timeout. */
    @Volatile var unlocked = false
    private val keyFile = File(context.noBackupFilesDir, name)
    // One lock for every instance, so two stores never create the same key file twice.
    private val key by lazy { synchronized(Vault::class.java) {
        if (!keyFile.isFile) {
            // Written aside and renamed, so a half-written key never replaces the file.
            val temporary = File(keyFile.path + ".tmp")
            temporary.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
            check(temporary.renameTo(keyFile)) { "Не удалось создать ключ хранилища" }
        }
        SecretKeySpec(keyFile.readBytes(), "AES")
    } }

    fun seal(value: String): ByteArray = sealBytes(value.toByteArray(Charsets.UTF_8))

    fun read(sealed: ByteArray): String = readBytes(sealed).toString(Charsets.UTF_8)

    /** The 12-byte nonce comes first, then the ciphertext with its 16-byte tag. */
    fun sealBytes(bytes: ByteArray): ByteArray {
        check(unlocked) { "Приложение заблокировано" }
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(bytes)
    }

    fun readBytes(sealed: ByteArray): ByteArray {
        check(unlocked) { "Приложение заблокировано" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12))
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }
}
