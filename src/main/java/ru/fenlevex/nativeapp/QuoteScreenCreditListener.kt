/*
 * Spinner listener that sets the draft's credit program inside screen.change and clears the stored
 * months, so the term from the earlier program is dropped.
 */
package ru.fenlevex.nativeapp

import android.view.View
import android.widget.AdapterView

internal class QuoteScreenCreditListener(
    private val programs: List<String>,
    private val screen: QuoteScreen
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions index into programs in the same order as the spinner. A pick equal to the
        // current program does nothing, including Android's first callback when the spinner is set
        // up.
        if (programs[position] != screen.model().creditProgram()) {
            screen.change {
                screen.draft.put("creditProgram", programs[position]); screen.draft.remove("months")
            }
        }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
