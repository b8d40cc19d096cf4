/*
 * Builds a searchable, filterable list of project JSON objects inside a given LinearLayout. The
 * filters are a text query, a status spinner and a type spinner, and the list can be shown as rows
 * or cards and paged in steps of 30. The query, status, type, mode and limit are read from
 * LocalStore under a key made from owner and screen. Every control change calls the local draw
 * function, which writes that state back, filters the projects and rebuilds the list views.
 */
package ru.fenlevex.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONObject

/** Searchable project list with status/type filters and a row/card mode; filter state is kept per owner and screen. */
class ProjectsList(
    private val context: Context,
    private val store: LocalStore,
    private val owner: Long,
    private val role: String,
    private val dashboard: Boolean,
    private val projects: List<JSONObject>,
    private val picture: (JSONObject) -> Bitmap?,
    private val open: (JSONObject) -> Unit,
) {
    /**
     * With owner 42 on the dashboard, the key is "project-list:42:home".
     */
    private val key = "project-list:$owner:${if (dashboard) "home" else "projects"}"
    /**
     * When nothing is stored, this starts as an empty object, so each opt call below falls back to
     * its default.
     */
    private val state = store.get(key)?.let { JSONObject(it) } ?: JSONObject()
    /**
     * Maps type codes to display labels, and insertion order is kept. A code missing from the map
     * is shown as the raw code.
     */
    private val types = linkedMapOf(
        "module" to "Модульный",
        "frame" to "Каркас",
        "gasblock" to "Газоблок",
        "penopolistirol" to "Пенополистиролбетон"
    )

    /**
     * JSON null is checked first because optString turns it into the text "null", which is not
     * blank.
     */
    private fun archived(p: JSONObject): Boolean =
        !p.isNull("completed_at") && p.optString("completed_at").isNotBlank()

    fun attach(body: LinearLayout) {
        val query = NativeStyle.input(EditText(context).apply {
            hint = "Название или адрес"
            contentDescription = "Поиск объектов"
            setSingleLine()
            setText(state.optString("query"))
        })
        body.addView(query)

        // The order must match the spinner labels below, since selectedItemPosition indexes this
        // list.
        val statuses = listOf("active", "archive", "all")
        val status = NativeStyle.spinner(Spinner(context).apply { contentDescription = "Статус объектов" }).apply {
            val count = projects.count { !archived(it) }
            val archive = if (role == "client") "Сопровождение" else "Архив"
            val archiveCount = projects.count { archived(it) }
            adapter = NativeStyle.choices(context, listOf("Активные ($count)", "$archive ($archiveCount)", "Все (${projects.size})"))
            // Clients default to "all" and other roles to "active". An unknown stored value gives
            // -1, which is coerced to position 0.
            setSelection(statuses.indexOf(state.optString("status", if (role == "client") "all" else "active")).coerceAtLeast(0))
        }
        // Position 0 means all types. For projects typed frame, module and frame, the keys are
        // ["", "frame", "module"].
        val typeKeys = listOf("") + projects.map { it.optString("type") }.filter { it.isNotBlank() }.distinct().sorted()
        val type = NativeStyle.spinner(Spinner(context).apply { contentDescription = "Тип строения" }).apply {
            adapter = NativeStyle.choices(context, typeKeys.map { if (it.isBlank()) "Все типы" else types[it] ?: it })
            setSelection(typeKeys.indexOf(state.optString("type")).coerceAtLeast(0))
        }
        body.addView(NativeStyle.formGrid(context, listOf(status, type)))

        var mode = state.optString("mode", if (role in setOf("master", "foreman")) "rows" else "cards")
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // A stored limit of 90 restores three pages. A stored value below 30 is raised to 30.
        var limit = state.optInt("limit", 30).coerceAtLeast(30)
        // Saves the current state before rebuilding, so the store always holds what is shown.
        fun draw() {
            state.put("query", query.text.toString())
                .put("status", statuses[status.selectedItemPosition])
                .put("type", typeKeys[type.selectedItemPosition])
                .put("mode", mode)
                .put("limit", limit)
            store.put(key, state.toString())
            list.removeAllViews()
            val q = query.text.toString().trim()
            // For "all" any project passes the status test. Otherwise archived(p) must equal
            // whether "archive" is selected. The query is a case-insensitive substring test
            // against name or address.
            fun matches(p: JSONObject): Boolean =
                (statuses[status.selectedItemPosition] == "all" ||
                    archived(p) == (statuses[status.selectedItemPosition] == "archive")) &&
                    (type.selectedItemPosition == 0 || p.optString("type") == typeKeys[type.selectedItemPosition]) &&
                    (q.isBlank() || listOf(p.optString("name"), p.optString("address")).any { it.contains(q, true) })
            val rows = projects.filter(::matches)
            if (rows.isEmpty()) list.addView(NativeStyle.label(context, "Нет подходящих объектов"))
            rows.take(limit).forEach { p ->
                val title = p.optString("name") + if (archived(p)) {
                    " · ${if (role == "client") "Сопровождение" else "Архив"}"
                } else ""
                // A type of "frame" with address "Main st" gives "Каркас · Main st". An empty or
                // JSON-null address is dropped.
                val meta = listOf(types[p.optString("type")] ?: p.optString("type"), p.optString("address").takeIf { it != "null" }.orEmpty())
                    .filter { it.isNotBlank() }.joinToString(" · ")
                list.addView(
                    if (mode == "rows") NativeStyle.projectRow(context, title, meta, picture(p)) { open(p) }
                    else NativeStyle.projectCard(context, title, meta, picture(p)) { open(p) }
                )
            }
            // With 75 matches and a limit of 30, the button reads 45. Tapping it raises the limit
            // to 60 and redraws.
            if (rows.size > limit) list.addView(NativeStyle.button(context, "Показать ещё (${rows.size - limit})") {
                limit += 30
                draw()
            })
        }
        body.addView(NativeStyle.segmented(context, listOf("Строки", "Карточки"), if (mode == "rows") 0 else 1) {
            mode = if (it == 0) "rows" else "cards"
            draw()
        })
        body.addView(list)
        // Runs once before the listeners are attached, so the stored query set earlier does not
        // reset the limit.
        draw()
        query.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A new query starts again from the first page.
                limit = 30
                draw()
            }
        })
        listOf(status, type).forEach { spinner ->
            var previous = spinner.selectedItemPosition
            spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (previous != position) {
                        previous = position
                        limit = 30
                        draw()
                    }
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }
        }
    }
}
