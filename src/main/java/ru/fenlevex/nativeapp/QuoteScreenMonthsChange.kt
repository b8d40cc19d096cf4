/*
 * Writes the chosen credit term, as a string, into the draft under "months".
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenMonthsChange(private val screen: QuoteScreen, private val months: String) :
    () -> Unit {
    override fun invoke() {
        screen.draft.put("months", months)
    }
}
