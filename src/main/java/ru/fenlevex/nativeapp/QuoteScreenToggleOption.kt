/*
 * Applies a checkbox change to a model option, then marks extras reviewed and saves the screen's
 * UI state.
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenToggleOption(
    private val model: QuoteModel,
    private val option: QuoteModel.Option,
    private val checked: Boolean,
    private val screen: QuoteScreen
) : () -> Unit {
    override fun invoke() {
        model.toggleOption(option, checked)
        screen.ui.put("extrasReviewed", true)
        screen.saveUi()
    }
}
