package ru.fenlevex.nativeapp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat

/** The app's view kit: plain views built in code, in the portal's colours and the Manrope font. */
object NativeStyle {
    val green = 0xFF1F4A34.toInt()
    val gold = 0xFFE1B746.toInt()
    val ink = 0xFF17211B.toInt()
    private val muted = 0xFF5F6B63.toInt()
    private val line = 0xFFD5DDD7.toInt()

    fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun font(context: Context, bold: Boolean) =
        ResourcesCompat.getFont(context, if (bold) R.font.manrope_semibold else R.font.manrope_regular)

    private fun shape(context: Context, fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(context, 10).toFloat(); setStroke(dp(context, 1), stroke)
    }

    /** Full-width params with a small gap below, for views added straight to a column. */
    private fun spaced(context: Context) = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 8) }

    /**
     * Sets the activity's content to a scrolling column headed by [title] and returns the column
     * that the screen fills. The header carries the menu button when the host offers a menu.
     */
    fun body(activity: Activity, title: String): LinearLayout {
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = dp(activity, 16)
            setPadding(pad, pad, pad, pad)
        }
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(label(activity, title, 22f), LinearLayout.LayoutParams(0, -2, 1f))
        val host = activity as? NativeNavigationHost
        if (host?.nativeMenuAvailable == true) header.addView(
            button(activity, "Меню") { host.showNativeMenu() }, LinearLayout.LayoutParams(-2, -2)
        )
        column.addView(header, spaced(activity))
        activity.setContentView(ScrollView(activity).apply {
            setBackgroundColor(Color.WHITE)
            isFillViewport = true
            addView(column)
        })
        return column
    }

    /** Text in ink; sizes from 18sp up are set in the semibold face. */
    fun label(context: Context, text: String, size: Float = 14f) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(ink)
        typeface = font(context, size >= 18f)
        setPadding(0, dp(context, 4), 0, dp(context, 4))
    }

    fun button(context: Context, text: String, primary: Boolean = false, action: () -> Unit) = Button(context).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        typeface = font(context, true)
        setTextColor(if (primary) Color.WHITE else green)
        background = shape(context, if (primary) green else Color.WHITE, green)
        minHeight = dp(context, 48)
        setPadding(dp(context, 14), 0, dp(context, 14), 0)
        layoutParams = spaced(context)
        setOnClickListener { action() }
    }

    fun backButton(context: Context, label: String = "Назад", back: () -> Unit) = button(context, label, false, back)

    fun input(view: EditText): EditText = view.apply {
        textSize = 16f
        setTextColor(ink)
        typeface = font(context, false)
        background = shape(context, Color.WHITE, line)
        minHeight = dp(context, 48)
        setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
        layoutParams = spaced(context)
    }

    fun spinner(view: Spinner): Spinner = view.apply {
        background = shape(context, Color.WHITE, line)
        minimumHeight = dp(context, 48)
        layoutParams = spaced(context)
    }

    fun choices(context: Context, items: List<String>) =
        ArrayAdapter(context, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /** Lays [cells] out two to a row with equal widths. */
    fun formGrid(context: Context, cells: List<View>) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = spaced(context)
        cells.chunked(2).forEach { pair ->
            addView(LinearLayout(context).apply {
                pair.forEachIndexed { index, cell ->
                    addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) marginStart = dp(context, 8) })
                }
                if (pair.size == 1) addView(View(context), LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = dp(context, 8) })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 8) })
        }
    }

    private fun card(context: Context, vertical: Boolean, open: () -> Unit) = LinearLayout(context).apply {
        orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        if (!vertical) gravity = Gravity.CENTER_VERTICAL
        val pad = dp(context, 12)
        setPadding(pad, pad, pad, pad)
        background = shape(context, Color.WHITE, line)
        layoutParams = spaced(context)
        isClickable = true
        setOnClickListener { open() }
    }

    private fun thumb(context: Context, bitmap: Bitmap) = ImageView(context).apply {
        setImageBitmap(bitmap)
        scaleType = ImageView.ScaleType.CENTER_CROP
        clipToOutline = true
        background = shape(context, line, line)
    }

    private fun titled(context: Context, title: String, meta: String) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(label(context, title, 18f))
        if (meta.isNotBlank()) addView(label(context, meta).apply { setTextColor(muted) })
    }

    fun projectCard(context: Context, title: String, meta: String, picture: Bitmap?, open: () -> Unit): View =
        card(context, true, open).apply {
            if (picture != null) addView(thumb(context, picture), LinearLayout.LayoutParams(-1, dp(context, 160)).apply { bottomMargin = dp(context, 8) })
            addView(titled(context, title, meta))
        }

    fun projectRow(context: Context, title: String, meta: String, picture: Bitmap?, open: () -> Unit): View =
        card(context, false, open).apply {
            if (picture != null) addView(thumb(context, picture), LinearLayout.LayoutParams(dp(context, 56), dp(context, 56)).apply { marginEnd = dp(context, 12) })
            addView(titled(context, title, meta), LinearLayout.LayoutParams(0, -2, 1f))
        }

    /** Label/value pairs as small cards, two to a row. */
    fun metricCards(context: Context, items: List<Pair<String, String>>): View = formGrid(context, items.map { (name, value) ->
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = dp(context, 12)
            setPadding(pad, pad, pad, pad)
            background = shape(context, 0xFFF3F6F1.toInt(), line)
            addView(label(context, value, 20f).apply { setTextColor(green) })
            addView(label(context, name, 12f).apply { setTextColor(muted) })
        }
    })

    /** Buttons side by side with equal widths. */
    fun actionRow(context: Context, vararg actions: Pair<String, () -> Unit>): View = LinearLayout(context).apply {
        layoutParams = spaced(context)
        actions.forEachIndexed { index, (text, action) ->
            addView(button(context, text, false, action), LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) marginStart = dp(context, 8) })
        }
    }

    /** One choice of [items]; the [selected] one is filled, a tap reports the index. */
    fun segmented(context: Context, items: List<String>, selected: Int, select: (Int) -> Unit): View = LinearLayout(context).apply {
        layoutParams = spaced(context)
        items.forEachIndexed { index, text ->
            addView(button(context, text, index == selected) { select(index) }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) marginStart = dp(context, 8) })
        }
    }
}
