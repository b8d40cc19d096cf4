package ru.fenlevex.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

object ReportPhoto {
    /**
     * 2 MiB, so six photos stay within the 12 MB of one report.
     */
    private const val LIMIT = 12 * 1_048_576 / 6

    /**
     * A photo within the limit is kept as picked. A larger one is re-encoded as JPEG, halving its
     * size until it fits.
     */
    fun import(context: Context, uri: Uri): ByteArray {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Не удалось открыть фото")
        if (bytes.size <= LIMIT) return bytes
        // Re-encoding drops EXIF, so the orientation is applied to the pixels.
        val degrees = when (ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        var sample = 1
        while (sample <= 64) {
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: error("Не удалось открыть фото")
            val bitmap = if (degrees == 0) decoded else Bitmap.createBitmap(
                decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(degrees.toFloat()) }, true
            )
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            if (output.size() <= LIMIT) return output.toByteArray()
            sample *= 2
        }
        error("Фотография слишком большая")
    }

    fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
