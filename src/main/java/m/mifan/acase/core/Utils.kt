/*
 * Helpers for formatting a second count as a clock, a Long as a date, and a list as text.
 */
package m.mifan.acase.core

import java.text.SimpleDateFormat

fun formatTime(se: Int): String {
    val hh = se / 3600
    // For example, 3725 seconds gives hh=1, mm=2, ss=5, which prints as "01:02:05".
    val mm = se % 3600 / 60
    val ss = se % 60
    return String.format("%02d:%02d:%02d", hh, mm, ss)
}

/**
 * An invalid pattern returns an empty string.
 */
fun Long.format(sample: String) = try {
    SimpleDateFormat(sample).format(this)
} catch (e: Exception) {
    ""
}

fun to(list: List<*>): String {
    return list.joinToString()
}
