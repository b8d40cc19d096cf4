/*
 * Lays out a quote as an A4 PDF using Android's PdfDocument and serves it to the system print
 * framework. `write` opens pages with `writeNext` and draws each one through the shared `paint`
 * and `canvas` fields, using the helpers `text`, `line`, `bullets`, `columns`, `picture` and
 * `photo`. Pages are a title page, an optional gallery and plan page, a specification and estimate
 * page, and a payment schedule page when a credit is present. Each page places content by hand in
 * points, tracks a running `cursor`, and checks that it stays above the footer band. `adapter`
 * renders the whole document once for printing and renders it again only when a subset of pages is
 * requested.
 */
package ru.fenlevex.nativeapp

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale

/**
 * Instances are stateful: `canvas` and `pageCount` change during `write`, so one instance should
 * not render two documents at the same time.
 */
class QuotePdf(private val model: QuoteModel, private val media: QuoteImages, private val assets: AssetManager) {
    private val regular = Typeface.createFromAsset(assets, "quote/fonts/ibm-plex-sans-400.ttf")
    private val bold = Typeface.createFromAsset(assets, "quote/fonts/ibm-plex-sans-700.ttf")
    /**
     * Text colour, also used for heading rules.
     */
    private val ink = Color.rgb(13, 42, 28)
    private val muted = Color.rgb(92, 111, 99)
    private val rule = Color.rgb(201, 213, 198)
    /**
     * Shared by every drawing helper; each helper sets the typeface, size, colour or stroke it
     * needs before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Canvas of the page being drawn; it is null outside a page, so helpers called then fail on
     * `!!`.
     */
    private var canvas: Canvas? = null
    /**
     * Set only after `write` has finished every page, and read by `adapter` to report the page
     * count.
     */
    private var pageCount = 0

    /**
     * Wraps `value` inside `width` starting at top edge `y` and returns the height used, so
     * callers can add it to their cursor. With `draw = false` it only measures, so a layout can be
     * sized before it is drawn.
     */
    private fun text(
        value: String,
        x: Float,
        y: Float,
        width: Float,
        size: Float = 9.5f,
        strong: Boolean = false,
        color: Int = ink,
        draw: Boolean = true,
        right: Boolean = false
    ): Float {
        // The typeface, size and colour are set before measuring, so `breakText` measures with the
        // same font that is drawn.
        paint.typeface = if (strong) bold else regular
        paint.textSize = size
        paint.color = color
        var cursor = y
        // Each explicit newline starts a new line. An empty paragraph still runs the loop once and
        // adds one blank line.
        for (paragraph in value.split('\n')) {
            var rest = paragraph
            do {
                // If the whole remainder fits, it is taken as is. Otherwise the break moves back
                // to the last space before the fit point, or cuts mid-word when there is none. At
                // least one character is taken, so the loop always moves forward.
                val count = paint.breakText(rest, true, width, null).let { fit ->
                    if (fit >= rest.length) fit else rest.lastIndexOf(' ', fit - 1).takeIf { it > 0 } ?: fit
                }.coerceAtLeast(if (rest.isNotEmpty()) 1 else 0)
                val part = rest.take(count)
                // For right alignment the line is shifted so that its measured width ends at `x +
                // width`.
                val left = if (right) x + width - paint.measureText(part) else x
                // `ascent` is negative, so subtracting it moves the baseline down, and `y` is the
                // top of the line rather than its baseline.
                if (draw) canvas!!.drawText(part, left, cursor - paint.fontMetrics.ascent, paint)
                // The line height is 1.35 times the font size; for example, 9.5 gives 12.825
                // points per line.
                cursor += size * 1.35f
                // Leading spaces are dropped so that a wrapped line does not start with the space
                // it broke on.
                rest = rest.drop(count).trimStart()
            } while (rest.isNotEmpty())
        }
        return cursor - y
    }

