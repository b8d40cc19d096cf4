/*
 * Retry action that reloads the registry detail for the same number.
 */
package ru.fenlevex.nativeapp

internal class RegistryDetailRetry(private val activity: MainActivity, private val number: String) : () -> Unit {
    override operator fun invoke() = activity.registryDetail(number)
}
