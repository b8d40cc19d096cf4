/*
 * Stores the chosen city value in the screen's draft under "city".
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenCityChange(private val screen: QuoteScreen) : (String) -> Unit {
    override fun invoke(value: String) {
        screen.draft.put("city", value)
    }
}
