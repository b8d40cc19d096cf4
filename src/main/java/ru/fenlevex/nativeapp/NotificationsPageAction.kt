/*
 * Callback that opens the given page of the activity's notifications.
 */
package ru.fenlevex.nativeapp

internal class NotificationsPageAction(
    private val activity: MainActivity,
    private val page: Int
) : () -> Unit {
    override fun invoke() = activity.notifications(page)
}
