package stubs.server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.Deflater
import org.json.JSONArray
import org.json.JSONObject

/*
 * Stands in for the portal's quote (КП) catalogue: the price tables the sales team keeps as CSV
 * (the CSV files of stubs/server/catalog, served as /auth/native/catalog "tables") and the render and plan
 * images named in catalog/media.txt. It also draws the pictures and PDFs that the stand-in's
 * records name (project photos, report photos, documents), since the real files can't be had.
 */
class Catalog(dir: File) {
    val tables = JSONObject()
    private val media = LinkedHashMap<String, ByteArray>()
    /** Catalogue files by SHA-256 hex, for /auth/native/catalog/batch. */
    val bySha = HashMap<String, ByteArray>()

    init {
        dir.listFiles { file -> file.name.endsWith(".csv") }!!.sortedBy { it.name }.forEach { tables.put(it.name, csv(it.readText())) }
        File(dir, "media.txt").readLines().map(String::trim).filter(String::isNotEmpty).forEach { path ->
            media[path] = Files.png(path).also { bySha[digest(it)] = it }
        }
    }

    /** Changes with any price cell; quote.publish must carry it. */
    val pricingRevision = sha(tables.toString())
    val revision = sha(pricingRevision + media.keys.joinToString("\n"))

    /** The catalogue as the app stores it under "catalog:<owner>"; schema is what X-KP-Pricing-Schema asks for. */
    fun json(user: Long, schema: Int): JSONObject = JSONObject().put("user_id", user).put("revision", revision)
        .put("pricing_schema", schema).put("pricing_revision", pricingRevision).put("tables", tables)
        .put("media", JSONArray(media.map { (path, bytes) -> JSONObject().put("path", path).put("sha256", digest(bytes)).put("size", bytes.size) }))
        .put("plan_index", JSONArray(media.keys.filter { "/plans/" in it }))

    fun products() = tables.getJSONArray("google-sheet-projects.csv").objects()
    fun has(table: String, column: String, value: String) = tables.getJSONArray(table).objects().any { it.optString(column) == value }

    /** RFC 4180 text (quoted cells, doubled quotes) to rows keyed by the header. */
    private fun csv(text: String): JSONArray {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var index = 0
        while (index < text.length) {
            val c = text[index]
            when {
                quoted && c == '"' && text.getOrNull(index + 1) == '"' -> { cell.append('"'); index++ }
                c == '"' -> quoted = !quoted
                !quoted && c == ',' -> { row += cell.toString(); cell.clear() }
                !quoted && c == '\n' -> { row += cell.toString(); cell.clear(); rows += row; row = mutableListOf() }
                quoted || c != '\r' -> cell.append(c)
            }
            index++
        }
        if (cell.isNotEmpty() || row.isNotEmpty()) rows += row + cell.toString()
        val header = rows.first()
        return JSONArray(rows.drop(1).filter { it.any(String::isNotBlank) }.map { cells ->
            JSONObject().apply { header.forEachIndexed { column, name -> put(name, cells.getOrElse(column) { "" }) } }
        })
    }
}

/** Pictures and PDFs drawn from a name, so each file of the records has stable, distinct content. */
object Files {
    fun make(name: String): ByteArray = if (name.endsWith(".pdf")) pdf(name) else png(name)

    /** A 320 × 200 RGB picture: a gradient in colours taken from the name, with stripes. */
    fun png(name: String): ByteArray {
        val seed = MessageDigest.getInstance("SHA-256").digest(name.toByteArray())
        val (width, height) = 320 to 200
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0)
            for (x in 0 until width) {
                val stripe = if ((x + y) / 24 % 5 == 0) 40 else 0
                for (channel in 0 until 3) {
                    val from = seed[channel].toInt() and 0xff
                    val to = seed[channel + 3].toInt() and 0xff
                    raw.write(((from + (to - from) * x / width + stripe * (channel + 1) / 3) and 0xff))
                }
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }.toByteArray())
        val deflater = Deflater(9).apply { setInput(raw.toByteArray()); finish() }
        val packed = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer))
        chunk("IDAT", packed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A one-page A4 PDF with the file's name as its text (Latin letters only: the base font has no Cyrillic). */
    fun pdf(name: String): ByteArray {
        val title = name.filter { it.code in 32..126 && it !in "()\\" }
        val stream = "BT /F1 20 Tf 60 760 Td (Document $title) Tj ET\nBT /F1 12 Tf 60 730 Td (Builder portal stand-in) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { index, body -> out.length.also { out.append("${index + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }
}

internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map(::getJSONObject)
internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map(::getString)
/** SHA-256 hex, as CatalogueMedia and the app check it. */
internal fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
internal fun sha(text: String): String = digest(text.toByteArray())
