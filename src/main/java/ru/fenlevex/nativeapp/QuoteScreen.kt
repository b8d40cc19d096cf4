/*
 * Runs a multi-step Android wizard that builds a commercial quote (КП) for a house project. The
 * steps are city, payment and project, then an optional plot, then package with options, extras
 * and credit, then recipient contacts, followed by preview, print, text copy and link publication.
 * QuoteScreen keeps three JSON states in the store: the draft, the ui state (step, filters, flags)
 * and a per-draft catalog snapshot copied once from the shared catalog. Most edits go through
 * change(), which mutates the draft, saves it and redraws while keeping the scroll position; the
 * small callable classes at the top package such mutations. show() rebuilds frame, body and footer
 * from scratch, so held views such as grid and totalView are replaced on each redraw.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import java.math.BigDecimal
import java.text.Collator
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Changing city drops chosen options and clears extrasReviewed, so the options and the "no extras"
 * confirmation have to be made again for the new city; change() then saves and redraws.
 */
private class CityChange(
    private val screen: QuoteScreen,
) : (String) -> Unit {
    override fun invoke(value: String) = screen.change {
        screen.draft.put("city", value)
        screen.draft.remove("options")
        screen.ui.put("extrasReviewed", false)
    }
}

/**
 * For a credit payment the down payment is reset to an empty string and creditPercent is removed,
 * so credit() derives a fresh default percent. For any other payment every credit key is removed
 * from the draft.
 */
private class PaymentChange(
    private val screen: QuoteScreen,
) : (String) -> Unit {
    override fun invoke(value: String) = screen.change {
        screen.draft.put("payment", value)
        if (QuoteCalculator.isCreditPayment(value)) {
            screen.draft.put("down", "")
            screen.draft.remove("creditPercent")
        } else {
            screen.draft.remove("creditProgram")
            screen.draft.remove("months")
            screen.draft.remove("creditPercent")
            screen.draft.remove("down")
        }
    }
}

/**
 * Stores the plot size in sotkas. Under a credit payment it also copies that plot option's down
 * value into the draft. It does not save by itself; pickPlot runs it inside change().
 */
private class PlotChange(
    private val screen: QuoteScreen,
    private val value: Int,
) : () -> Unit {
    override fun invoke() {
        val option = screen.model().plotOption(value)
        screen.draft.put("plot", value)
        if (QuoteCalculator.isCreditPayment(screen.model().payment())) {
            screen.draft.put("down", option.down)
        }
    }
}

/**
 * Clears both options and extras. extrasReviewed takes the checkbox value, so ticking "Без допов"
 * leaves an empty, confirmed selection. Unticking leaves it empty but unconfirmed, which disables
 * Next on step 2.
 */
private class ExtrasChange(
    private val screen: QuoteScreen,
    private val value: Boolean,
) : () -> Unit {
    override fun invoke() {
        screen.draft.remove("options")
        screen.draft.remove("extras")
        screen.ui.put("extrasReviewed", value)
    }
}

/**
 * The selections are copied through toString, so the edit happens on a separate JSONObject that is
 * then written back under "extras". Ticking a line sets its quantity to 1.0 and unticking removes
 * it; either way the extras count as reviewed.
 */
private class ExtraChange(
    private val model: QuoteModel,
    private val line: Map<String, String>,
    private val value: Boolean,
    private val screen: QuoteScreen,
) : () -> Unit {
    override fun invoke() {
        screen.ui.put("extrasReviewed", true)
        val selections = JSONObject(model.selections().toString())
        if (value) selections.put(line.getValue("id"), 1.0)
        else selections.remove(line.getValue("id"))
        screen.draft.put("extras", selections)
    }
}

/**
 * Options that share a non-blank group are mutually exclusive. With group members a and b and
 * options {a: true}, enabling b first removes a and b and then yields {b: true}. An option with a
 * blank group is toggled on its own.
 */
private class OptionChange(
    private val model: QuoteModel,
    private val option: QuoteModel.Option,
    private val value: Boolean,
    private val screen: QuoteScreen,
) : () -> Unit {
    override fun invoke() {
        val options = JSONObject(model.selectedOptions().toString())
        if (value) {
            if (option.group.isNotBlank()) {
                model.options().filter { it.group == option.group }.forEach {
                    options.remove(it.key)
                }
            }
            options.put(option.key, true)
        } else {
            options.remove(option.key)
        }
        screen.draft.put("options", options)
    }
}

/**
 * Accepts a comma as the decimal mark, so "1,5" is stored as 1.5. "0", an empty string or
 * unparsable text remove the line instead. Only the footer total is refreshed, without a redraw,
 * so the quantity field being typed in keeps its focus.
 */
private class QtyChange(
    private val model: QuoteModel,
    private val line: Map<String, String>,
    private val screen: QuoteScreen,
) : (String) -> Unit {
    override fun invoke(value: String) {
        val selections = JSONObject(model.selections().toString())
        value.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }?.let { selections.put(line.getValue("id"), it) }
            ?: selections.remove(line.getValue("id"))
        screen.draft.put("extras", selections)
        screen.updateTotal()
    }
}

/**
 * Shares a text message built from the publication number n, its action and its expiry. getString
 * and getLong throw JSONException when n or expires_at is missing.
 */
private class SharePublication(
    private val enriched: JSONObject,
    private val screen: QuoteScreen,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, QuoteShare.linkMessage(
                screen.model(),
                "https://quotes.example/kp/${enriched.getString("n")}",
                enriched.optString("action"),
                enriched.getLong("expires_at"),
            ))
        screen.activity.startActivity(Intent.createChooser(intent, "Отправить КП"))
    }
}

/**
 * Choosing a program removes the chosen months, so a term has to be picked again for the new
 * program.
 */
private class CreditSelected(
    private val programs: List<String>,
    private val screen: QuoteScreen,
) : android.widget.AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        // The spinner reports its initial selection too; only a real change redraws.
        if (programs[position] == screen.model().creditProgram()) return
        screen.change {
            screen.draft.put("creditProgram", programs[position])
            screen.draft.remove("months")
        }
    }

    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
}

