/*
 * Removes options and extras from the draft, records the given reviewed flag in the UI state, then
 * saves that state.
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenClearExtras(
    private val screen: QuoteScreen,
    private val reviewed: Boolean
) : () -> Unit {
    override fun invoke() {
        screen.draft.remove("options")
        screen.draft.remove("extras")
        screen.ui.put("extrasReviewed", reviewed)
        screen.saveUi()
    }
}
