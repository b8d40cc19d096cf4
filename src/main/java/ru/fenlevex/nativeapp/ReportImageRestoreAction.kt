/*
 * Callback that hands control to the activity's restoreScreen method.
 */
package ru.fenlevex.nativeapp

class ReportImageRestoreAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.restoreScreen() }
}
