package com.renvofen.llcase.app

import android.app.Application
import android.content.Context

object AppContext {
    private lateinit var context: Context

    fun get(): Context = context

    internal fun set(context: Context) {
        this.context = context.applicationContext
    }
}

/** The application the manifest names: it sets AppContext. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.set(this)
    }
}
