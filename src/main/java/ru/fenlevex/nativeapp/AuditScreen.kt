/*
 * Builds an audit log screen from the "audit" array in data. The screen has a text search and a
 * user picker, and their state is saved per owner in LocalStore. The nested render() filters all
 * rows on each change, adds up to limit cards, and offers a button that raises limit by 50. The
 * search and spinner listeners write into the shared filter object, reset limit to 50 and call
 * render() again.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONObject

class AuditScreen(
    private val activity: Activity,
    private val store: LocalStore,
    private val owner: Long,
    private val data: JSONObject,
    private val back: () -> Unit,
) {
    fun show() {
        val content = NativeStyle.body(activity, "Журнал аудита")
        val all = data.getJSONArray("audit")
        content.addView(
            NativeStyle.label(
                activity,
                "Последние ${data.optInt("audit_limit", 2000)} записей",
                12f,
            ),
        )

        val key = "audit-filters:$owner"
        // Restores the filter saved for this owner; with no saved value, the filter starts empty.
        val filter = store.get(key)?.let(::JSONObject) ?: JSONObject()
        val rows = (0 until all.length()).map { all.getJSONObject(it) }
        val search = EditText(activity).apply {
            hint = "Поиск действия"
            setSingleLine()
            setText(filter.optString("query"))
        }.let(NativeStyle::input)
        content.addView(search)

        // The leading empty string stands for all users; the real names are distinct and sorted.
        val users = listOf("") + rows.map { it.optString("username") }.filter(String::isNotBlank).distinct().sorted()

        val userPicker = NativeStyle.spinner(Spinner(activity)).apply {
            adapter = NativeStyle.choices(activity, users.map { it.ifBlank { "Все пользователи" } })
            // A saved user missing from this list gives -1, which becomes 0, meaning all users.
            setSelection(users.indexOf(filter.optString("user")).coerceAtLeast(0))
        }
        content.addView(userPicker)

        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)

        var limit = 50
        fun render() {
            // Each render saves the filter, so it is restored the next time the screen opens.
            store.put(key, filter.toString())
            list.removeAllViews()
            val shown = rows.filter { record ->
                val user = filter.optString("user")
                // The user filter needs an exact name match.
                if (user.isNotBlank() && record.optString("username") != user) return@filter false

                // The query matches case-insensitively in any of the four fields; an empty query
                // matches every row.
                listOf("action", "details", "ip", "created_at").any { field ->
                    record.optString(field).contains(filter.optString("query"), true)
                }
            }

            shown.take(limit).forEach { record ->
                val title = "${record.optString("username")} · ${record.optString("action")}"
                // Blank values and the literal text "null" are left out of the card.
                val detail = listOf(
                    record.optString("created_at"),
                    record.optString("details"),
                    record.optString("ip"),
                ).filter { it.isNotBlank() && it != "null" }.joinToString("\n")
                list.addView(
                    NativeStyle.projectCard(activity, title, detail, null, {}),
                )
            }
            if (shown.isEmpty()) {
                list.addView(NativeStyle.label(activity, "Нет записей"))
            }
            // Example: 120 matches with limit 50 shows "Показать ещё (70)"; a click raises limit
            // to 100, leaving 20.
            if (shown.size > limit) {
                list.addView(
                    NativeStyle.button(
                        activity,
                        "Показать ещё (${shown.size - limit})",
                    ) {
                        limit += 50
                        render()
                    },
                )
            }
        }

        search.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    value: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    value: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Each keystroke starts paging again from 50 rows.
                    filter.put("query", value.toString())
                    limit = 50
                    render()
                }

                override fun afterTextChanged(value: Editable?) {}
            },
        )
        userPicker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                // The position indexes users, so index 0 clears the user filter.
                filter.put("user", users[position])
                limit = 50
                render()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Draws the list once with the restored filter before any user input.
        render()
        // Added after the list, so it stays at the bottom however many cards render() adds.
        content.addView(NativeStyle.backButton(activity, back = back))
    }
}
