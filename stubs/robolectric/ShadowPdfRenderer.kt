// Stand-in for android.graphics.pdf.PdfRenderer and its Page (the platform's PDF reader, native code that does not
// run under Robolectric). Pages are the /Type /Page objects, sized by their MediaBox; a page whose only content is a
// Flate RGB image (as ShadowPdfDocument writes) is drawn from that image, any other page is drawn white.
// Registered in src/test/resources/robolectric.properties (shadows=).
package stubs.robolectric

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.InflaterInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    /** A page: its MediaBox size in points and, when it is a single image page, that image. */
    class Sheet(val width: Int, val height: Int, val image: Bitmap?)

    @RealObject private lateinit var real: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    lateinit var sheets: List<Sheet>
    private var closed = false

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.take(1024).contains("%PDF-")) throw IOException("file not in PDF format or corrupted")
        // Object number -> its text up to endobj; a later definition (incremental update) replaces an earlier one
        val objects = LinkedHashMap<String, String>()
        Regex("""(\d+)\s+\d+\s+obj\b""").findAll(text).forEach { m ->
            objects[m.groupValues[1]] = text.substring(m.range.last + 1, text.indexOf("endobj", m.range.last).let { if (it < 0) text.length else it })
        }
        // Objects packed in object streams (PDF 1.5): pairs "number offset", then the objects from /First on
        for (packed in objects.values.filter { Regex("""/Type\s*/ObjStm\b""").containsMatchIn(it) }) {
            val data = String(stream(packed) ?: continue, Charsets.ISO_8859_1)
            val first = number(packed, "First") ?: continue
            val index = Regex("""\d+""").findAll(data.take(first)).map { it.value }.chunked(2).filter { it.size == 2 }.toList()
            index.forEachIndexed { i, (n, offset) ->
                val end = index.getOrNull(i + 1)?.let { first + it[1].toInt() } ?: data.length
                objects.putIfAbsent(n, data.substring(first + offset.toInt(), end))
            }
        }
        val pageTypes = Regex("""/Type\s*/Page\b""")
        val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        val inherited = objects.values.firstOrNull { Regex("""/Type\s*/Pages\b""").containsMatchIn(it) }?.let { box.find(it) }
        sheets = objects.values.filter { pageTypes.containsMatchIn(it) }.map { page ->
            val b = (box.find(page) ?: inherited)?.groupValues?.drop(1)?.map { it.toDouble() } ?: listOf(0.0, 0.0, 612.0, 792.0)
            val xobject = Regex("""/XObject\s*<<\s*/[^\s/]+\s+(\d+)\s+\d+\s+R\s*>>""").find(page)?.let { objects[it.groupValues[1]] }
            Sheet((b[2] - b[0]).toInt(), (b[3] - b[1]).toInt(), xobject?.let(::image))
        }
    }

    /** A direct number value of the object's dictionary. */
    private fun number(obj: String, key: String) =
        Regex("""/$key\s+(\d+)\b(?!\s+\d+\s+R)""").find(obj)?.groupValues?.get(1)?.toInt()

    /** The inflated stream of a Flate object, else null. */
    private fun stream(obj: String): ByteArray? {
        if (!obj.contains("/FlateDecode")) return null
        val start = Regex("""stream\r?\n""").find(obj)?.range?.last?.plus(1) ?: return null
        val end = number(obj, "Length")?.let { start + it } ?: obj.lastIndexOf("endstream")
        return InflaterInputStream(obj.substring(start, end).toByteArray(Charsets.ISO_8859_1).inputStream()).readBytes()
    }

    /** The image of an 8-bit DeviceRGB Flate image XObject, else null. */
    private fun image(obj: String): Bitmap? {
        if (!Regex("""/Subtype\s*/Image""").containsMatchIn(obj) || !obj.contains("/DeviceRGB") ||
            !Regex("""/BitsPerComponent\s+8""").containsMatchIn(obj) || obj.contains("/DecodeParms")) return null
        val width = number(obj, "Width") ?: return null; val height = number(obj, "Height") ?: return null
        val rgb = stream(obj)?.takeIf { it.size >= width * height * 3 } ?: return null
        val pixels = IntArray(width * height) { i ->
            Color.rgb(rgb[i * 3].toInt() and 0xFF, rgb[i * 3 + 1].toInt() and 0xFF, rgb[i * 3 + 2].toInt() and 0xFF)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    @Implementation
    fun getPageCount(): Int { check(!closed) { "Already closed" }; return sheets.size }

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        check(!closed) { "Already closed" }
        require(index in sheets.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    @Implementation
    fun close() {
        check(!closed) { "Already closed" }
        closed = true
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var sheet: ShadowPdfRenderer.Sheet
    private var index = 0
    private var closed = false

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        sheet = Shadow.extract<ShadowPdfRenderer>(renderer).sheets[index]
    }

    @Implementation fun getIndex() = index
    @Implementation fun getWidth() = sheet.width
    @Implementation fun getHeight() = sheet.height

    /** Draws the page into destClip (or the whole bitmap), mapped by transform (or scaled to fit). */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        check(!closed) { "Already closed" }
        val clip = destClip ?: Rect(0, 0, destination.width, destination.height)
        val page = RectF(0f, 0f, sheet.width.toFloat(), sheet.height.toFloat())
        val canvas = Canvas(destination)
        canvas.clipRect(clip)
        canvas.concat(transform ?: Matrix().apply { setRectToRect(page, RectF(clip), Matrix.ScaleToFit.FILL) })
        canvas.drawRect(page, Paint().apply { color = Color.WHITE })
        sheet.image?.let { canvas.drawBitmap(it, null, page, Paint(Paint.FILTER_BITMAP_FLAG)) }
    }

    @Implementation
    fun close() { check(!closed) { "Already closed" }; closed = true }
}
