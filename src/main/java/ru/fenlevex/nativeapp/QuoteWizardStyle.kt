package ru.fenlevex.nativeapp

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat

/** The quote screens' kit: light rounded cards on a pale green page, forest accents, Manrope text. */
object QuoteWizardStyle {
    val forest = 0xFF1F4A34.toInt()
    val ink = 0xFF17211B.toInt()
    val muted = 0xFF5F6B63.toInt()

    /** A quote screen: the scrolling [content] and the [footer] that stays below it. */
    class Frame(val scroll: ScrollView, val content: LinearLayout, val footer: LinearLayout)

    fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Manrope; a weight of 600 and above is the semibold face. */
    fun font(context: Context, weight: Int) =
        ResourcesCompat.getFont(context, if (weight >= 600) R.font.manrope_semibold else R.font.manrope_regular)

    fun text(context: Context, value: String, size: Float = 14f, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(ink)
        typeface = font(context, if (bold) 600 else 400)
    }

    /** A rounded fill; a non-zero [stroke] colour draws a 1dp outline. */
    fun shape(context: Context, color: Int, radius: Int = 14, stroke: Int = 0) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radius).toFloat()
        if (stroke != 0) setStroke(dp(context, 1), stroke)
    }

    fun gradient(context: Context, colors: IntArray, radius: Int) =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors).apply { cornerRadius = dp(context, radius).toFloat() }

    fun button(context: Context, value: String, primary: Boolean = false, compact: Boolean = false, action: () -> Unit) = Button(context).apply {
        text = value
        isAllCaps = false
        textSize = if (compact) 13f else 15f
        typeface = font(context, 600)
        setTextColor(if (primary) Color.WHITE else forest)
        background = if (primary) shape(context, forest) else shape(context, 0xE6FFFFFF.toInt(), 14, 0x551F4A34)
        minWidth = 0; minimumWidth = 0
        minHeight = dp(context, if (compact) 36 else 48); minimumHeight = minHeight
        setPadding(dp(context, if (compact) 12 else 16), 0, dp(context, if (compact) 12 else 16), 0)
        setOnClickListener { action() }
    }

    fun input(context: Context, value: String, hint: String, number: Boolean = false) = EditText(context).apply {
        setText(value)
        this.hint = hint
        setSingleLine()
        if (number) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        textSize = 15f
        setTextColor(ink)
        typeface = font(context, 400)
        background = shape(context, Color.WHITE, 12, 0x331F4A34)
        minHeight = dp(context, 44)
        setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
    }

    /** A drop-down of (value, label) [items]; picking another value than [selected] reports it. */
    fun select(context: Context, items: List<Pair<String, String>>, selected: String, compact: Boolean = false, action: (String) -> Unit) = Spinner(context).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items.map { it.second }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        setSelection(items.indexOfFirst { it.first == selected }.coerceAtLeast(0))
        background = shape(context, Color.WHITE, 12, 0x331F4A34)
        minimumHeight = dp(context, if (compact) 36 else 44)
        // The spinner reports its current item after layout; only a different value is a change.
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (items[position].first != selected) action(items[position].first)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /** A check box with [title] and a muted [note] below; the whole card toggles it. */
    fun check(context: Context, title: String, checked: Boolean, note: String, action: (Boolean) -> Unit): View = column(context).apply {
        val box = CheckBox(context).apply {
            text = title
            textSize = 14f
            setTextColor(ink)
            typeface = font(context, 600)
            isChecked = checked
            setOnCheckedChangeListener { _, value -> action(value) }
        }
        addView(box)
        if (note.isNotBlank()) addView(text(context, note, 12f).apply {
            setTextColor(muted)
            setPadding(dp(context, 32), 0, 0, 0)
        })
        val pad = dp(context, 10)
        setPadding(pad, dp(context, 4), pad, pad)
        background = if (checked) shape(context, 0xCBE4EFDF.toInt(), 14, Color.argb(140, 31, 74, 52)) else shape(context, 0x80FFFFFF.toInt())
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 8) }
        isClickable = true
        setOnClickListener { box.toggle() }
    }

    fun column(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /** [views] side by side with equal widths. */
    fun row(context: Context, vararg views: View) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        views.forEachIndexed { index, view ->
            addView(view, LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) marginStart = dp(context, 8) })
        }
    }

    /** The wizard's screen: back and "new quote" above the content. */
    fun frame(activity: Activity, reset: () -> Unit, back: () -> Unit) = screen(activity, LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(button(activity, "‹ Назад", compact = true, action = back))
        addView(text(activity, "Генератор КП", 18f, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(button(activity, "Новое", compact = true, action = reset))
    })

    /** The client preview's screen: a way back to the wizard above the content. */
    fun clientFrame(activity: Activity, close: () -> Unit) = screen(activity, LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(button(activity, "‹ К расчёту", compact = true, action = close))
        addView(text(activity, "Увидит клиент", 18f, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
    })

    /** Sets the activity's content to [top], the scrolling content and the footer. */
    private fun screen(activity: Activity, top: View): Frame {
        val content = column(activity).apply { setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 16)) }
        val scroll = ScrollView(activity).apply { isFillViewport = true; addView(content) }
        val footer = column(activity).apply {
            setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 16))
            background = shape(activity, 0xF2FFFFFF.toInt(), 0, 0x221F4A34)
        }
        activity.setContentView(column(activity).apply {
            background = gradient(activity, intArrayOf(0xFFF4F7F1.toInt(), 0xFFE4EEDF.toInt()), 0)
            setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), 0)
            addView(top, LinearLayout.LayoutParams(-1, -2))
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(footer, LinearLayout.LayoutParams(-1, -2))
        })
        return Frame(scroll, content, footer)
    }
}
