/*
 * Callback that calls the activity's takeovers method with no arguments.
 */
package ru.fenlevex.nativeapp

class TakeoversAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.takeovers() }
}
