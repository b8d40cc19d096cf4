/*
 * Checks a remote JSON version file on a background thread and, when an update exists, shows a
 * dialog on the UI thread. check() runs at most one request at a time on a single-thread executor.
 * It reads a body of up to 64 KiB and passes the two server codes to UpdatePolicy. It then posts
 * the result back through runOnUiThread. The checking and closed flags and the dialog field are
 * shared between check(), the posted callbacks and close(). close() should be called when the
 * activity goes away, so late callbacks skip their UI work and the executor stops.
 */
package ru.fenlevex.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class AppUpdateChecker(private val activity: Activity) {
    private val executor = Executors.newSingleThreadExecutor()
    private var dialog: AlertDialog? = null

    private var checking = false
    private var closed = false

    fun check(manual: Boolean = false) {

        // A call while a request is in flight, or after close(), does nothing, even a manual one,
        // so no toast appears either.
        if (closed || checking) return
        // Any other package name returns silently, so no request is made.
        if (activity.packageName != "ru.fenlevex.app") return

        checking = true

        executor.execute {
            try {
                val connection = URL("https://updates.example/app/version.json")
                    .openConnection() as HttpURLConnection

                // The inner try disconnects the connection on any failure, then rethrows the error
                // to the outer catch, which shows the failure path.
                val json = try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000

                    // With redirects off, a 3xx answer is not 200 and counts as a failed check.
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Cache-Control", "no-cache")

                    // error() throws IllegalStateException, which the outer catch handles like any
                    // other failure.
                    if (connection.responseCode != 200) {
                        error("Check failed.")
                    }

                    // A body over 64 KiB makes readBytesLimited throw, so oversized answers fail
                    // the check.
                    val body = connection.inputStream.use { input ->
                        readBytesLimited(input, 64 * 1024)
                    }

                    JSONObject(String(body, Charsets.UTF_8))
                } catch (e: Throwable) {
                    connection.disconnect()
                    throw e
                }
                // The success path also disconnects, so the connection is released on both paths.
                connection.disconnect()

                // A missing version_code throws JSONException and ends in the failure path; a
                // missing min_supported_code defaults to the available code.
                val availableCode = json.getInt("version_code")
                val minimumSupportedCode = json.optInt(
                    "min_supported_code",
                    availableCode,
                )

                // Below, only CURRENT and REQUIRED are tested; any other result is shown as an
                // optional update.
                val result = UpdatePolicy.decide(
                    40,
                    availableCode,
                    minimumSupportedCode,
                )

                activity.runOnUiThread {
                    // Cleared before the closed check, so a later check() is not blocked even when
                    // this result is dropped.
                    checking = false

                    // A dialog must not be shown on an activity that is finishing or destroyed, so
                    // the result is dropped.
                    if (
                        closed ||
                        activity.isFinishing ||
                        activity.isDestroyed
                    ) {
                        return@runOnUiThread
                    }

                    // Any earlier update dialog is replaced rather than stacked.
                    dialog?.dismiss()
                    dialog = null

                    if (result == UpdatePolicy.Result.CURRENT) {
                        // Automatic checks stay silent when nothing newer exists; only a manual
                        // check confirms it.
                        if (manual) {
                            Toast.makeText(
                                activity,
                                "Установлена последняя версия",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }

                        return@runOnUiThread
                    }

                    // Falls back to the numeric code and is cut to 40 characters.
                    val displayName = json.optString(
                        "version_name",
                        availableCode.toString(),
                    ).take(40)

                    val mandatory = result == UpdatePolicy.Result.REQUIRED

                    // A required update cannot be cancelled with back or an outside touch, and it
                    // has no "Позже" button.
                    val builder = AlertDialog.Builder(activity)
                        .setTitle(
                            if (mandatory) {
                                "Необходимо обновить приложение"
                            } else {
                                "Доступно обновление"
                            },
                        )
                        .setMessage("Версия $displayName")
                        .setCancelable(!mandatory)
                        .setPositiveButton(
                            "Обновить",
                            null,
                        )

                    if (!mandatory) {
                        builder.setNegativeButton("Позже", null)
                    }

                    val created = builder.create()
                    created.setCanceledOnTouchOutside(!mandatory)
                    created.show()

                    // The listener is set on the button after show(). Clicks therefore bypass the
                    // builder's auto-dismiss, and the dialog stays open after the browser is
                    // launched, which keeps a required update blocking.
                    created.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener {
                            try {
                                activity.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(
                                            "https://updates.example/app/fenlevex.apk",
                                        ),
                                    ),
                                )
                            } catch (_: Exception) {
                                // Reached when no app can open the link, for example when no
                                // browser is installed.
                                Toast.makeText(
                                    activity,
                                    "Откройте updates.example/app в браузере",
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        }

                    // Stored so the next result or close() can dismiss it.
                    dialog = created
                }
            } catch (_: Exception) {
                // Network, HTTP, size and JSON errors all end here.
                activity.runOnUiThread {
                    checking = false

                    // Unlike the success path, this path does not test isFinishing or isDestroyed;
                    // only a toast follows.
                    if (closed) return@runOnUiThread

                    dialog?.dismiss()
                    dialog = null

                    if (manual) {
                        Toast.makeText(
                            activity,
                            "Не удалось проверить обновление. Попробуйте позже.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * After close(), check() returns at once. shutdownNow also interrupts a request still running.
     */
    fun close() {
        closed = true
        dialog?.dismiss()
        dialog = null
        executor.shutdownNow()
    }

    // Reads the whole stream, failing once more than limitBytes would be read
    private fun readBytesLimited(
        input: InputStream,
        limitBytes: Int,
    ): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)

        while (true) {
            val read = input.read(buffer)
            if (read < 0) break

            // The test comes before the write, so a total of exactly limitBytes passes: 65536
            // bytes is accepted, 65537 throws IllegalArgumentException.
            if (output.size() + read > limitBytes) {
                require(false)
            }

            output.write(buffer, 0, read)
        }

        return output.toByteArray()
    }
}
