package ru.fenlevex.nativeapp

import android.app.Activity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Throwaway probe of helper "shadows" (deleted after use)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [stubs.robolectric.ShadowPdfDocument::class, stubs.robolectric.ShadowPdfRenderer::class, stubs.robolectric.ShadowPdfRendererPage::class])
class ShadowsProbeTest {
    @Test fun pdfs() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val items = (1..14).map { JSONObject().put("id", it.toLong()).put("name", "Работа $it").put("code", "W$it").put("production_stage_name", "Этап ${it % 3}") }
        val qr = File("/tmp/shadows-out/qr.pdf"); qr.outputStream().use { WorkQrPrint(activity, items).write(it) }
        val catalog = stubs.server.Catalog(File("stubs/server/catalog"))
        val model = QuoteModel(catalog.json(1, 1), JSONObject())
        val quote = File("/tmp/shadows-out/quote.pdf")
        quote.outputStream().use { QuotePdf(model, object : QuoteImages { override fun read(hash: String) = catalog.bySha.getValue(hash) }, activity.assets).write(it) }
        for (f in listOf(qr, quote)) {
            val (bitmap, count) = DocumentPage.render(activity, f.readBytes(), 0)
            println("RENDER ${f.name} pages=$count ${bitmap.width}x${bitmap.height}")
            File("/tmp/shadows-out/${f.name}.png").writeBytes(java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        }
    }
}
