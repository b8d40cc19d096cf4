/*
 * Formats catalogue download progress as percent, megabytes and remaining time, extrapolated from
 * the average rate since started.
 */
package ru.fenlevex.nativeapp

import kotlin.math.ceil

class DownloadEstimate(private val total: Long, private val started: Long) {
    fun label(bytes: Long, now: Long): String {
        if (total == 0L) return "Каталог готов"
        val done = bytes.coerceIn(0, total)
        val percent = done * 100 / total
        // now and started are nanoseconds; before one second has elapsed, no estimate is given.
        val seconds = (now - started) / 1_000_000_000.0
        val eta = if (done == 0L || seconds < 1) "рассчитываем время…" else {
            // E.g. 30 of 100 bytes after 15 s: ceil(70 × 15 / 30) = 35 s.
            val remaining = ceil((total - done) * seconds / done).toLong()
            if (remaining < 60) "осталось примерно меньше минуты"
            else "осталось примерно ${(remaining + 59) / 60} мин"
        }
        // Downloaded size rounds down, total size rounds up to whole megabytes
        return "Каталог: $percent% · ${done / 1_048_576} / ${(total + 1_048_575) / 1_048_576} МБ\n$eta"
    }
}
