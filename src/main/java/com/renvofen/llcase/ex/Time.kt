/*
 * Formats a count of seconds as mm:ss, or hh:mm:ss once it reaches an hour, with each field
 * zero-padded to two digits.
 */
package com.renvofen.llcase.ex

object Time {
    fun formatTime(se: Int): String {
        val hours = se / 3600
        val minutes = (se % 3600) / 60
        val seconds = se % 60
        // Example: 125 seconds gives minutes 2, seconds 5, printed "02:05"; 3725 gives "01:02:05".
        if (hours > 0) return String.format("%02d:%02d:%02d", hours, minutes, seconds)
        return String.format("%02d:%02d", minutes, seconds)
    }
}
