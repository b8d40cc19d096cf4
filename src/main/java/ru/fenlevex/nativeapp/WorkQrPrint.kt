/*
 * Turns production work items into printable A4 PDF pages of labelled QR codes, and also builds a
 * single QR bitmap for one id. pages() places items three to a row and decides the page breaks.
 * write() redraws that same layout onto PdfDocument pages and can skip pages that were not
 * requested. print() counts the pages first, reports that count to the print service in onLayout,
 * and then calls write() in onWrite for the pages the print service asks for.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.res.ResourcesCompat

import org.json.JSONObject

import java.io.OutputStream

class WorkQrPrint(private val activity: Activity, private val items: List<JSONObject>) {
  private data class Cell(val item: JSONObject, val x: Float, val y: Float, val headingHeight: Int)

  private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.BLACK; textSize = 10f
    typeface = ResourcesCompat.getFont(activity, R.font.manrope_regular)
  }

  private fun label(item: JSONObject): StaticLayout {
    // optString can return the literal text "null", so that value is treated as missing in the
    // same way as a blank one.
    val stage = item.optString("production_stage_name").takeIf { it.isNotBlank() && it != "null" } ?: "Без этапа"
    // Falls back to the numeric id; getLong throws if the item has no id.
    val code = item.optString("code").takeIf { it.isNotBlank() && it != "null" } ?: item.getLong("id").toString()
    val text = "$stage\n${item.optString("name")}\n№$code"
    // The 163-point wrap width is the same width write() uses to centre the QR code under the
    // label.
    return StaticLayout.Builder.obtain(text, 0, text.length, paint, 163)
      .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build()
  }

  // Lays items out in rows of three; a row that would cross the bottom margin starts a new page.
  private fun pages(): MutableList<MutableList<Cell>> {
    val pages = mutableListOf(mutableListOf<Cell>())
    var y = 36f
    for (row in items.chunked(3)) {
      val labels = row.map(::label)
      // Each row reserves 140 points for the QR code plus the height of its tallest label. For
      // example, a 38-point label gives a 178-point row, so the next row starts at 36+178+14=228.
      val labelHeight = labels.maxOf { it.height }; val rowHeight = 140f + labelHeight
      // Because of the isNotEmpty check, a row taller than a whole page is still placed on an
      // empty page instead of opening new pages without end.
      if (y + rowHeight > 806f && pages.last().isNotEmpty()) { pages += mutableListOf<Cell>(); y = 36f }
      // The three columns start at x = 34, 215 and 396.
      row.forEachIndexed { index, item -> pages.last() += Cell(item, 34f + index * 181, y, labelHeight) }
      y += rowHeight + 14
    }
    return pages
  }

  fun write(out: OutputStream, selected: Set<Int>? = null, cancellation: CancellationSignal? = null) {
    val doc = PdfDocument(); var pageNumber = 0
    try { for (cells in pages()) {
      // selected holds zero-based page indexes. Skipped pages still advance pageNumber, so the
      // pages that are drawn keep their positions in the document.
      if (selected != null && pageNumber !in selected) { pageNumber += 1; continue }
      cancellation?.throwIfCanceled()
      // The pre-increment turns the zero-based index checked above into a one-based PDF page
      // number.
      val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create())
      try {
        for (cell in cells) {
          cancellation?.throwIfCanceled()
          val label = label(cell.item)
          page.canvas.save(); page.canvas.translate(cell.x, cell.y); label.draw(page.canvas); page.canvas.restore()
          val qr = WorkQrCode.encode(cell.item.getLong("id"), 1); val scale = 4f
          // With a 25-module code at scale 4, the code is 100 points wide, so left = x + 31.5. The
          // top sits 8 points below the row's tallest label.
          val left = cell.x + (163 - qr.width * scale) / 2; val top = cell.y + cell.headingHeight + 8
          val black = Paint().apply { color = Color.BLACK; isAntiAlias = false }
          for (y in 0 until qr.height) for (x in 0 until qr.width) if (qr[x, y])
            page.canvas.drawRect(left + x * scale, top + y * scale, left + (x + 1) * scale, top + (y + 1) * scale, black)
        }
      } finally { doc.finishPage(page) }
    }
    // closing the document in finally releases it whether the write succeeds, fails or is
    // cancelled.
    cancellation?.throwIfCanceled(); doc.writeTo(out) } finally { doc.close() }
  }

  fun print() {
    require(items.isNotEmpty()); val pageCount = pages().size
    val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
    printManager.print("QR работ производства", object : PrintDocumentAdapter() {
      override fun onLayout(old: PrintAttributes?, attributes: PrintAttributes?, cancel: CancellationSignal, callback: LayoutResultCallback, extras: Bundle?) {
        if (cancel.isCanceled) callback.onLayoutCancelled()
        else callback.onLayoutFinished(PrintDocumentInfo.Builder("Работы производства.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build(), true)
      }
      override fun onWrite(ranges: Array<PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal, callback: WriteResultCallback) {
        try {
          // Converts the requested ranges into zero-based indexes, and ALL_PAGES (0 to
          // Int.MAX_VALUE) selects every page.
          val selected = (0 until pageCount).filter { page -> ranges.any { page <= it.end && it.start <= page } }.toSet()
          require(selected.isNotEmpty())
          ParcelFileDescriptor.AutoCloseOutputStream(destination).use { write(it, selected, cancel) }
          // Reports exactly the pages that were written, as one single-page range each.
          callback.onWriteFinished(selected.map { PageRange(it, it) }.toTypedArray())
        } catch (_: OperationCanceledException) { callback.onWriteCancelled() }
        catch (_: Exception) { callback.onWriteFailed("Не удалось подготовить QR к печати") }
      }
    }, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
  }

  companion object {
    fun bitmap(id: Long): Bitmap {
      val qr = WorkQrCode.encode(id)
      // The array is row-major, so index it maps to x = it % width and y = it / width.
      val pixels = IntArray(qr.width * qr.height) { Color.BLACK.takeIf { _ -> qr[it % qr.width, it / qr.width] } ?: Color.WHITE }
      return Bitmap.createBitmap(pixels, qr.width, qr.height, Bitmap.Config.ARGB_8888)
    }
  }
}
