/*
 * Lets a screen set a back handler and optionally offer a menu.
 */
package ru.fenlevex.nativeapp

interface NativeNavigationHost {
    var nativeBack: (() -> Unit)?

    val nativeMenuAvailable: Boolean get() = false

    fun showNativeMenu() = Unit
}
