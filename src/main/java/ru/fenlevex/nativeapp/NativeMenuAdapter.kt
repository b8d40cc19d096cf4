/*
 * Draws a menu list in which each position's label and action come from rows, and items only sets
 * the item count; rows with a null action show as smaller, green, non-clickable headers.
 */
package ru.fenlevex.nativeapp

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class NativeMenuAdapter(private val activity: MainActivity, private val rows: List<Pair<String, (() -> Unit)?>>, items: List<String>) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
    /**
     * Returning false makes the list ask isEnabled for each position, so header rows stop taking
     * clicks.
     */
    override fun areAllItemsEnabled(): Boolean = false

    // Rows without an action are section headers
    override fun isEnabled(position: Int): Boolean = rows[position].second != null

    /**
     * Builds a new label on every call and ignores convertView; rows needs an entry for every
     * position in items, or the lookup fails.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val disabled = !isEnabled(position)
        val view = NativeStyle.label(activity, rows[position].first, if (disabled) 12f else 16f)
        view.setPadding(
            NativeStyle.dp(view.context, 20),
            NativeStyle.dp(view.context, 12),
            NativeStyle.dp(view.context, 20),
            NativeStyle.dp(view.context, 12)
        )
        view.minHeight = NativeStyle.dp(view.context, if (disabled) 32 else 48)
        if (disabled) {
            view.setTextColor(NativeStyle.green)
            view.letterSpacing = 0.05f
        }
        return view
    }
}
