/*
 * Maps a value to a string resource named by an underscore plus the value lowercased with spaces
 * as underscores; "Auto Mode" looks up "_auto_mode".
 */
package com.renvofen.llcase.ui.camera

import android.content.Context
import java.util.Locale

object PreferenceTools {
    private const val STRING_MODEL = "string"

    fun translate(context: Context, value: String): String {
        if (value.isEmpty()) {
            return ""
        }

        var res = value
        val name = "_" + value.replace(" ", "_").lowercase(Locale.ROOT)
        val tId = context.resources.getIdentifier(
            name, STRING_MODEL, context.packageName
        )
        // getIdentifier returns 0 when missing, leaving the value unchanged.
        if (tId > 0) {
            res = context.resources.getString(tId)
        }
        return res

    }
}
