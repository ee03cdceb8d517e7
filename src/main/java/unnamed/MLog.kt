/*
 * Splits a value's text on newlines, wraps over-long lines and writes each piece with a marker
 * prefix to the console and DebugLog.
 */
package unnamed

import com.renvofen.llcase.DebugLog

object MLog {

    private const val PRETEXT = "=======>>>"
    private const val LINE_MAX_LENGTH = 200

    private fun log(any: Any?) {
        if (any != null) {
            val split = any.toString().split("\n")
            split.forEach {
                if (it.length > LINE_MAX_LENGTH) {
                    // Break overly long lines into chunks
                    var index = 0
                    val builder = StringBuilder()
                    it.forEach { s ->
                        builder.append(s)
                        // The newline follows index 200, 400, and so on, so a 450-char line
                        // becomes chunks of 201, 200 and 49 characters, sent in one write with the
                        // prefix only on the first.
                        if (index != 0 && index % LINE_MAX_LENGTH == 0) {
                            builder.append("\n")
                        }
                        index++
                    }
                    write(PRETEXT + builder)
                } else {
                    write(PRETEXT + it)
                }
            }

        } else {
            // Null prints as the prefix followed by "null".
            write(PRETEXT + any)
        }
    }


    /** Each line goes to the console and to DebugLog, which the Connection tab's log button copies. */
    private fun write(line: String) {
        println(line)
        DebugLog.add(line)
    }

    fun d(any: Any?) {
        log(any)
    }
}
