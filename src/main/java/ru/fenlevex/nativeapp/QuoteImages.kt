/*
 * Supplies the raw image bytes stored under a hash string.
 */
package ru.fenlevex.nativeapp

interface QuoteImages {
    fun read(hash: String): ByteArray
}