    /**
     * Draws a horizontal hairline; the defaults cover the full width between the 34-point margins.
     */
    private fun line(y: Float, x: Float = 34f, width: Float = 527f, color: Int = rule) {
        paint.color = color
        paint.strokeWidth = .6f
        canvas!!.drawLine(x, y, x + width, y, paint)
    }

    /**
     * With `crop`, the larger scale factor fills the rect and clips the overflow under rounded
     * corners. Without it, the smaller factor fits the whole image. For example, a 1000×500 bitmap
     * in a 200×200 rect scales by 0.4 to 400×200 when cropped, or by 0.2 to 200×100 when fitted.
     * The result is centred either way.
     */
    private fun picture(bitmap: Bitmap, rect: RectF, crop: Boolean) {
        val scale = if (crop) maxOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
        else minOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val target = RectF(rect.centerX() - width / 2, rect.centerY() - height / 2, rect.centerX() + width / 2, rect.centerY() + height / 2)
        // The save and restore pair limits the clip to this one image.
        canvas!!.save()
        if (crop) canvas!!.clipPath(Path().apply { addRoundRect(rect, 8.5f, 8.5f, Path.Direction.CW) })
        else canvas!!.clipRect(rect)
        canvas!!.drawBitmap(bitmap, null, target, paint)
        canvas!!.restore()
    }

    /**
     * Decodes a bundled image from the `quote/` assets, draws it fitted without cropping, and
     * recycles it right away.
     */
    private fun asset(name: String, rect: RectF) = assets.open("quote/$name").use { stream ->
        val bitmap = BitmapFactory.decodeStream(stream)
        try { picture(bitmap, rect, false) } finally { bitmap.recycle() }
    }

