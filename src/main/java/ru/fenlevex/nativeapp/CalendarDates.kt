/*
 * Converts calendar dates between strings and whole-day counts: today() formats an instant in a
 * fixed GMT+04:00 zone, day() turns a strict yyyy-MM-dd string into days since the epoch, and
 * overdueDays() subtracts two such counts.
 */
package ru.fenlevex.nativeapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CalendarDates {
    val projectZone: TimeZone get() = TimeZone.getTimeZone("GMT+04:00")

    fun today(now: Date = Date()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = projectZone }.format(now)

    // Whole days since the epoch for a strict "yyyy-MM-dd" date, or null if it does not parse.
    fun day(value: String?): Long? {
        if (value == null || !Regex("\\d{4}-\\d{2}-\\d{2}").matches(value)) return null
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }
            fmt.parse(value)!!.time / 86_400_000L
        } catch (_: Exception) { null }
    }

    fun overdueDays(plannedEnd: String?, actualEnd: String?, today: String = today()): Long {
        val planned = day(plannedEnd) ?: return 0L
        // An actualEnd that is present but does not parse becomes null, which falls back to
        // planned and gives zero; planned day 100 with actual day 103 gives 3, and actual day 98
        // gives 0.
        val actual = if (actualEnd != null) day(actualEnd) else day(today)
        return ((actual ?: planned) - planned).coerceAtLeast(0L)
    }
}
