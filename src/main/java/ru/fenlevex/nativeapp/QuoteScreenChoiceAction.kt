/*
 * Binds a fixed string to a callback so it can run with no arguments.
 */
package ru.fenlevex.nativeapp

internal class QuoteScreenChoiceAction(
    private val action: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() = action.invoke(value)
}
