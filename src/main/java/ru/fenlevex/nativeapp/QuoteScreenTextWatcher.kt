/*
 * Adapts TextWatcher to a single callback; the before and after hooks do nothing.
 */
package ru.fenlevex.nativeapp

import android.text.Editable
import android.text.TextWatcher

class QuoteScreenTextWatcher(private val action: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(t: CharSequence?, start: Int, count: Int, after: Int) = Unit
    /**
     * Passes the whole current text, not only the changed span, after every edit.
     */
    override fun onTextChanged(t: CharSequence?, start: Int, before: Int, count: Int) = action(t.toString())
    override fun afterTextChanged(e: Editable?) = Unit
}
