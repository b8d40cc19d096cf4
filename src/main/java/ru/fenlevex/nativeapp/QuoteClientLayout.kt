/*
 * Builds a client quote page by appending native views to body in a fixed order: a cover, a photo
 * carousel, text cards, a plan carousel, then specification, terms, estimate and manager cards.
 * All text comes from one QuoteDocumentContent built from model, and images come from
 * CatalogueMedia through QuoteCatalogueThumb. Each carousel position lives in the shared state
 * object under its own key, and saveState runs after every change. Full photos are read on a
 * single background thread and handed back to the UI thread before the viewer opens. ChipFlow lays
 * the cover's fact chips out in centered, wrapping rows.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONObject

/** Client-facing quote page built from native views: cover, photo carousels and info blocks. */
class QuoteClientLayout(
    private val activity: Activity,
    private val model: QuoteModel,
    private val media: CatalogueMedia,
    private val body: LinearLayout,
    private val state: JSONObject,
    private val saveState: () -> Unit,
    private val returnFromPhoto: () -> Unit
) {
    /**
     * Built once per layout, so every section of one render reads the same content snapshot.
     */
    private val c = QuoteDocumentContent(model)
    companion object {
        // One single-thread executor is shared by every instance, so photo reads run one after
        // another and never on the UI thread.
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    }
    private val s get() = QuoteWizardStyle
    private fun dp(n: Int) = s.dp(activity, n)
    /**
     * The dark flag only switches the text color to white for dark cards; otherwise the style's
     * ink color is used.
     */
    private fun text(value: String, size: Float = 15f, bold: Boolean = false, dark: Boolean = false) =
        s.text(activity, value, size, bold).apply { setTextColor(if (dark) Color.WHITE else s.ink) }
    private fun logo(width: Int): ImageView {
        val image = ImageView(activity)
        // The asset is read on each call, and use closes the stream once the drawable has been
        // decoded from it.
        image.setImageDrawable(activity.assets.open("quote/logo/stacked-light.png").use {
            Drawable.createFromStream(it, null)
        })
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.contentDescription = "Ashgrove Estates"
        // Height is three fifths of the width with integer division: a width of 124 gives 372 / 5
        // = 74 dp.
        image.layoutParams = LinearLayout.LayoutParams(dp(width), dp(width * 3 / 5)).apply { gravity = Gravity.CENTER_HORIZONTAL }
        return image
    }
    /**
     * Runs content with the card as receiver, so addView and paragraph(this, ...) inside the
     * lambda fill that card. The card is appended to body, so call order is screen order.
     */
    private fun block(
        title: String,
        dark: Boolean = false,
        eyebrow: String? = null,
        content: LinearLayout.() -> Unit
    ) {
        val card = s.column(activity).apply {
            setPadding(dp(20), dp(22), dp(20), dp(22))
            background = if (dark) s.gradient(
                activity, intArrayOf(s.forest, 0xFF081C12.toInt()), 22
            ) else s.gradient(activity, intArrayOf(0xF7FFFFFF.toInt(), 0xF0EEF3EA.toInt()), 22)
        }
        if (eyebrow != null) card.addView(
            text(eyebrow, 12f, true, dark).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) }
        )
        card.addView(
            text(title, 22f, true, dark).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) }
        )
        card.content()
        body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
    }
    /**
     * Blank values add nothing, so missing content fields leave no empty rows.
     */
    private fun paragraph(section: LinearLayout, value: String, dark: Boolean = false, center: Boolean = false) {
        if (value.isBlank()) return
        val view = text(value, 15f, false, dark)
        if (center) view.gravity = Gravity.CENTER
        section.addView(
            view, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
        )
    }

    /**
     * Each call appends a full new set of sections to body; sections without data are skipped
     * either here or by the checks in carousel and paragraph.
     */
    fun render() {
        cover()
        carousel("Фотографии", model.galleryPhotos(), false)
        // The card appears only if at least one of slogan, about or features has content.
        if (c.slogan.isNotBlank() || c.about.isNotBlank() || c.features.isNotEmpty()) block(
            "Что входит", false
        ) {
            paragraph(this, c.slogan, false, true)
            paragraph(this, c.about, false, true)
            c.features.forEach { paragraph(this, "• $it", false, false) }
        }
        // The plan carousel takes only the media entries that isPlan accepts.
        carousel("Планировка", model.media().filter { isPlan(it) }, true)
        // The card title falls back to a fixed word when the package name is blank.
        if (c.specs.isNotEmpty()) block(c.pack.ifBlank { "Состав" }, true, "Спецификация") {
            c.specs.forEach { spec ->
                addView(text(spec.title, 16f, true, true), LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = dp(8); bottomMargin = dp(5)
                })
                spec.items.forEach { paragraph(this, "• $it", true, false) }
            }
        }
        // The headline depends only on whether the building type equals "баня".
        block(if (c.row["тип_строения"] == "баня") "Баня без сюрпризов" else "Дом без сюрпризов", true,
            "Почему Ashgrove Estates"
        ) {
            if (c.regionalMortgage) paragraph(this, "• Срок строительства: 3–6 месяцев", true, false)
            // The production line appears only for types other than "газоблок" and only without
            // regional mortgage. A missing or blank city production value falls back to a fixed
            // city name.
            if (c.row["тип_строения"] != "газоблок" && !c.regionalMortgage) paragraph(
                this, "• Собственное производство: ${model.city()["производство"].orEmpty().ifBlank { "Самара" }}", true, false
            )
            paragraph(this, "• Фиксированная стоимость без скрытых платежей", true, false)
            paragraph(this, "• Ипотека: Сбербанк, Дом.РФ, ВТБ", true, false)
        }
        block("Следующие шаги", false, "Условия") {
            c.terms.forEach { paragraph(this, "• $it", false, false) }
        }
        block("Состав предложения", true, "Смета") {
            // Each estimate pair becomes one row, with the label on the left and the bold value
            // right-aligned.
            for ((label, value) in c.estimate) {
                val line = s.row(activity, *arrayOf<View>(
                    text(label, 14f, false, true),
                    text(value, 14f, true, true).apply { gravity = Gravity.END }
                ))
                addView(line, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
            }
            // The plain total is shown only without credit; with credit, the cover already shows
            // the contract sum as its note.
            if (c.credit == null) paragraph(this, "Итого: ${c.total}", true, false)
            c.notes.forEach { paragraph(this, it, true, false) }
        }
        block(c.manager, true, "Ваш менеджер") {
            addView(
                s.button(activity, c.phone, true) {
                    // Only digits and '+' are kept, so "+7 (900) 123-45-67" dials "+79001234567".
                    val number = c.phone.filter { it.isDigit() || it == '+' }
                    open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
                }.apply {
                    background = s.gradient(
                        activity, intArrayOf(0xFFF6FAEA.toInt(), 0xFFE1B746.toInt()), 16
                    )
                    setTextColor(s.forest)
                },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) }
            )
            // The message button appears only for an https link to one of the two listed hosts
            // with no user info; any other value adds no button.
            Uri.parse(model.draft.optString("managerMax")).takeIf {
                it.scheme == "https" && it.host in setOf("max.ru", "www.max.ru") && it.userInfo == null
            }?.let { uri ->
                addView(
                    s.button(activity, "Написать менеджеру") { open(Intent(Intent.ACTION_VIEW, uri)) },
                    LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) }
                )
            }
            paragraph(this, c.office, true, true)
            paragraph(this, "Действует до ${c.expiry}", true, true)
            addView(logo(124))
        }
    }

    /**
     * When no installed app can handle the intent, a toast is shown instead of letting
     * ActivityNotFoundException escape.
     */
    private fun open(intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                activity, "Нет приложения для этого действия", Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun cover() {
        val frame = object : FrameLayout(activity) {
            // Clips the children to the same rounded rectangle as the 22 dp background, so the
            // photo and overlay corners match the card. restoreToCount removes the clip
            // afterwards.
            override fun dispatchDraw(canvas: Canvas) {
                val count = canvas.save()
                val radius = dp(22).toFloat()
                val path = Path().apply {
                    addRoundRect(
                        RectF(0f, 0f, width.toFloat(), height.toFloat()),
                        radius, radius, Path.Direction.CW
                    )
                }
                canvas.clipPath(path)
                super.dispatchDraw(canvas)
                canvas.restoreToCount(count)
            }
        }.apply { minimumHeight = dp(340); background = s.shape(activity, s.forest, 22, 0); clipToOutline = true }
        // The first non-plan media entry becomes the cover image; with none, only the background
        // shape shows.
        model.media().firstOrNull { !isPlan(it) }?.let {
            frame.addView(
                QuoteCatalogueThumb(activity, media, it.getString("sha256")),
                FrameLayout.LayoutParams(-1, -1)
            )
        }
        // The dark gradient sits above the photo and below the text so the white text stays
        // readable.
        frame.addView(
            View(activity).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x85081C12.toInt(), 0x42081C12, 0xD2081C12.toInt())
                )
            }, FrameLayout.LayoutParams(-1, -1)
        )
        val flow = s.column(activity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // The large top padding keeps the title clear of the logo pinned to the top of the
            // frame.
            setPadding(dp(18), dp(96), dp(18), dp(22))
        }
        flow.addView(
            text(c.name, 28f, true, true).apply { gravity = Gravity.CENTER }
        )
        flow.addView(
            text(c.pack, 15f, false, true).apply {
                gravity = Gravity.CENTER; setTextColor(0xD1FFFFFF.toInt())
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6); bottomMargin = dp(16) }
        )
        // Collects the chip texts: type and city always, then credit terms or area and production
        // facts. Blank entries are filtered out when the chips are built.
        val facts = buildList {
            add(c.type)
            add(model.city()["название"].orEmpty())
            c.credit?.let {
                add("Взнос от ${QuoteDocumentContent.rub(it.down)}")
                add(QuoteDocumentContent.months(it.term.months))
                add("${QuoteDocumentContent.rate(it.term.annualRate)} годовых")
            }
            if (model.village()) {
                val plot = model.draft.optDouble("plot", 0.0)
                // A plot of exactly 6.0 is labeled "Мини" and any other positive size "Макси".
                // toInt truncates, so 8.5 shows as "Макси · 8 соток".
                if (plot > 0) add("Участок ${if (plot == 6.0) "Мини" else "Макси"} · ${plot.toInt()} соток")
            }
            if (c.credit == null) {
                // The area chip is added only when the calculated area is positive.
                QuoteCalculator.area(c.row).takeIf { it > 0 }
                    ?.let { add("${QuoteModel.decimal(it)} м² дома") }
                if (c.regionalMortgage) add("Срок строительства 3–6 месяцев")
                if (c.row["тип_строения"] != "газоблок" && !c.regionalMortgage) {
                    // The comparison lowercases the value, so "Да" and "ДА" also add the
                    // free-installation chip.
                    if (c.row["монтаж_включен"].orEmpty().lowercase() == "да") add("Монтаж бесплатно")
                    c.facts.find { it.first == "Срок производства" }?.let { add(it.second) }
                }
            }
        }
        flow.addView(ChipFlow(activity).apply {
            facts.filter(String::isNotBlank).forEach { fact ->
                addView(
                    text(fact, 12f, true, true).apply {
                        gravity = Gravity.CENTER
                        background = s.shape(activity, 0x29FFFFFF, 30, 0x44FFFFFF)
                        setPadding(dp(10), dp(7), dp(10), dp(7))
                    }
                )
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // With credit the headline price is the monthly payment; otherwise it is the total.
        val price = c.credit?.let { "${QuoteDocumentContent.rub(it.monthly)} / мес." } ?: c.total
        flow.addView(
            text(price, 28f, true, true).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) }
        )
        // With credit the note shows the contract sum. Otherwise the first note ending in " за м²
        // дома" is shortened, so "50 000 ₽ за м² дома" becomes "50 000 ₽/м²". No match gives no
        // note.
        val note = if (c.credit != null) "сумма договора ${c.total}" else c.notes
            .find { it.endsWith(" за м² дома") }?.replace(" за м² дома", "/м²") ?: ""
        if (note.isNotBlank()) flow.addView(
            text(note, 13f, false, true).apply { gravity = Gravity.CENTER; setTextColor(0xC7FFFFFF.toInt()) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) }
        )
        // The text column is anchored to the bottom of the frame, which the 340 dp minimum height
        // keeps tall enough for the photo.
        frame.addView(flow, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        frame.addView(logo(92), FrameLayout.LayoutParams(dp(92), dp(55), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            .apply { topMargin = dp(18) })
        body.addView(frame, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
    }

    /**
     * An entry counts as a plan if its path contains "/plans/" or one of the plan name parts, in
     * either case. getString throws if "path" is missing.
     */
    private fun isPlan(entry: JSONObject) = entry.getString("path").contains("/plans/", true) ||
        Regex("plan-2d|plan-3d|plan-alt", RegexOption.IGNORE_CASE).containsMatchIn(entry.getString("path"))

    private fun carousel(title: String, entries: List<JSONObject>, plan: Boolean) {
        // An empty list adds no card, which also lets every index below assume at least one entry.
        if (entries.isEmpty()) return
        val card = s.column(activity).apply {
            background = s.shape(activity, if (plan) Color.WHITE else s.forest, 22, 0)
            setPadding(dp(8), dp(10), dp(8), dp(8))
        }
        val label = text(title, 13f, true, !plan).apply { gravity = Gravity.CENTER }
        card.addView(label, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        val frame = FrameLayout(activity)
        // Plans get a taller 300 dp frame so drawings stay legible; photos get 180 dp.
        val height = dp(if (plan) 300 else 180)
        card.addView(frame, LinearLayout.LayoutParams(-1, height))
        // The key joins the title with the render mode, which defaults to "golden", so each
        // carousel and each mode keeps its own saved position.
        val positionKey = "carousel:$title:${model.draft.optString("renderMode","golden")}"
        // optInt returns 0 when no position is saved. coerceIn pulls a stale index back into
        // range: a saved 5 with three entries becomes 2.
        var index = state.optInt(positionKey).coerceIn(0, entries.lastIndex)
        // Each call replaces the frame's content with a fresh thumb and listeners for the current
        // index. The arrows and swipes update the captured index and then call this.
        fun show() {
            frame.removeAllViews()
            val photo = entries[index]
            val digest = photo.getString("sha256")
            val caption = if (plan) model.planCaption(photo.getString("path")) else title
            // Gives captions such as "Фотографии · 2 / 5", with the index shown from 1.
            label.text = "$caption · ${index + 1} / ${entries.size}"
            val thumb = QuoteCatalogueThumb(activity, media, digest, plan)
            if (plan) thumb.setBackgroundColor(Color.WHITE)
            thumb.contentDescription = label.text
            thumb.setOnClickListener {
                // Taps are ignored until the media reports the file as present.
                if (!media.isPresent(digest)) return@setOnClickListener
                worker.execute {
                    // Any read failure becomes null and is reported as a photo that has not loaded
                    // yet.
                    val bytes = try {
                        media.read(digest)
                    } catch (_: Exception) {
                        null
                    }
                    activity.runOnUiThread {
                        // If a swipe has already replaced this thumb, or it has left the screen,
                        // the read result is dropped.
                        if (!thumb.isAttachedToWindow) return@runOnUiThread
                        if (bytes == null) {
                            Toast.makeText(
                                activity, "Фото ещё не загружено", Toast.LENGTH_SHORT
                            ).show()
                            return@runOnUiThread
                        }
                        try {
                            // After the viewer opens, a host that implements NativeNavigationHost
                            // gets returnFromPhoto as its back action.
                            PhotoViewer.show(activity, bytes, returnFromPhoto)
                            (activity as? NativeNavigationHost)
                                ?.nativeBack = returnFromPhoto
                        } catch (_: Exception) {
                            Toast.makeText(
                                activity, "Не удалось открыть фото", Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
            // Horizontal swipes switch photos; a short tap opens the viewer.
            var x = 0f
            var y = 0f
            // Returning true on ACTION_DOWN is what lets this listener receive the later MOVE and
            // UP events.
            thumb.setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        x = event.x; y = event.y; true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The parent stops intercepting only for clearly horizontal drags: dx 30
                        // and dy 10 passes because 30 > 15, so an enclosing scroll does not steal
                        // the swipe.
                        if (abs(event.x - x) > abs(event.y - y) * 1.5f)
                            view.parent?.requestDisallowInterceptTouchEvent(true)
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                        val dx = event.x - x
                        val dy = event.y - y
                        // A swipe needs more than 40 dp of horizontal travel and more horizontal
                        // than vertical movement. A leftward swipe (dx < 0) moves to the next
                        // photo.
                        if (abs(dx) > dp(40) && abs(dx) > abs(dy)) {
                            // Adding size - 1 instead of subtracting 1 keeps the modulo
                            // non-negative, so going back from the first photo wraps to the last.
                            // With 3 photos, index 0 becomes (0 + 2) % 3 = 2.
                            index = (index + if (dx < 0) 1 else entries.size - 1) % entries.size
                            state.put(positionKey, index); saveState(); show()
                        } else if (abs(dx) < dp(12) && abs(dy) < dp(12)) view.performClick()
                        true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        // A cancelled gesture gives the parent back its interception, just as
                        // ACTION_UP does.
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                        true
                    }
                    else -> false
                }
            }
            frame.addView(thumb, FrameLayout.LayoutParams(-1, -1))
        }
        show()
        // Arrow buttons appear only when there is more than one entry, and they share the index
        // and saved key with the swipes.
        if (entries.size > 1) card.addView(
            s.row(activity, *arrayOf<View>(
                s.button(activity, "‹", false, true) {
                    // Uses the same wrap as the swipe, so going back from the first entry shows
                    // the last.
                    index = (index + entries.size - 1) % entries.size
                    state.put(positionKey, index); saveState(); show()
                }.apply { contentDescription = "$title: предыдущее" },
                s.button(activity, "›", false, true) {
                    index = (index + 1) % entries.size
                    state.put(positionKey, index); saveState(); show()
                }.apply { contentDescription = "$title: следующее" }
            )), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
        )
        body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
    }

    /** Wraps chips into centered rows. */
    private class ChipFlow(c: android.content.Context) : ViewGroup(c) {
        /**
         * The same gap separates the chips in a row and the rows themselves.
         */
        private val gap = QuoteWizardStyle.dp(c, 6)
        override fun generateDefaultLayoutParams() = LayoutParams(-2, -2)
        /**
         * Fills rows greedily in child order. With width 300, a gap of 6 and chips 120, 120 and
         * 80, the first two share a row (246), and the third starts a new one because 246 + 6 + 80
         * > 300. A chip wider than the row still gets a row of its own.
         */
        private fun rows(width: Int): List<List<View>> {
            val result = mutableListOf<MutableList<View>>()
            var used = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (result.isEmpty() || used + gap + child.measuredWidth > width) {
                    result.add(mutableListOf()); used = 0
                }
                result.last().add(child)
                // The gap is counted only before the second and later chips in a row.
                used += child.measuredWidth + if (used > 0) gap else 0
            }
            return result
        }
        override fun onMeasure(w: Int, h: Int) {
            // Children are measured first because the row split uses their measured widths.
            for (index in 0 until childCount) measureChild(getChildAt(index), w, h)
            val width = View.MeasureSpec.getSize(w)
            // Height is the tallest chip of each row summed, plus one gap between rows; with no
            // chips, coerceAtLeast keeps the result at 0 instead of minus one gap.
            setMeasuredDimension(width, rows(width).sumOf { row ->
                row.maxOfOrNull { it.measuredHeight } ?: 0
            } + gap * (rows(width).size - 1).coerceAtLeast(0))
        }
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            var y = 0
            for (row in rows(r - l)) {
                // The starting x is half the row's free space, which centers the row. For example,
                // width 300 with chips 120 and 120 and a gap of 6 starts at 27.
                var x = (r - l - row.sumOf { it.measuredWidth } - gap * (row.size - 1)) / 2
                val height = row.maxOf { it.measuredHeight }
                for (child in row) {
                    child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
                    x += child.measuredWidth + gap
                }
                // Each row advances y by its tallest chip plus the gap, the same amounts onMeasure
                // summed.
                y += height + gap
            }
        }
    }
}
