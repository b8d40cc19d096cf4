/*
 * Asks a remote JSON endpoint on a background thread whether the installed build is still
 * supported, and if not, forces an update through a non-cancelable dialog. check parses the reply
 * and passes the decision to the main thread. showBlockingUpdate then calls startUpdate, which
 * either opens the unknown-sources setting or downloads the archive to the cache, checks its
 * package name and hands it to the system installer. The dialog reference and the downloading flag
 * are process-wide state on this object, shared by every caller and read and written only on the
 * main thread.
 */
package ru.fenlevex.master

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object AppUpdateChecker {
    /**
     * Kept so that a repeated check updates the open dialog instead of stacking a second one;
     * hideDialog clears it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Guards against overlapping downloads; it is set before the worker thread starts and cleared
     * by a main-thread post when the thread ends.
     */
    private var downloading = false

    /**
     * With promptIfCurrent false, failures and up-to-date results stay silent, and only an
     * outdated result shows anything.
     */
    fun check(activity: Activity, promptIfCurrent: Boolean) {
        thread {
            try {
                val conn = URL(OfficialHost.versionUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 12_000
                conn.readTimeout = 12_000
                conn.instanceFollowRedirects = true
                conn.requestMethod = "GET"
                // A non-2xx reply counts as a failed check, not an outdated one, so any blocking
                // dialog already open stays as it is.
                if (conn.responseCode !in 200..299) {
                    post(activity) {
                        if (promptIfCurrent) {
                            Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_LONG).show()
                        }
                    }
                    return@thread
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                val remoteCode = json.optInt("version_code", 0)
                // A missing or non-positive min_supported_code falls back to version_code. With
                // version_code 10 and no minimum, minCode is 10; with min_supported_code 5,
                // minCode is 5.
                val minCode = json.optInt("min_supported_code", remoteCode).takeIf { it > 0 } ?: remoteCode
                val remoteName = json.optString("version_name", "")
                // An apk_url that OfficialHost.isAllowedUrl rejects is replaced by
                // OfficialHost.apkUrl rather than used.
                val apkUrl = json.optString("apk_url", OfficialHost.apkUrl).let {
                    if (OfficialHost.isAllowedUrl(it)) it else OfficialHost.apkUrl
                }
                // Installed version code is 8
                val outdated = remoteCode > 0 && 8 < minCode
                post(activity) {
                    if (activity.isFinishing) return@post
                    if (outdated) {
                        showBlockingUpdate(activity, remoteName.ifBlank { remoteCode.toString() }, apkUrl)
                    } else {
                        // An up-to-date answer closes any blocking dialog left over from an
                        // earlier check.
                        hideDialog()
                        if (promptIfCurrent) {
                            Toast.makeText(activity, R.string.update_current, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                post(activity) {
                    if (promptIfCurrent) {
                        Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun showBlockingUpdate(activity: Activity, remoteName: String, apkUrl: String) {
        if (activity.isFinishing) return
        val msg = activity.getString(
            R.string.update_required_body,
            remoteName,
            "1.0.7",
        )
        // A dialog that is already showing only gets the new text, and its button keeps the
        // activity and apkUrl captured when it was built.
        var existing = dialog
        if (existing?.isShowing == true) {
            existing.setMessage(msg)
        } else {
            existing = AlertDialog.Builder(activity)
                .setTitle(R.string.update_required_title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.update_now, null)
                .create()
            existing.setCanceledOnTouchOutside(false)
            existing.show()
            // The listener is attached after show() because getButton returns null before then.
            // Unlike one passed to setPositiveButton, a listener set this way does not dismiss the
            // dialog, so the dialog stays blocking.
            existing.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                startUpdate(activity, apkUrl)
            }
            dialog = existing
        }
        // Сразу загружаем и открываем инсталлятор (с разрешением «из этого источника» при необходимости)
        startUpdate(activity, apkUrl)
    }

    private fun startUpdate(activity: Activity, apkUrl: String) {
        // After the user grants the permission in settings, the dialog's button calls this again
        // to continue.
        if (!canInstallPackages(activity)) {
            requestInstallPermission(activity)
            return
        }
        downloadAndInstall(activity, apkUrl)
    }

    /**
     * Below Android O there is no per-app install permission to request, so this returns true
     * there.
     */
    private fun canInstallPackages(activity: Activity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    private fun requestInstallPermission(activity: Activity) {
        setDialogMessage(activity.getString(R.string.update_allow_install))
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
        } catch (e: Exception) {
            // Used when the per-package settings screen cannot be opened, so the user lands on the
            // general list instead.
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        }
    }

    private fun downloadAndInstall(activity: Activity, apkUrl: String) {
        // A second tap during a download is ignored.
        if (downloading) return
        downloading = true
        setDialogMessage(activity.getString(R.string.update_downloading))
        thread {
            try {
                val conn = URL(apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 20_000
                conn.readTimeout = 60_000
                conn.instanceFollowRedirects = true
                conn.requestMethod = "GET"
                if (conn.responseCode !in 200..299) error("apk http ${conn.responseCode}")
                val dir = File(activity.cacheDir, "updates")
                dir.mkdirs()
                // The name is fixed, so each download overwrites the previous archive instead of
                // piling up in the cache.
                val file = File(dir, "fenlevex.apk")
                conn.inputStream.use { input ->
                    FileOutputStream(file).use { out -> input.copyTo(out) }
                }
                // Rejects bodies too short to be an archive, such as an empty reply.
                if (file.length() < 64) error("apk too small")
                if (!isPackageOfThisApp(activity, file)) {
                    file.delete()
                    error("apk package mismatch")
                }
                post(activity) {
                    setDialogMessage(activity.getString(R.string.update_installing))
                    installApk(activity, file)
                }
            } catch (e: Exception) {
                post(activity) {
                    setDialogMessage(activity.getString(R.string.update_download_failed))
                }
            } finally {
                // Cleared even when post() drops the block for a finishing activity.
                Handler(Looper.getMainLooper()).post { downloading = false }
            }
        }
    }

    // The platform installer only accepts an update that carries this app's signing certificate,
    // so the archive has to declare this app's package to be treated as its update.
    private fun isPackageOfThisApp(activity: Activity, file: File): Boolean {
        // A file the package manager cannot parse yields null and counts as a mismatch.
        val info = activity.packageManager.getPackageArchiveInfo(file.path, 0) ?: return false
        return info.packageName == activity.packageName
    }

    private fun installApk(activity: Activity, file: File) {
        // The authority must match a FileProvider declared for this package with cacheDir/updates
        // among its shared paths, or getUriForFile throws.
        val uri: Uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer reads the content URI through this temporary read grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            setDialogMessage(activity.getString(R.string.update_download_failed))
        }
    }

    private fun setDialogMessage(text: String) {
        // Does nothing when there is no dialog or it has been dismissed.
        dialog?.takeIf { it.isShowing }?.setMessage(text)
    }

    private fun hideDialog() {
        dialog?.dismiss()
        // Dropping the reference lets the next outdated result build a fresh dialog.
        dialog = null
    }

    /**
     * Runs the block on the main thread, but skips it if the activity has started finishing by
     * then.
     */
    private fun post(activity: Activity, block: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (!activity.isFinishing) block()
        }
    }
}
