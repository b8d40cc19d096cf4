/*
 * Stores the plot area as an Int, which QuotePublication later reads back with optString.
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenPlotChange(private val screen: QuoteScreen, private val area: Int) :
    () -> Unit {
    override fun invoke() {
        screen.draft.put("plot", area)
    }
}
