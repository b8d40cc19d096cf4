/*
 * Callback that sends the main activity back to its home screen.
 */
package ru.fenlevex.nativeapp

class HomeAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.home() }
}
