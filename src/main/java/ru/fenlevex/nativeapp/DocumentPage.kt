package ru.fenlevex.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/** One page of a PDF drawn by the platform PdfRenderer. */
object DocumentPage {
    /**
     * Returns the page at twice its size in points on white, and the document's page count.
     * The bytes pass through a cache file that is deleted as soon as it is open.
     */
    fun render(context: Context, pdfBytes: ByteArray, page: Int): Pair<Bitmap, Int> {
        val file = File.createTempFile("page", ".pdf", context.cacheDir)
        val descriptor = try {
            file.writeBytes(pdfBytes)
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } finally {
            file.delete()
        }
        val renderer = try { PdfRenderer(descriptor) } catch (e: Exception) { descriptor.close(); throw e }
        return renderer.use {
            it.openPage(page).use { current ->
                val bitmap = Bitmap.createBitmap(current.width * 2, current.height * 2, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                current.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap to it.pageCount
            }
        }
    }
}
