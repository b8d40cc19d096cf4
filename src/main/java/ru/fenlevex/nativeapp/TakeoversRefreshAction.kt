/*
 * Refresh callback; it calls the same takeovers method as TakeoversAction.
 */
package ru.fenlevex.nativeapp

class TakeoversRefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.takeovers() }
}
