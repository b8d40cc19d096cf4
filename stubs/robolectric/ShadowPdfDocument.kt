// Stand-in for android.graphics.pdf.PdfDocument (the platform's PDF writer, native code that does not run under
// Robolectric). Each page is drawn into a Bitmap (real pixels need graphicsMode=NATIVE) and written as one Flate RGB
// image XObject per page. Registered in src/test/resources/robolectric.properties (shadows=).
package stubs.robolectric

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /** A finished page: its size in points and its image (SCALE pixels per point), RGB deflated. */
    private class Sheet(val width: Int, val height: Int, val pixelWidth: Int, val pixelHeight: Int, val rgb: ByteArray)

    private val sheets = mutableListOf<Sheet>()
    private var current: PdfDocument.Page? = null
    private var bitmap: Bitmap? = null
    private var closed = false

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        // Pages are rasterised: all drawing on the page canvas becomes pixels at SCALE per point,
        // and each page is written as a single image. The platform PdfDocument keeps drawing as
        // PDF content, with text and vector paths.
        val image = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        image.density = Bitmap.DENSITY_NONE
        image.eraseColor(Color.WHITE)
        val canvas = Canvas(image).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        bitmap = image
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
            .also { current = it }
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        check(page === current) { "invalid page" }
        val image = bitmap!!
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        val rgb = ByteArrayOutputStream()
        DeflaterOutputStream(rgb).use { out ->
            val row = ByteArray(image.width * 3)
            for (y in 0 until image.height) {
                for (x in 0 until image.width) {
                    // Composed over the white paper
                    val p = pixels[y * image.width + x]; val a = p ushr 24
                    // Each pixel is blended over white by its alpha before writing, so the output
                    // keeps no transparency.
                    for (c in 0..2) row[x * 3 + c] = (((p shr (16 - 8 * c)) and 0xFF) * a / 255 + 255 - a).toByte()
                }
                out.write(row)
            }
        }
        sheets += Sheet(page.info.pageWidth, page.info.pageHeight, image.width, image.height, rgb.toByteArray())
        ReflectionHelpers.callInstanceMethod<Any>(page, "finish")
        image.recycle()
        current = null; bitmap = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(text: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$text\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) { pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1))
        // 1 catalog, 2 page tree, then per page: page, contents, image
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${sheets.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${sheets.size} >>")
        sheets.forEachIndexed { i, s ->
            val n = 3 + i * 3
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${s.width} ${s.height}] " +
                "/Resources << /XObject << /Im0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>")
            val draw = "q ${s.width} 0 0 ${s.height} 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Length ${draw.size} >>", draw)
            obj("<< /Type /XObject /Subtype /Image /Width ${s.pixelWidth} /Height ${s.pixelHeight} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode /Length ${s.rgb.size} >>", s.rgb)
        }
        val xref = pdf.size()
        val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append(String.format("%010d 00000 n \n", it)) }
        table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.write(table.toString().toByteArray())
        pdf.writeTo(out)
    }

    @Implementation
    fun close() {
        check(current == null) { "current page not finished!" }
        closed = true
        sheets.clear()
    }

    companion object {
        /** Pixels per point of the page images (144 dpi). */
        const val SCALE = 2
    }
}
