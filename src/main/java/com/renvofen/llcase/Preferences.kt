/*
 * Keeps the save-to-album setting in private shared preferences; init must run first, because the
 * lateinit context throws on first use otherwise.
 */
package com.renvofen.llcase

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object Preferences {
    private lateinit var context: Context
    private const val NAME = "_Preferences"

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    private fun getSharePreferences(): SharedPreferences {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    private var defaultSaveToAlbum = false

    //default save to album
    fun setDefaultSaveToAlbum(value: Boolean) {
        defaultSaveToAlbum = value
        getSharePreferences().edit {
            putBoolean("defaultSaveToAlbum", value)
        }
    }

    /**
     * Reads storage rather than the in-memory defaultSaveToAlbum field, returning false when
     * nothing was saved.
     */
    fun getDefaultSaveToAlbum(): Boolean {
        return getSharePreferences().getBoolean("defaultSaveToAlbum", false)
    }


}
