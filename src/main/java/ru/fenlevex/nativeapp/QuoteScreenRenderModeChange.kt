/*
 * Stores the chosen render mode in the draft under "renderMode".
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenRenderModeChange(
    private val screen: QuoteScreen,
    private val mode: String
) : () -> Unit {
    override fun invoke() {
        screen.draft.put("renderMode", mode)
    }
}
