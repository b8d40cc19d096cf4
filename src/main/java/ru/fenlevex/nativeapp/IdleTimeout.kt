/*
 * Expiry holds once now minus the last touch reaches LIMIT.
 */
package ru.fenlevex.nativeapp

class IdleTimeout {
    companion object { const val LIMIT = 7_200_000L }
    private var last = 0L
    fun touch(now: Long) { last = now }
    fun expired(now: Long) = now - last >= LIMIT
}
