/*
 * True only while not exiting, unlocked, the owner still equals active and no role switch is
 * pending.
 */
package ru.fenlevex.nativeapp

class SyncSwitchedCheck(private val activity: MainActivity, private val active: Long) : () -> Boolean {
    override fun invoke(): Boolean = !activity.exiting && activity.vault.unlocked && activity.owner == active && activity.pendingRoleSwitch == null
}
