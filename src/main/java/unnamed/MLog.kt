package unnamed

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
                        // A newline follows indices 200, 400 and so on, so the first chunk holds
                        // 201 characters and later chunks 200.
                        if (index != 0 && index % 200 == 0) {
                            builder.append("\n")
                        }
                        index++
                    }
                    // Only the first chunk gets the prefix.
                    println(PRETEXT + builder)
                } else {
                    println(PRETEXT + it)
                }
            }

        } else {
            // Null prints the prefix followed by "null".
            println(PRETEXT + any)
        }
    }


    fun d(any: Any?) {
    }
}
