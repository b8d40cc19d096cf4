/*
 * Builds the official site's URLs from one host constant and decides which links may be opened:
 * isAllowedUrl parses a string and passes the Uri to isAllowed.
 */
package ru.fenlevex.master

import android.net.Uri

object OfficialHost {
    const val HOST = "builder-portal.example"
    const val ORIGIN = "https://$HOST"
    const val LOGIN_PATH = "/login"
    const val DOWNLOAD_PATH = "/app"
    const val VERSION_PATH = "/app/version.json"
    const val APK_PATH = "/app/fenlevex.apk"

    val loginUrl: String = "$ORIGIN$LOGIN_PATH"
    val downloadUrl: String = "$ORIGIN$DOWNLOAD_PATH"
    val versionUrl: String = "$ORIGIN$VERSION_PATH"
    val apkUrl: String = "$ORIGIN$APK_PATH"

    // tel: and mailto: links are always allowed; https only for the official host (with or without www.)
    fun isAllowed(uri: Uri?): Boolean {
        if (uri == null) return false
        // Lowercasing lets HTTPS match; a missing scheme becomes empty and ends as false.
        val scheme = uri.scheme.orEmpty().lowercase()
        if (scheme == "tel" || scheme == "mailto") return true
        if (scheme != "https") return false

        val host = uri.host.orEmpty().lowercase()
        // Only an exact match passes, so m.builder-portal.example is rejected.
        return host == HOST || host == "www.$HOST"
    }

    fun isAllowedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            isAllowed(Uri.parse(url))
        } catch (_: Exception) {
            false
        }
    }
}
