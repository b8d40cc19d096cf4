/*
 * Sets a checkbox extra to quantity 1 when checked or 0 when cleared, then marks extras reviewed
 * and saves the UI state.
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenToggleExtra(
    private val model: QuoteModel,
    private val extra: Map<String, String>,
    private val checked: Boolean,
    private val screen: QuoteScreen
) : () -> Unit {
    override fun invoke() {
        model.toggleExtra(extra, if (checked) 1.0 else 0.0)
        screen.ui.put("extrasReviewed", true)
        screen.saveUi()
    }
}