/**
 * months comes from a term's "месяцы" label; toInt throws NumberFormatException when that label is
 * not an integer.
 */
private class CreditTermChange(
    private val screen: QuoteScreen,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        screen.draft.put("months", value.toInt())
    }
}


/**
 * Every store key is scoped by owner and draftId. synchronize starts a data sync and back leaves
 * the screen; both are supplied by the host.
 */
internal class QuoteScreen(
    internal val activity: Activity,
    private val store: LocalStore,
    private val media: CatalogueMedia,
    private val owner: Long,
    private val draftId: String,
    private val synchronize: () -> Unit,
    private val back: () -> Unit,
) {
    private val style get() = QuoteWizardStyle

    /**
     * Pins a catalog to this draft. On first open the shared "catalog:$owner" is copied under the
     * per-draft key, so later syncs do not change this draft's prices until recalculate(). The
     * value is null when neither key exists.
     */
    private var catalog: JSONObject? = (store.get("quote-catalog:$owner:$draftId") ?: store.get("catalog:$owner")?.also { store.put("quote-catalog:$owner:$draftId", it) })?.let(::JSONObject)
    private val key = "quote:$owner:$draftId"
    internal val draft = store.get(key)?.let(::JSONObject) ?: JSONObject()
    private val uiKey = "quote-ui:$owner:$draftId"
    /**
     * A draft that already has a product reopens on step 3 (recipient), and a new draft starts at
     * step 1.
     */
    internal val ui = store.get(uiKey)?.let(::JSONObject) ?: JSONObject().put("step", if (draft.has("product")) "3" else "1")
    private lateinit var frame: QuoteWizardStyle.Frame
    private lateinit var body: LinearLayout
    private lateinit var footer: LinearLayout
    private var grid: LinearLayout? = null
    private var totalView: TextView? = null
    private var totalMeta: TextView? = null
    private var totalSub: TextView? = null
    private var readyLabel: TextView? = null
    private var photoStatus: TextView? = null
    private var loadingStatus = ""
    /**
     * The draft serialized without "issued", used by save() to tell real edits from repeated
     * saves.
     */
    private var lastContent = JSONObject(draft.toString()).apply { remove("issued") }.toString()
    var onNewQuote: (() -> Unit)? = null

    /**
     * Does nothing if the screen was never built or is detached. A catalog is adopted only when
     * none was pinned. If an EditText has focus, a full redraw would rebuild it and drop the
     * focus, so only the status label is refreshed.
     */
    fun refreshAfterSync() {
        if (!::body.isInitialized || !body.isAttachedToWindow) return
        if (catalog == null) {
            catalog = store.get("catalog:$owner")?.also { store.put("quote-catalog:$owner:$draftId", it) }?.let(::JSONObject)
        }
        if (activity.currentFocus is EditText) updateLoadingStatus(loadingStatus) else redraw()
    }

    /**
     * The status is stored even while no label exists, and buildFooter and preview replay it. The
     * label is hidden once every media item of the selection is present locally.
     */
    fun updateLoadingStatus(status: String) {
        loadingStatus = status
        val label = photoStatus ?: return
        val missing = model().media().filter { !media.isPresent(it.getString("sha256")) }
        label.visibility = if (missing.isEmpty()) View.GONE else View.VISIBLE
        if (missing.isNotEmpty()) {
            // Catalog progress and interrupted messages are shown as given. Otherwise the
            // remaining size is rounded up to whole MiB: 1 byte gives (1 + 1048575) / 1048576 = 1,
            // and 1048577 bytes give 2.
            val text = if (status.startsWith("Каталог:") || status.contains("прервано")) status
            else "Фото для PDF · осталось ${((missing.sumOf { it.getLong("size") } + (1 shl 20) - 1) / (1 shl 20))} МБ · загрузить"
            label.text = text
        }
    }

    private var cachedModel: QuoteModel? = null
    private var modelCatalog: JSONObject? = null
    /**
     * Rebuilds the model only when catalog is a different object (checked by identity), as after
     * recalculate() or the first catalog adoption. checkNotNull throws IllegalStateException while
     * catalog is null, so callers test catalog first.
     */
    internal fun model(): QuoteModel {
        if (modelCatalog !== catalog) {
            cachedModel = QuoteModel(checkNotNull(catalog), draft)
            modelCatalog = catalog
        }
        return checkNotNull(cachedModel)
    }
    // The issue time is refreshed only when the rest of the draft has changed.
    internal fun save() {
        val content = JSONObject(draft.toString()).apply { remove("issued") }.toString()
        // lastContent moves only when a stamp is written, so saving with no edits since the last
        // stamp keeps the old time. A draft that has no stamp yet always gets one.
        if (content != lastContent || !draft.has("issued")) {
            draft.put("issued", System.currentTimeMillis())
            lastContent = content
        }
        store.put(key, draft.toString())
    }
    internal fun saveUi() = store.put(uiKey, ui.toString())
    /**
     * The old scroll offset is restored in a posted call because the new content is laid out only
     * after show() returns. resetScroll is used when the project list changes.
     */
    private fun redraw(resetScroll: Boolean = false) {
        // Only the fallback body was built so far, so there is no scroll to keep.
        if (!::frame.isInitialized) return show()
        val position = if (resetScroll) 0 else frame.scroll.scrollY
        show()
        frame.scroll.post { frame.scroll.scrollTo(0, position) }
    }
    /**
     * The order matters: the mutation runs first, save() stamps and persists it, and redraw() then
     * builds from the new state.
     */
    internal fun change(action: () -> Unit) { action(); save(); redraw() }

    private fun spacer(height: Int = 8) = body.addView(View(activity), LinearLayout.LayoutParams(1, style.dp(activity, height)))

    private fun label(value: String, size: Float = 14f) {
        body.addView(style.text(activity, value, size).apply { setTextColor(style.muted) }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = style.dp(activity, 6) })
    }

    private fun fieldLabel(value: String, size: Float = 14f) {
        body.addView(style.text(activity, value, size).apply { typeface = style.font(activity, 600); setTextColor(style.muted) }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = style.dp(activity, 6) })
    }

    private fun heading(value: String) = body.addView(style.text(activity, value, 16f, bold = true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = style.dp(activity, 10) })
    private fun button(value: String, primary: Boolean = false, action: () -> Unit) = body.addView(style.button(activity, value, primary, action = action), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = style.dp(activity, 8) })
    private fun backButton(value: String = "Назад", action: () -> Unit) = button(value, action = action)
    /**
     * Each keystroke writes the text into the draft as a string, saves and refreshes the footer
     * without a redraw, so the field keeps focus while typing.
     */
    private fun field(title: String, name: String, hint: String = "", number: Boolean = false) = fieldLabel(title).run {
        body.addView(style.input(activity, draft.optString(name), hint, number).apply {
            if (name in setOf("phone", "clientPhone")) inputType = InputType.TYPE_CLASS_PHONE
            if (name == "managerMax") inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            contentDescription = title
            addTextChangedListener(watch { draft.put(name, it); save(); updateTotal() })
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = style.dp(activity, 12) })
    }

    private fun watch(action: (String) -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = action(s?.toString().orEmpty())
    }

    /**
     * An empty item list adds nothing, not even the label. A selection runs inside change(), so it
     * is saved and redrawn.
     */
    private fun choice(title: String, items: List<Pair<String, String>>, selected: String, compact: Boolean = false, action: (String) -> Unit) {
        if (items.isEmpty()) return
        fieldLabel(title, if (compact) 12f else 14f)
        body.addView(style.select(activity, items, selected, compact) { change { action(it) } }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = style.dp(activity, 8) })
    }
    /**
     * Temporarily points body at each new column so the helper builders (label, choice, field) add
     * their views there. body is restored before the row of columns is added to the original body.
     */
    private fun columns(vararg builders: () -> Unit) {
        val previous = body
        val containers = builders.map { build ->
            style.column(activity).also { body = it; build() }
        }
        body = previous
        previous.addView(style.row(activity, *containers.toTypedArray()))
    }

    private val typeNames = mapOf("модульный" to "Модульный дом", "каркас" to "Каркасный дом", "поселок" to "Дом в посёлке", "баня" to "Модульная баня", "газоблок" to "Дом из газоблока")
    private val typeShort = mapOf("модульный" to "Модуль", "каркас" to "Каркас", "поселок" to "Посёлок", "баня" to "Баня", "газоблок" to "Газоблок")
    /**
     * The media folder identifies a project across its package variants; the project name is used
     * when the folder is blank.
     */
    private fun groupKey(row: Map<String, String>) = row["папка_медиа"]?.takeIf { it.isNotBlank() } ?: row["название_проекта"].orEmpty()
    /**
     * Picks the first package found in this priority order. A group holding "Стандарт" and
     * "Комфорт" yields "Комфорт"; with no listed label the first row is used. groupBy never
     * produces empty groups, so first() has a row to return.
     */
    private fun preferred(rows: List<Map<String, String>>) =
        listOf("Комфорт", "Предчистовая", "Всё включено", "Стандарт", "Черновая").firstNotNullOfOrNull { label -> rows.firstOrNull { QuoteCalculator.packageLabel(it) == label } } ?: rows.first()

    /**
     * A null total means the price is not known.
     */
    private fun house(row: Map<String, String>, current: QuoteModel = model()) = current.house(row).total

    private fun priceLabel(row: Map<String, String>, current: QuoteModel = model()) = house(row, current)?.let { "${QuotePdf.money(it)} ₽" } ?: "Цена уточняется"

    /**
     * The plot step appears only for village products.
     */
    private fun flow(): List<String> = if (model().village()) listOf("1", "plot", "2", "3") else listOf("1", "2", "3")
    /**
     * A saved step missing from the current flow, such as "plot" after switching to a non-village
     * project, falls back to step 1.
     */
    private fun step() = ui.optString("step", "1").takeIf { it in flow() } ?: "1"
    /**
     * Any navigation also leaves the client preview.
     */
    private fun go(target: String) { ui.put("step", target).put("preview", false); saveUi(); show() }

    /**
     * Starts a new quote through onNewQuote when the host set it; otherwise it leaves the screen.
     */
    private fun reset() = AlertDialog.Builder(activity)
        .setTitle("Создать новое КП?")
        .setMessage("Текущий черновик сохранён.")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Новое КП") { _, _ -> onNewQuote?.invoke() ?: back() }
        .show()

    fun show() {
        // Without a catalog or with no products, a fallback screen offers a data refresh instead
        // of the wizard.
        if (catalog == null || model().products.isEmpty()) {
            body = NativeStyle.body(activity, "Генератор КП")
            label("Подключитесь к сети и загрузите каталог")
            button("Обновить данные") { synchronize() }
            backButton(action = back)
            return
        }
        // Default selection for a new draft: the preferred package of group "midland-36" (or of
        // the first group), the city marked as head office (or the first city), and cash payment.
        if (!draft.has("product")) {
            val current = model()
            val groups = current.products.groupBy(::groupKey)
            val product = preferred(groups["midland-36"] ?: groups.values.first())
            draft.put("product", product.getValue("id_проекта"))
                .put("city", current.cities.firstOrNull { it["главный_офис"] == "да" }?.get("id") ?: current.cities.first().getValue("id"))
                .put("payment", "cash")
            save()
        }
        // A product id that the pinned catalog no longer lists stops the wizard here.
        if (model().products.none { it["id_проекта"] == draft.optString("product") }) {
            body = NativeStyle.body(activity, "Генератор КП")
            label("Проект недоступен в сохранённом каталоге")
            backButton(action = back)
            return
        }
        photoStatus = null
        frame = style.frame(activity, ::reset, back).also { body = it.content; footer = it.footer }
        // Stores the distinct media hashes of the current selection under the owner's
        // catalog-priority key.
        store.put("catalog-priority:$owner", JSONArray(model().media().map { it.getString("sha256") }.distinct()).toString())
        // The preview builds its own frame and footer, so it returns before the step body and
        // footer are built.
        if (ui.optBoolean("preview")) return preview()
        // Any step other than "1", "2" or "plot" shows the recipient step.
        when (step()) { "1" -> pickProject(); "2" -> packages(); "plot" -> pickPlot(); else -> recipient() }
        buildFooter()
        (activity as? NativeNavigationHost)?.nativeBack = {
            val flow = flow(); val index = flow.indexOf(step())
            if (index > 0) go(flow[index - 1]) else back()
        }
    }

    private fun pickProject() {
        val current = model()
        columns(
            { choice("Город", current.cities.map { it.getValue("id") to (it["название"] ?: "") }, current.city().getValue("id"), true, CityChange(this)) },
            { choice("Оплата", current.payments.map { it.getValue("id") to (it["название"] ?: it["клиенту"] ?: "") }, current.payment(), true, PaymentChange(this)) },
        )
        // The credit block also appears under city and payment whenever the payment is a credit
        // one.
        if (QuoteCalculator.isCreditPayment(current.payment())) credit()
        val search = style.input(activity, ui.optString("search"), "Поиск по названию…").apply {
            contentDescription = "Поиск проекта"
        }
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(style.text(activity, "Проект", 16f, true), LinearLayout.LayoutParams(-2, -2).apply { marginEnd = style.dp(activity, 12) })
            addView(search, LinearLayout.LayoutParams(0, -2, 1f))
        }.also(body::addView)
        spacer(6)
        val groups = current.products.groupBy(::groupKey).values.toList()
        // A type chip appears only if at least one project group has that type, judged by the
        // group's first row. Its count is the number of such groups, and "Все" counts all groups.
        val allTypes = listOf("" to "Все") + typeShort.toList().filter { (key, _) -> groups.any { it.first()["тип_строения"] == key } }
        LinearLayout(activity).apply {
            for ((key, label) in allTypes) {
                val count = if (key.isBlank()) groups.size else groups.count { it.first()["тип_строения"] == key }
                addView(style.button(activity, "$label $count", ui.optString("type") == key, compact = true) {
                    // Changing the type filter redraws with the scroll reset, because the list
                    // content changes.
                    ui.put("type", key); saveUi(); redraw(true)
                }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = style.dp(activity, 6) })
            }
        }.let { body.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(it) }) }
        spacer(6)
        LinearLayout(activity).apply {
            gravity = Gravity.END
            for ((key, label) in listOf("tiles" to "Плитки", "list" to "Список")) {
                addView(style.button(activity, label, ui.optString("view", "tiles") == key, compact = true) {
                    ui.put("view", key); saveUi(); redraw()
                }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = style.dp(activity, 6) })
            }
            val sortLabel = if (ui.optString("priceSort") == "desc") "Цена ↓" else "Цена ↑"
            addView(style.button(activity, sortLabel, compact = true) {
                // The sort toggles between "asc" and "desc" and becomes "asc" when unset. Only the
                // grid is re-rendered, so the rest of the screen keeps its state.
                ui.put("priceSort", if (ui.optString("priceSort") == "asc") "desc" else "asc")
                saveUi(); renderGrid()
            })
        }.also(body::addView)
        spacer(6)
        grid = style.column(activity).also(body::addView)
        renderGrid()
        // The listener is attached after the field was created with its saved text, so that
        // initial text does not trigger a re-render.
        search.addTextChangedListener(watch { ui.put("search", it); saveUi(); renderGrid() })
    }

    private fun renderGrid() {
        val target = grid ?: return
        target.removeAllViews()
        val current = model()
        val query = ui.optString("search").trim()
        val type = ui.optString("type")
        val collator = Collator.getInstance(Locale.forLanguageTag("ru"))
        // Optional price order (unpriced projects last), then by project name.
        val comparator = Comparator<List<Map<String, String>>> { left, right ->
            val leftPrice = house(preferred(left), current)
            val rightPrice = house(preferred(right), current)
            val byPrice = when {
                // Prices are compared only once a sort is chosen, and an unpriced project goes
                // last in both directions. With "asc", 5 000 000 against null returns -1, so the
                // priced one comes first.
                ui.optString("priceSort").isBlank() || leftPrice == null && rightPrice == null -> 0
                leftPrice == null -> 1
                rightPrice == null -> -1
                ui.optString("priceSort") == "desc" -> rightPrice.compareTo(leftPrice)
                else -> leftPrice.compareTo(rightPrice)
            }
            if (byPrice != 0) byPrice
            else collator.compare(left.first()["название_проекта"].orEmpty(), right.first()["название_проекта"].orEmpty())
        }
        // Groups are sorted first and filtered afterwards. The search matches, case-insensitively,
        // the project name joined with its full type name, so "баня" also finds projects of type
        // баня through "Модульная баня".
        val rows = current.products.groupBy(::groupKey).values.sortedWith(comparator).filter { product ->
            val row = product.first()
            (type.isBlank() || row["тип_строения"] == type) && "${row["название_проекта"].orEmpty()} ${typeNames[row["тип_строения"]]}".contains(query, true)
        }
        // Indexes catalog media by path so photo candidates can be looked up directly.
        val media = catalog!!.getJSONArray("media").let { array -> (0 until array.length()).map(array::getJSONObject).associateBy { it.getString("path") } }
        // Two cards per row only in tile view and at a font scale of at most 1.3; larger fonts get
        // one card per row.
        val compact = ui.optString("view", "tiles") != "list" && activity.resources.configuration.fontScale <= 1.3f
        val perRow = if (compact) 2 else 1
        rows.chunked(perRow).forEach { items ->
            LinearLayout(activity).apply {
                items.forEach { product ->
                    val selected = product.any { it["id_проекта"] == draft.optString("product") }
                    // The selected card shows the package actually chosen; other cards show their
                    // preferred package.
                    val row = if (selected) current.row() else preferred(product)
                    val folder = row["папка_медиа"].orEmpty()
                    // Photo candidates are the thumbnail, the first golden render and the hero URL
                    // path after "/media/" with any query removed. Only paths known to the catalog
                    // are kept, and the first one already downloaded is used.
                    val photos = listOf(
                        "$folder/thumb.jpg", "$folder/golden/01.jpg", row["фото_hero_url"].orEmpty().substringAfter("/media/", "").substringBefore('?'),
                    ).mapNotNull(media::get)
                    val photo = photos.firstOrNull { this@QuoteScreen.media.isPresent(it.getString("sha256")) }
                    val horizontal = ui.optString("view", "tiles") == "list"
                    style.column(activity).apply {
                        if (horizontal) { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                        setPadding(style.dp(activity, 6), style.dp(activity, 6), style.dp(activity, 6), style.dp(activity, 10))
                        background = if (selected) style.gradient(activity, intArrayOf(0xCCFFFFFF.toInt(), 0x6BC8D9C0), 14)
                            else style.shape(activity, 0x80FFFFFF.toInt())
                        if (selected) background = style.shape(activity, 0xCBE4EFDF.toInt(), 14, Color.argb(140, 31, 74, 52))
                        isClickable = true; isFocusable = true
                        contentDescription = "Выбрать ${product.first()["название_проекта"]}"
                        addView(QuoteCatalogueThumb(activity, this@QuoteScreen.media, photo?.getString("sha256")).apply {
                            background = style.shape(activity, style.forest, 10, 0); clipToOutline = true
                        }, LinearLayout.LayoutParams(if (horizontal) style.dp(activity, 48) else -1, style.dp(activity, if (horizontal) 48 else 88)).apply {
                            if (horizontal) marginEnd = style.dp(activity, 8) else bottomMargin = style.dp(activity, 7)
                        })
                        addView(style.column(activity).apply {
                            addView(style.text(activity, product.first()["название_проекта"].orEmpty(), 14f, true).apply { maxLines = 2; minLines = 1 })
                            addView(style.text(activity, listOf(typeNames[row["тип_строения"]], QuoteCalculator.packageLabel(row)).filterNotNull().joinToString(" · "), 12f).apply { setTextColor(style.muted) })
                            addView(style.text(activity, priceLabel(row, current) + if (selected) " · выбран" else "", 12f, true))
                            val area = QuoteCalculator.area(row)
                            val selectedPrice = house(row, current)
                            // Price per square metre, for example 6 000 000 / 60 = 100 000 ₽/м².
                            // It is omitted when the area is zero or the price is unknown.
                            if (area > 0 && selectedPrice != null) addView(style.text(activity, "${QuotePdf.money(selectedPrice / area)} ₽/м²", 11f).apply { setTextColor(style.muted) })
                        }, if (horizontal) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-1, -2))
                        // Picking another project clears options, extras, plot and down payment,
                        // because they belong to the previous project. Tapping the already
                        // selected card only sets confirmed, which shows the Next button on step
                        // 1.
                        setOnClickListener {
                            if (!selected) {
                                draft.put("product", row.getValue("id_проекта"))
                                draft.remove("options")
                                draft.remove("extras")
                                draft.remove("plot")
                                draft.remove("down")
                                ui.put("extrasReviewed", false)
                            }
                            ui.put("confirmed", true); save(); saveUi(); redraw()
                        }
                    }.let { addView(it, LinearLayout.LayoutParams(0, -2, 1f).apply { if (childCount > 0) marginStart = style.dp(activity, 6) }) }
                }
                // An empty filler of the same weight keeps the last, lone tile at half width.
                if (items.size < perRow) addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = style.dp(activity, 6) })
            }.also { target.addView(it, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = style.dp(activity, 6) }) }
        }
        if (rows.isEmpty()) target.addView(style.text(activity, "Ничего не найдено"))
    }

    /**
     * Each plot shows size times the per-sotka price, for example 6 × 260 000 = 1 560 000 ₽. Only
     * ticking acts; unticking a plot changes nothing.
     */
    private fun pickPlot() {
        heading("Участок")
        label("Стоимость сотки — 260 000 ₽")
        listOf(6 to "Мини · 6 соток", 11 to "Макси · 11 соток").forEach { (value, title) ->
            body.addView(style.check(activity, title, draft.optInt("plot") == value, "${QuotePdf.money(value * 260_000.0)} ₽") { active -> if (active) change(PlotChange(this, value)) })
            spacer()
        }
    }

    private fun packages() {
        val current = model()
        heading("Комплектация и опции")
        // The package list is limited to rows of the current project group. Switching package
        // clears options and extras and unconfirms the extras review.
        choice("Комплектация", current.products.filter { groupKey(it) == groupKey(current.row()) }.map { it.getValue("id_проекта") to "${QuoteCalculator.packageLabel(it)} — ${priceLabel(it, current)}" }, draft.getString("product")) { value ->
            draft.put("product", value)
            draft.remove("options")
            draft.remove("extras")
            ui.put("extrasReviewed", false); saveUi()
        }
        val extras = current.extras()
        val options = current.options()
        if (extras.isNotEmpty() || options.isNotEmpty()) {
            heading(if (extras.isNotEmpty()) "Допы" else "Опции")
            // "Без допов" is shown ticked only when the review was confirmed and neither extras
            // nor options are selected.
            val noExtras = ui.optBoolean("extrasReviewed") && current.selections().length() == 0 && draft.optJSONObject("options")?.length().let { it == null || it == 0 }
            body.addView(style.check(activity, "Без допов", noExtras, "Только комплектация, ничего не добавляем") { value -> change(QuoteScreenClearExtras(this, value)) })
            spacer()
        }
        for (option in options) {
            val selected = draft.optJSONObject("options")?.optBoolean(option.key) == true
            body.addView(style.check(activity, option.title, selected, "${if (option.from) "от " else ""}${QuotePdf.money(option.price)} ₽") { active -> change(QuoteScreenToggleOption(current, option, active, this)) })
            spacer()
        }
        for (line in extras) {
            val value = current.selections().optDouble(line.getValue("id"), 0.0)
            body.addView(style.check(activity, line["title"].orEmpty(), value > 0, "${QuotePdf.money(QuoteModel.num(line["price"]))} ₽ / ${line["unit_label"]}") { active -> change(QuoteScreenToggleExtra(current, line, active, this)) })
            // The quantity field appears only for selected lines. stripTrailingZeros shows 2.0 as
            // "2" and 1.50 as "1.5".
            if (value > 0) body.addView(style.input(activity, BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(), "Количество", true).apply {
                contentDescription = "Количество: ${line["title"]}"
                addTextChangedListener(watch(QuoteScreenQtyInput(current, line, this@QuoteScreen)))
            }, LinearLayout.LayoutParams(style.dp(activity, 110), -2).apply { topMargin = style.dp(activity, 6) })
            spacer()
        }
        if (QuoteCalculator.isCreditPayment(current.payment())) credit()
    }

    /**
     * Draws the program spinner, the down payment percent field, the term buttons and a monthly
     * payment or error line.
     */
    private fun credit() {
        val current = model()
        label("Программа")
        val programs = current.creditPrograms()
        body.addView(Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, programs)
            // A program missing from the list gives indexOf -1, which is coerced to the first
            // item.
            setSelection(programs.indexOf(current.creditProgram()).coerceAtLeast(0))
            onItemSelectedListener = QuoteScreenCreditListener(programs, this@QuoteScreen)
        })
        // The default percent is the credit's down payment over the total, for example 600 000 ×
        // 100 / 6 000 000 = 10.0. Without a computed credit it is 10.0. It is written into the
        // draft without a save.
        if (!draft.has("creditPercent")) draft.put("creditPercent", current.credit()?.let { it.down * 100.0 / current.total() } ?: 10.0)
        field("Первоначальный взнос, %", "creditPercent", "10", true)
        label("Срок")
        LinearLayout(activity).apply {
            for (term in current.creditTerms()) {
                val months = term["месяцы"].orEmpty()
                // The term whose months equal the current credit spec's months is shown as
                // selected.
                addView(style.button(activity, "$months мес.", current.creditSpec()?.get("месяцы") == months, compact = true) { change(QuoteScreenMonthsChange(this@QuoteScreen, months)) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = style.dp(activity, 4) })
            }
        }.also(body::addView)
        spacer()
        val credit = current.credit()
        // Credit errors are joined into one line and replace the monthly amount.
        if (credit != null) label(credit.errors.takeIf { it.isNotEmpty() }?.joinToString(". ") ?: "${QuotePdf.money(credit.monthly)} ₽ / мес.")
    }

    private fun recipient() {
        heading("Кому отправляем")
        field("Клиент", "client", "Имя клиента")
        field("Телефон клиента", "clientPhone", "+7 …")
        field("Менеджер", "manager", "Ваше имя")
        field("Телефон менеджера", "phone", "Телефон менеджера")
        field("MAX менеджера", "managerMax", "max.ru/u/…")
        // Toggles the publication and catalog block and persists the choice in ui.
        button(if (ui.optBoolean("more")) "Скрыть дополнительные действия" else "Публикация и каталог") {
            ui.put("more", !ui.optBoolean("more")); saveUi(); redraw()
        }
        if (ui.optBoolean("more")) publication(model())
    }

    /**
     * Refreshes the footer views in place without rebuilding them; each update is skipped while
     * its view is null. With 3 lines the extras count is 3 - 1 = 2, shown as "+ 2 доп.".
     */
    internal fun updateTotal() {
        catalog ?: return
        val current = model()
        val credit = current.credit()
        totalMeta?.text = current.row()["название_проекта"].orEmpty()
        val extrasCount = (current.lines().size - 1).coerceAtLeast(0)
        totalSub?.text = current.pricingError().ifEmpty {
            val addonsLabel = if (extrasCount == 0) "базовая комплектация" else "+ $extrasCount доп."
            "$addonsLabel · ${current.city()["название"]}"
        }
        // A pricing error wins over a valid credit, which wins over the plain total. "от" is shown
        // when any line's price is a lower bound.
        val amount = when {
            current.pricingError().isNotEmpty() -> "Цена уточняется"
            credit != null && credit.errors.isEmpty() -> "${QuotePdf.money(credit.monthly)} ₽ / мес."
            else -> "${if (current.lines().any { it.from }) "от " else ""}${QuotePdf.money(current.total())} ₽"
        }
        totalView?.text = amount
        // The payload builder is used only as a validator: an IllegalArgumentException means the
        // quote is incomplete, and a pricing error is reported before missing contacts.
        readyLabel?.let { ready ->
            ready.text = try {
                QuotePublication.payload(current, false)
                "КП готово"
            } catch (e: IllegalArgumentException) {
                if (current.pricingError().isNotEmpty()) "Проверьте площади" else "Заполните контакты"
            }
        }
    }

    /**
     * Rebuilds the footer: photo status, summary and total, an optional refresh of the price list,
     * and the navigation for the current step.
     */
    private fun buildFooter() {
        footer.removeAllViews()
        photoStatus = style.text(activity, "", 12f).apply {
            setTextColor(style.muted); setOnClickListener { synchronize() }; setPadding(0, 0, 0, style.dp(activity, 6))
        }.also { footer.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        updateLoadingStatus(loadingStatus)
        val summary = style.text(activity, "", 13f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val meta = style.text(activity, "", 12f).apply { setTextColor(style.muted); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val total = style.text(activity, "", 22f, true).apply { setTextColor(style.forest); maxLines = 1; TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 16, 22, 1, TypedValue.COMPLEX_UNIT_SP) }
        totalView = total
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(style.column(activity).apply { addView(summary); totalMeta = summary; addView(meta); totalSub = meta }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(total, LinearLayout.LayoutParams(0, -2, 1.1f).apply { marginStart = style.dp(activity, 8) })
        }.also(footer::addView)
        updateTotal()
        // Syncs and then recalculates the draft against the shared catalog.
        if (model().pricingError().isNotEmpty()) footer.addView(style.button(activity, "Обновить прайс", compact = true) { synchronize(); recalculate() })
        val current = step()
        val flow = flow()
        val index = flow.indexOf(current)
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (index > 0) addView(style.button(activity, "Назад") { go(flow[index - 1]) }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = style.dp(activity, 8) })
            when (current) {
                "1" -> if (ui.optBoolean("confirmed")) addView(style.button(activity, "Далее · ${if (flow[index + 1] == "plot") "участок" else "комплектация"}", true) {
                    val product = model()
                    if (product.pricingError().isNotEmpty()) return@button toast(product.pricingError())
                    go(flow[index + 1])
                }, LinearLayout.LayoutParams(0, -2, 1f))
                "plot" -> addView(style.button(activity, "Далее · комплектация", true) {
                    val product = model()
                    if (product.pricingError().isNotEmpty()) return@button toast(product.pricingError())
                    // Only the two offered sizes, 6 and 11, count as a chosen plot.
                    if (draft.optInt("plot") !in setOf(6, 11)) return@button toast("Выберите участок")
                    go("2")
                }, LinearLayout.LayoutParams(0, -2, 1f))
                "2" -> {
                    val next = style.button(activity, "Далее · получатель", true) {
                        val product = model(); val credit = product.credit()
                        if (product.pricingError().isNotEmpty()) toast(product.pricingError())
                        else if (credit != null && credit.errors.isNotEmpty()) toast("Проверьте условия кредита")
                        else go(flow[index + 1])
                    }
                    // With extras or options available, Next stays disabled until the extras
                    // review is confirmed; && binds tighter than ||.
                    next.isEnabled = model().extras().isEmpty() && model().options().isEmpty() || ui.optBoolean("extrasReviewed")
                    next.alpha = if (next.isEnabled) 1f else .48f
                    addView(next, LinearLayout.LayoutParams(0, -2, 1f))
                }
                else -> {
                    val ready = style.text(activity, "", 13f, true).apply { gravity = Gravity.CENTER; setTextColor(style.muted) }
                    readyLabel = ready
                    addView(ready, LinearLayout.LayoutParams(0, -2, 1f))
                    // Called again because the earlier updateTotal ran before readyLabel existed.
                    updateTotal()
                    addView(style.button(activity, "Новое КП", compact = true) { reset() })
                }
            }
        }.also { footer.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = style.dp(activity, 12) }) }
        if (current == "3") {
            footer.addView(style.button(activity, "Увидит клиент", true) {
                // The persisted preview flag makes show() route to preview().
                body.clearFocus(); save(); ui.put("preview", true); saveUi(); show()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = style.dp(activity, 8) })
            footer.addView(style.row(activity, style.button(activity, "Текст", compact = true) { copyCaption() }, style.button(activity, "Ссылка", compact = true) { shareOrPublish() }, style.button(activity, "PDF / Печать", compact = true) { printQuote() }), LinearLayout.LayoutParams(-1, -2).apply { topMargin = style.dp(activity, 6) })
        }
    }

    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    /**
     * Validates the quote, checks that every photo of the selection is stored, and only then hands
     * a PDF adapter to the system print service.
     */
    private fun printQuote() {
        body.clearFocus(); save()
        val current = model()
        try {
            QuotePublication.payload(current, false)
        } catch (e: IllegalArgumentException) {
            return toast(e.message ?: "Проверьте реквизиты")
        }
        val missing = current.media().firstOrNull { !media.has(it.getString("sha256")) }
        // A missing photo starts a sync and aborts printing, so the PDF is built only with all
        // images in place.
        if (missing != null) {
            synchronize()
            return toast("Загружаются фотографии выбранного проекта")
        }
        try {
            val manager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val document = QuotePdf(current, media, activity.assets)
            manager.print(
                "Коммерческое предложение",
                document.adapter(),
                PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
            )
        } catch (e: Exception) {
            toast("Не удалось подготовить PDF. Проверьте загрузку фотографий.")
        }
    }

    /**
     * Blank parts are dropped, and the rest are joined with blank lines before being put on the
     * clipboard.
     */
    private fun copyCaption() {
        val current = model()
        if (current.pricingError().isNotEmpty()) return toast(current.pricingError())
        val content = QuoteDocumentContent(current)
        listOf(
            content.name, content.total, content.slogan, content.about,
            content.terms.joinToString("\n"), "${content.manager} · ${content.phone}",
        ).filter { it.isNotBlank() }.joinToString("\n\n").let { text ->
            activity.getSystemService(Context.CLIPBOARD_SERVICE).let { it as ClipboardManager }
                .setPrimaryClip(ClipData.newPlainText("Коммерческое предложение", text))
        }
        toast("Текст скопирован")
    }

    /**
     * Reuses the issued link when the synced snapshot has a publication for the last queued
     * command, with an unchanged payload, not closed and not expired. Otherwise it waits on a
     * pending command or queues a new publish command.
     */
    private fun shareOrPublish() {
        save()
        val current = model()
        val queued = store.get("publication:$owner:$draftId")?.let(::JSONObject)
        val enriched = store.get("snapshot:$owner")?.let(::JSONObject)?.optJSONArray("kp_publications")
            ?.let { rows -> (0 until rows.length()).map(rows::getJSONObject).firstOrNull { it.optString("command_id") == queued?.optString("command_id") } }
        try {
            val payload = QuotePublication.payload(current)
            if (enriched != null && payload.toString() == queued?.optString("payload") && !enriched.optBoolean("closed") && enriched.optLong("expires_at") > System.currentTimeMillis()) {
                // n has to be 6 to 30 digits; otherwise require throws IllegalArgumentException,
                // which is caught below and shown as a toast.
                val url = "https://quotes.example/kp/${enriched.getString("n").also { require(it.matches(Regex("[0-9]{6,30}"))) }}"
                (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Ссылка на КП", url))
                return toast("Ссылка скопирована")
            }
            if (store.unresolved(owner).any { it.optString("id") == queued?.optString("command_id") && it.optString("local_state") == "pending" }) return toast("Ссылка появится после синхронизации")
            // Publishing is only accepted for drafts priced under pricing schema 2.
            if (current.pricingSchema != 2) return toast("Пересчитайте КП по свежему каталогу перед публикацией")
            val commandId = UUID.randomUUID().toString()
            val command = JSONObject().put("id", commandId).put("type", "quote.publish").put("payload", payload)
            store.enqueue(owner, command)
            // The command id and payload are kept so that a later snapshot entry can be matched to
            // this draft and checked for changes.
            store.put("publication:$owner:$draftId", JSONObject().put("command_id", commandId).put("payload", payload.toString()).toString())
            synchronize(); toast("Ссылка появится после синхронизации")
        } catch (e: IllegalArgumentException) {
            toast(e.message ?: "Проверьте реквизиты")
        }
    }

    /**
     * A pricing error leaves the preview and returns to the step screens. Otherwise it swaps to
     * the client frame and renders the client layout.
     */
    private fun preview() {
        val current = model()
        if (current.pricingError().isNotEmpty()) { toast(current.pricingError()); ui.put("preview", false); saveUi(); return show() }
        frame = style.clientFrame(activity) { ui.put("preview", false); saveUi(); show() }
        body = frame.content; footer = frame.footer
        val product = current.row()
        val folder = product["папка_медиа"].orEmpty() + "/"
        val media = catalog!!.getJSONArray("media")
        // "golden" is always offered; the other render modes appear only if catalog media have
        // paths under the project's folder for that mode.
        body.addView(
            style.select(activity, listOf("golden" to "Золотой час", "original" to "Летний день", "light" to "Светлый").filter { (value, _) -> value == "golden" || (0 until media.length()).any { media.getJSONObject(it).getString("path").startsWith(folder + value + "/") } }, draft.optString("renderMode", "golden"), compact = true) { value -> change { draft.put("renderMode", value) } }.also { it.contentDescription = "Рендеры" },
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = style.dp(activity, 8) },
        )
        QuoteClientLayout(activity, current, this.media, body, ui, ::saveUi) {
            // Re-renders on layout changes while keeping the scroll offset.
            val offset = frame.scroll.scrollY; show(); frame.scroll.post { frame.scroll.scrollTo(0, offset) }
        }.render()
        photoStatus = style.text(activity, "", 12f).apply { setTextColor(style.muted); setOnClickListener { synchronize() } }
            .also { footer.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        updateLoadingStatus(loadingStatus)
        footer.addView(style.button(activity, "PDF / Печать", true) { printQuote() }, LinearLayout.LayoutParams(-1, -2))
        (activity as? NativeNavigationHost)?.nativeBack = { ui.put("preview", false); saveUi(); show() }
    }

    /**
     * Shows publication state from three sources: the locally remembered command, the store's
     * unresolved commands and the snapshot's publication list, matched by command id.
     */
    private fun publication(current: QuoteModel) {
        val localKey = "publication:$owner:$draftId"
        val queued = store.get(localKey)?.let(::JSONObject)
        val queuedId = queued?.optString("command_id")
        val pending = store.unresolved(owner).firstOrNull { it.optString("id") == queuedId }
        val enriched = store.get("snapshot:$owner")?.let(::JSONObject)?.optJSONArray("kp_publications")
            ?.let { rows -> (0 until rows.length()).map(rows::getJSONObject).firstOrNull { it.optString("command_id") == queuedId } }
        // An incomplete draft counts as changed, because no payload can be built for it.
        val sameQueued = try {
            QuotePublication.payload(current).toString() == queued?.optString("payload")
        } catch (e: IllegalArgumentException) {
            false
        }
        if (enriched != null && !sameQueued) label("Черновик изменён. Для него нужна новая ссылка.")
        if (enriched != null && sameQueued && !enriched.optBoolean("closed") && enriched.optLong("expires_at") > System.currentTimeMillis()) {
            label("Выдано КП № ${enriched.getString("n")}")
            button("Поделиться выданной ссылкой", action = SharePublication(enriched, this))
            label("Изменения черновика в выданную ссылку не входят.")
        }
        if (pending != null && pending.optString("local_state") == "pending") label("Ссылка появится после синхронизации")
        else button("Выдать новую ссылку") {
            try {
                save()
                val payload = QuotePublication.payload(current)
                // Checked after the payload is built, so validation messages come first; both
                // reach the same toast.
                if (current.pricingSchema != 2) throw IllegalArgumentException("Пересчитайте КП по свежему каталогу перед публикацией")
                val commandId = UUID.randomUUID().toString()
                val command = JSONObject().put("id", commandId).put("type", "quote.publish").put("payload", payload)
                store.enqueue(owner, command)
                store.put(localKey, JSONObject().put("command_id", commandId).put("payload", payload.toString()).toString())
                synchronize(); show()
            } catch (e: IllegalArgumentException) {
                Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
            }
        }
        // An unresolved command that is no longer pending is reported as rejected.
        if (pending != null && pending.optString("local_state") != "pending") label("Публикация отклонена. Обновите каталог и пересчитайте КП.")
        button("Пересчитать по свежему каталогу") { recalculate() }
        button("Проверить публикацию") { synchronize(); show() }
    }

    /**
     * Rebuilds the draft from the shared catalog: exports the current quote, imports it against
     * the live catalog, replaces the draft contents and pins the new catalog. The live catalog has
     * to use pricing schema 2.
     */
    private fun recalculate() {
        try {
            val snapshot = store.get("catalog:$owner") ?: throw IllegalArgumentException("Сначала обновите данные")
            val live = JSONObject(snapshot)
            if (live.optInt("pricing_schema") != 2) throw IllegalArgumentException("Сначала обновите каталог")
            val payload = QuotePublication.payload(model(), false, false)
            val imported = QuoteImport.draft(payload.getJSONObject("quote"), live)
            // The draft object is cleared in place rather than replaced, because the lambdas and
            // models built earlier refer to this instance. The keys are copied to a list first,
            // since removing while iterating keys() would break the iteration.
            draft.keys().asSequence().toList().forEach(draft::remove)
            imported.keys().forEach { draft.put(it, imported.get(it)) }
            // Assigning a new catalog object makes model() rebuild, and the per-draft snapshot is
            // overwritten so the new prices stay pinned.
            catalog = live; store.put("quote-catalog:$owner:$draftId", live.toString()); save(); show()
        } catch (e: IllegalArgumentException) {
            Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
        }
    }

}