    /**
     * Loads stored image bytes by the item's `sha256` and draws them. The bytes are decoded at
     * reduced resolution to limit memory use.
     */
    private fun photo(item: JSONObject, rect: RectF, crop: Boolean = false) {
        val bytes = media.read(item.getString("sha256"))
        // The first decode only reads the dimensions, so the sample size can be chosen before any
        // pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The sample size is the integer quotient of the longest side by 1600, with a minimum of
        // 1. A 4000-pixel side gives 2 and a 1500-pixel side gives 1.
        val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 1600) }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IllegalStateException("Изображение не читается")
        try { picture(bitmap, rect, crop) } finally { bitmap.recycle() }
    }

    /**
     * Draws a 15-point bold title with a dark rule 4 points below it, and returns the cursor 14
     * points below the title, ready for content.
     */
    private fun heading(value: String, y: Float): Float {
        var cursor = y + text(value, 34f, y, 527f, 15f, true)
        line(cursor + 4, color = ink)
        return cursor + 14
    }

    /**
     * Each item gets a bullet glyph in an 8-point slot and text indented by 12 points. The return
     * value is the total height, including `gap` after every item.
     */
    private fun bullets(items: List<String>, x: Float, y: Float, width: Float, size: Float = 9.5f, draw: Boolean = true, gap: Float = 3f): Float {
        var cursor = y
        items.forEach { item ->
            if (draw) text("•", x, cursor, 8f, size)
            cursor += text(item, x + 12f, cursor, width - 12f, size, draw = draw) + gap
        }
        return cursor - y
    }

    /**
     * Lists with fewer than 4 items stay in one full-width column. Longer lists split with the
     * extra item in the left column, so 5 items become 3 and 2. Both halves are measured first,
     * and the taller one is returned.
     */
    private fun columns(items: List<String>, y: Float): Float {
        if (items.size < 4) return bullets(items, 34f, y, 527f)
        val split = (items.size + 1) / 2
        val first = items.take(split)
        val second = items.drop(split)
        val height = maxOf(bullets(first, 34f, y, 254f, draw = false), bullets(second, 307f, y, 254f, draw = false))
        bullets(first, 34f, y, 254f)
        bullets(second, 307f, y, 254f)
        return height
    }

    /**
     * Measures a specification section the way `write` draws it. The title plus bullets plus 7
     * matches the 2-point and 5-point gaps added when drawing, so the balanced split agrees with
     * the real output.
     */
    private fun writeBlockHeight(size: Float, gap: Float, block: QuoteContent.Block): Float =
        text(block.title, 0f, 0f, 254f, 9.5f, true, draw = false) +
            bullets(block.items, 0f, 0f, 254f, size, draw = false, gap = gap) + 7f

    companion object {
        /**
         * Formats a whole number of units with Russian digit grouping and no decimal places.
         */
        fun money(value: Double): String = "%,.0f".format(Locale.forLanguageTag("ru-RU"), value)
        fun money(value: Long) = money(value.toDouble())
    }

    /**
     * Renders the pages into `output`. When `selected` is given, only pages whose zero-based index
     * is in it reach the real document. The others are still laid out, so page numbering and
     * layout stay the same.
     */
    fun write(output: OutputStream, selected: Set<Int>? = null, cancellation: CancellationSignal? = null) {
        val content = QuoteDocumentContent(model)
        val document = PdfDocument()
        var target: PdfDocument = document
        var activePage: PdfDocument.Page? = null
        var pageNumber = 0
        // Draws the footer (rule, mark, contact line and page number) below the 790-point content
        // limit and finishes the page. A page drawn into a throwaway document is discarded
        // together with that document.
        fun writeFinish() {
            activePage?.let { page ->
                line(797f)
                asset("logo/mark.png", RectF(34f, 804f, 52.5f, 822f))
                text("Northfield Build · 8 800 555 01 23 · builder.example/", 60f, 807f, 470f, 7.5f, color = muted)
                text(pageNumber.toString(), 548f, 807f, 14f, 7.5f, color = muted)
                target.finishPage(page)
                if (target !== document) target.close()
                activePage = null
                canvas = null
            }
        }
        // The page must be started before anything is drawn, because every helper draws on
        // `canvas`. Cancellation is checked between pages.
        fun writeNext() {
            writeFinish()
            cancellation?.throwIfCanceled()
            // Pages outside the selection are drawn into a throwaway document
            target = if (selected == null || pageNumber in selected) document else PdfDocument()
            pageNumber += 1
            // Each page is 595 × 842 points, which is A4 at 72 points per inch.
            val page = target.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
            activePage = page
            canvas = page.canvas
        }

        try {
        val all = model.media()
        // Media items are split by path, so items under `/plans/` count as plans and all others as
        // photos.
        val photos = all.filter { !it.getString("path").contains("/plans/") }
        val plans = all.filter { it.getString("path").contains("/plans/") }
        val hero = photos.firstOrNull()
        val gallery = model.galleryPhotos()

        writeNext()
        asset("logo/stacked.png", RectF(34f, 34f, 96.4f, 71.3f))
        text("Коммерческое предложение", 365f, 46f, 196f, 8.5f, color = muted, right = true)
        text(content.date, 420f, 59f, 141f, 8.5f, color = muted, right = true)
        line(80f, color = ink)
        var cursor = 91.4f
        var planHeight = 130.4f
        if (hero != null) {
            // With a credit, the title block below needs more room, so the hero image is made
            // shorter.
            val height = if (content.credit != null) 130.4f else 164.4f
            photo(hero, RectF(34f, cursor, 561f, cursor + height), true)
            cursor += height + 12f
        }
        val credit = content.credit
        var cursorDown = cursor
        text(content.type.uppercase(), 34f, cursorDown, 290f, 8.5f, true, color = muted)
        cursorDown += 15f
        // The title is set slightly smaller when a credit is shown.
        val titleHeight = text(content.name, 34f, cursorDown, 295f, if (credit != null) 20f else 22f, true)
        val label = if (credit == null) "СТОИМОСТЬ" else "ЕЖЕМЕСЯЧНЫЙ ПЛАТЁЖ"
        // With a credit, the label sits above the title line and the monthly payment takes the top
        // position. Without one, the total sits beside the title.
        text(label, 350f, if (credit == null) cursorDown + 3f else cursorDown - 14f, 211f, 8f, color = muted, right = true)
        val total = if (credit == null) content.total else "${QuoteDocumentContent.rub(credit.monthly)} / мес."
        val totalHeight = text(
            total, 350f, if (credit == null) cursorDown + 16f else cursorDown, 211f,
            if (credit == null) 18f else 16f, strong = true, right = true
        )
        // The contract sum and the minimum down payment appear under the monthly amount only for a
        // credit; otherwise this adds no height.
        val noteHeight = credit?.let {
            val down = QuoteDocumentContent.rub(it.down)
            val note = "сумма договора ${content.total} · взнос от $down"
            text(note, 350f, cursorDown + totalHeight + 4f, 211f, 9f, strong = true)
        } ?: 0f
        text(content.pack, 34f, cursorDown + titleHeight + 4f, 295f, 10f, color = muted)
        // The block ends below whichever side is taller, the title and package on the left or the
        // price and note on the right.
        cursor = cursorDown + maxOf(titleHeight + 24f, totalHeight + noteHeight + 8f)
        if (content.slogan.isNotBlank()) cursor += text(content.slogan, 34f, cursor + 4f, 527f, 10.5f) + 9f
        if (content.about.isNotBlank()) cursor += text(content.about, 34f, cursor + 4f, 527f, 9.5f, color = muted) + 10f

        line(cursor)
        cursor += 7f
        // Facts are laid out in rows of 4, in 135-point columns. Each row is as tall as its
        // tallest value plus its 13-point key line.
        content.facts.chunked(4).forEach { group ->
            var rowHeight = 0f
            group.forEachIndexed { index, (key, fact) ->
                val x = 34f + index * 135f
                text(key.uppercase(), x, cursor, 120f, 7f, color = muted)
                val factHeight = text(fact, x, cursor + 13f, 120f, 10f, true)
                rowHeight = maxOf(rowHeight, 13f + factHeight)
            }
            cursor += rowHeight + 6f
        }
        line(cursor)
        cursor += 8f
        if (content.features.isNotEmpty()) {
            cursor += text("Что входит", 34f, cursor, 527f, 11f, true) + 6f
            // At most four features are listed on the title page.
            cursor += columns(content.features.take(4), cursor)
        }
        cursor += 7f
        cursor += text("Условия", 34f, cursor, 527f, 11f, true) + 6f
        cursor += columns(content.terms, cursor)
        cursor += 12f
        var contactsHeight = 0f
        // The three contact blocks sit in 181-point columns, and the manager block also gets a
        // phone line.
        listOf("ПОДГОТОВЛЕНО ДЛЯ" to content.client, "МЕНЕДЖЕР" to content.manager, "ПРЕДЛОЖЕНИЕ ДЕЙСТВИТЕЛЬНО ДО" to content.expiry).forEachIndexed { index, item ->
            val x = 34f + index * 181f
            var offset = text(item.first, x, cursor, 166f, 7.5f, color = muted)
            offset += text(item.second!!, x, cursor + offset + 3f, 166f, 10.5f, strong = true) + 3f
            if (index == 1) offset += text(content.phone, x, cursor + offset, 166f, 9f)
            contactsHeight = maxOf(contactsHeight, offset)
        }
        // The title page fails rather than overflow into the footer band.
        check(cursor + contactsHeight < 790f) { "Титул не помещается на A4" }

        if (gallery.isNotEmpty() || plans.isNotEmpty()) {
            writeNext()
            // The heading names the photo set when there is a gallery, and the plan otherwise.
            cursor = heading("${content.name} · ${if (gallery.isNotEmpty()) "Проект в фотографиях" else "Планировка"}", 34f)
            var remaining = plans.toMutableList()
            val paired = gallery.toMutableList()
            // Gallery photos are drawn in pairs. An odd count leaves the last one as `single`.
            val single = if (paired.size % 2 == 1) paired.removeAt(paired.lastIndex) else null
            // An odd gallery photo is paired with a plan, preferably the 2D one
            val featuredPlan = if (single != null && remaining.isNotEmpty()) {
                val plan2dIndex = remaining.indexOfFirst { it.getString("path").contains("plan-2d") }
                remaining.removeAt(plan2dIndex.coerceAtLeast(0))
            } else null
            val rows = (paired.size + 1) / 2
            // The row height depends on what else must fit. With no plans the pairs get 243.8
            // points. With a single row they get 136 points when a plan sits beside the odd photo,
            // or 153 otherwise. For example, 3 gallery photos and 2 plans give one pair, one
            // single with the 2D plan, and rows of 136.
            planHeight = when {
                plans.isEmpty() -> 243.8f
                rows < 2 -> if (featuredPlan != null) 136f else 153f
                else -> 130.4f
            }
            paired.chunked(2).forEach { row ->
                row.forEachIndexed { index, item -> photo(item, RectF(34f + index * 268.5f, cursor, 292.5f + index * 268.5f, cursor + planHeight), true) }
                cursor += planHeight + 10f
            }
            single?.let {
                // With no plans left, the odd photo fills down to 780. Otherwise it takes half the
                // remaining space, but never less than 221 points.
                val height = if (remaining.isEmpty()) 780f - cursor else maxOf(221f, (780f - cursor) / 2f)
                // When a plan is shown beside it, the photo uses only the left half.
                photo(it, RectF(34f, cursor, if (featuredPlan == null) 561f else 268f, cursor + height), true)
                featuredPlan?.let { plan ->
                    photo(plan, RectF(279f, cursor, 561f, cursor + height - 12f), false)
                }
                cursor += height + 10f
            }
            if (remaining.isNotEmpty()) {
                if (gallery.isNotEmpty()) cursor += text(if (remaining.size > 1) "Планировки" else "Планировка", 34f, cursor, 527f, 11f, strong = true) + 7f
                val columns = if (remaining.size > 1) 2 else 1
                // The remaining space to 780 is shared equally among the rows. For example, with
                // the cursor at 400 and 3 plans there are 2 columns and 2 rows of 190 points each.
                // Each image is 18 points shorter than its row, which leaves room for the caption.
                val itemHeight = (780f - cursor) / ((remaining.size + columns - 1) / columns)
                remaining.forEachIndexed { index, item ->
                    val x = 34f + (index % columns) * 269f
                    val y = cursor + (index / columns) * itemHeight
                    val width = if (columns == 1) 527f else 258f
                    photo(item, RectF(x, y, x + width, y + itemHeight - 18f), false)
                    // The caption is a 160-point box centred under its plan image.
                    text(model.planCaption(item.getString("path")), x + (width - 160f) / 2f, y + itemHeight - 8f, 160f, 8f, color = muted)
                }
            }
        }

        writeNext()
        cursor = heading("Спецификация · ${content.pack.ifBlank { "состав" }}", 34f)
        val sections = content.specs
        val itemCount = sections.sumOf { it.items.size }
        // Smaller type and tighter gaps are used for longer lists. More than 36 items gives 7.5
        // and 0.7. Up to 28 items without a credit gives 8.5 and 1.4. Everything else gives 8 and
        // 1.
        val specSize = if (itemCount > 36) 7.5f else if (itemCount <= 28 && credit == null) 8.5f else 8f
        val specGap = if (itemCount > 36) .7f else if (itemCount <= 28 && credit == null) 1.4f else 1f
        val heights = sections.map { writeBlockHeight(specSize, specGap, it) }
        // Split sections into two columns of the most even height
        val split = (0..heights.size).minBy { boundary ->
            maxOf(heights.take(boundary).sum(), heights.drop(boundary).sum())
        }
        var specificationHeight = cursor
        // The specification columns are 273 points apart. The estimate starts below whichever
        // column ends lower.
        listOf(sections.take(split), sections.drop(split)).forEachIndexed { columnIndex, group ->
            val x = 34f + columnIndex * 273f
            var sectionCursor = cursor
            for (section in group) {
                sectionCursor += text(section.title, x, sectionCursor, 254f, 9.5f, strong = true) + 2f
                sectionCursor += bullets(section.items, x, sectionCursor, 254f, specSize, gap = specGap) + 5f
            }
            specificationHeight = maxOf(specificationHeight, sectionCursor)
        }
        cursor = heading("Смета", specificationHeight + 8f)
        content.estimate.forEach { (caption, estimate) ->
            val rowHeight = maxOf(text(caption, 34f, cursor, 350f, 9f), text(estimate, 400f, cursor, 161f, 9f, right = true))
            cursor += rowHeight + 4f
            line(cursor)
            cursor += 3f
        }
        // The grand total is shown here only without a credit; with a credit it already appears in
        // the note on the title page.
        if (credit == null) {
            cursor += 5f
            text("Итого", 34f, cursor, 300f, 9f, strong = true)
            cursor += text(content.total, 385f, cursor, 176f, 9f, strong = true, right = true) + 8f
        }
        cursor += bullets(content.notes, 34f, cursor, 527f, 8.5f) + 12f
        line(cursor)
        cursor += 10f
        // The QR image and its caption line up with the top of the contact block, on the right
        // side.
        val contactY = cursor
        cursor += text("Ваш менеджер", 34f, cursor, 380f, 11f, strong = true) + 5f
        cursor += text(content.manager, 34f, cursor, 380f, 13f, strong = true) + 3f
        cursor += text(content.phone, 34f, cursor, 380f, 11f)
        cursor += 8f
        val officeHeight = text("Northfield Build\n${content.office}\n8 800 555 01 23 · builder.example/", 34f, cursor, 380f, 8.5f, color = muted)
        asset("qr-site.png", RectF(487f, contactY + 12f, 561f, contactY + 86f))
        text("Наведите камеру —\nоткроется сайт", 479f, contactY + 90f, 82f, 7.5f, color = muted)
        // Both the contact text and the QR block must end above the footer band.
        check(maxOf(cursor + officeHeight, contactY + 112f) < 790f) { "Спецификация и смета не помещаются на A4" }

        if (credit != null) {
            writeNext()
            cursor = heading("Матрица и график платежей", 34f)
            val labels = listOf("Сумма договора", "Первоначальный взнос", "Взнос", "Сумма расчёта", "Платёж", "Ставка", "Срок")
            // The down payment share is computed against `model.total()`. For example, 600000 down
            // on 3000000 shows as 20,0 % with the Russian decimal comma.
            val values = listOf(content.total, QuoteDocumentContent.rub(credit.down),
                "%.1f%%".format(Locale.forLanguageTag("ru-RU"), 100.0 * credit.down / model.total()),
                QuoteDocumentContent.rub(credit.body), QuoteDocumentContent.rub(credit.monthly),
                QuoteDocumentContent.rate(credit.term.annualRate), "${credit.term.months} мес.")
            labels.forEachIndexed { index, label ->
                val x = 34f + index * 75.3f
                text(label.uppercase(), x, cursor, 70f, 6.5f, strong = true, color = muted)
                text(values[index], x, cursor + 28f, 70f, 8.5f, strong = true)
            }
            cursor += 64f
            val schedule = QuoteCalculator.schedule(credit)
            // Terms of 48 months or more are split into 3 table columns, and shorter terms into 2.
            // A 60-month schedule gives 3 groups of 20 rows, each group (527 − 18) / 3 ≈ 169.7
            // points wide, with 5 equal cells.
            val groups = if (credit.term.months >= 48) 3 else 2
            val rows = (schedule.size + groups - 1) / groups
            val width = (527f - (groups - 1) * 9) / groups
            val tableSize = if (groups == 3) 6f else 6.5f
            val headers = listOf("Мес.", "Платёж", "Проценты", "Долг", "Остаток")
            var scheduleBottom = cursor
            schedule.chunked(rows).forEachIndexed { column, group ->
                val x = 34 + column * (width + 9)
                headers.forEachIndexed { cell, value ->
                    text(value, x + cell * width / 5f, cursor, width / 5f, tableSize, strong = true)
                }
                var rowCursor = cursor + tableSize * 1.35f + 4f
                group.forEach { row ->
                    listOf(row.month.toString(), money(row.payment.toDouble()), money(row.interest.toDouble()),
                        money(row.principal.toDouble()), money(row.balance.toDouble())).forEachIndexed { cell, value ->
                        text(value, x + cell * width / 5f, rowCursor, width / 5f, tableSize)
                    }
                    line(rowCursor + tableSize * 1.35f + 3f, x, width)
                    // Each row advances by one line of text plus 4 points. At size 6 that is 12.1
                    // points.
                    rowCursor += tableSize * 1.35f + 4f
                }
                scheduleBottom = maxOf(scheduleBottom, rowCursor)
            }
            cursor = scheduleBottom + 12f
            cursor += text("Всего выплат по графику: ${QuoteDocumentContent.rub(schedule.sumOf { it.payment })} · из них проценты: ${QuoteDocumentContent.rub(schedule.sumOf { it.interest })}",
                34f, cursor, 527f, 8.5f, strong = true) + 6f
            cursor += text("График предварительный. Даты и итоговые суммы фиксирует банк в договоре.", 34f, cursor, 527f, 8f, color = muted)
            check(cursor < 790f) { "График не помещается на A4" }
        }
        writeFinish()
        cancellation?.throwIfCanceled()
        pageCount = pageNumber
        document.writeTo(output)
        } finally {
            // After a failure, the open page is finished and its document closed, so everything is
            // released even though the output stays unwritten.
            activePage?.let { page ->
                target.finishPage(page)
                if (target !== document) target.close()
            }
            canvas = null
            document.close()
        }
    }

    fun adapter(): PrintDocumentAdapter {
        // The full document is rendered once up front. Its bytes are reused when every page is
        // printed, and its page count is used for layout.
        val bytes = ByteArrayOutputStream().also(::write).toByteArray()
        val count = pageCount
        return object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal,
                callback: LayoutResultCallback, metadata: Bundle?
            ) = if (cancel.isCanceled) callback.onLayoutCancelled() else callback.onLayoutFinished(
                PrintDocumentInfo.Builder("КП.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(count).build(), true
            )

            override fun onWrite(
                pages: Array<PageRange>, destination: ParcelFileDescriptor,
                cancel: CancellationSignal, callback: WriteResultCallback
            ) {
                try {
                    cancel.throwIfCanceled()
                    // The framework's page ranges are zero-based and inclusive, so every page
                    // index covered by any range is selected.
                    val selected = (0 until count).filter { page -> pages.any { page >= it.start && page <= it.end } }.toSet()
                    if (selected.isEmpty()) throw IllegalArgumentException("Не выбраны страницы")
                    ParcelFileDescriptor.AutoCloseOutputStream(destination).use {
                        // A partial selection is rendered again, and the pages that were not
                        // selected end up in throwaway documents.
                        if (selected.size == count) it.write(bytes) else write(it, selected, cancel)
                    }
                    cancel.throwIfCanceled()
                    // The written pages are reported as single-page ranges. A cancellation
                    // signalled during the write is reported as cancelled, and any other exception
                    // as a failure.
                    callback.onWriteFinished(selected.map { page -> PageRange(page, page) }.toTypedArray())
                } catch (_: OperationCanceledException) {
                    callback.onWriteCancelled()
                } catch (_: Exception) {
                    callback.onWriteFailed("Не удалось сформировать PDF")
                }
            }
        }
    }
}
