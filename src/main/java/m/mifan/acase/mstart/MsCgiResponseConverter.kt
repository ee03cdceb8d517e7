/*
 * Turns a CGI reply into a Response status and key/value map; null or empty content, or a
 * non-numeric status line, gives -1.
 */
package m.mifan.acase.mstart

import m.mifan.acase.core.HttpProtocol

class MsCgiResponseConverter : HttpProtocol.Converter<MsProtocol.Response> {

    override fun onConvert(content: String?): MsProtocol.Response {
        //<status>\n
        //\n
        //[<body>]\n
        content ?: return MsProtocol.Response(-1)
        if (content.isEmpty()) return MsProtocol.Response(-1)

        val list = content.split("\n")
        val stat = if (list.isNotEmpty()) list.first().toIntOrNull() ?: -1 else -1
        if (list.size >= 3) {
            val map = mutableMapOf<String, String>()
            for (i in 2 until list.size) {
                // Lines without exactly one "=" are skipped; keys are trimmed but values are kept
                // as sent, so "a = b" gives key "a" and value " b".
                val l = list[i].split("=")
                if (l.size == 2) {
                    map[l.first().trim()] = l.last()
                }
            }
            return MsProtocol.Response(stat, map)
        }

        return MsProtocol.Response(stat)
    }
}
