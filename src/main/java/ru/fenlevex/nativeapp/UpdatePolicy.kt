/*
 * Classifies an installed version: with latest 10 and minimum 8, installed 7 is REQUIRED, 9 is
 * OPTIONAL and 10 is CURRENT.
 */
package ru.fenlevex.nativeapp

object UpdatePolicy {
    enum class Result { CURRENT, OPTIONAL, REQUIRED }

    fun decide(installed: Int, latest: Int, minimum: Int): Result {
        require(latest > 0 && minimum in 1..latest) { "Некорректная версия обновления" }
        return when {
            installed >= latest -> Result.CURRENT
            installed < minimum -> Result.REQUIRED
            else -> Result.OPTIONAL
        }
    }
}
