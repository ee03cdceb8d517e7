package m.mifan.acase.core.preferences

import android.view.View

/**
 * One row of the camera settings list. key is the command the row sets, setValue the value sent
 * for it; copy() keeps the current value so that restore() can put it back after a refused change.
 */
open class Preference {
    var title: String = ""
    open var summary: String = ""
    var key: String = ""
    var isClickable: Boolean = true
    internal var changeEvent: PreferenceChangeEvent? = null

    open val setValue: String
        get() = summary

    /** The list's item type; HeaderPreference gives the one it is built with. */
    open val itemType: Int
        get() = 0

    open fun copy() {}

    open fun restore() {}

    fun notifyChange(restore: Boolean = false, resultFeedback: ResultFeedback? = null) {
        changeEvent?.onPreferenceChange(this, restore, resultFeedback)
    }

    open fun onClick(view: PreferenceView) {
        view.showDialog()
    }

    interface PreferenceChangeEvent {
        fun onPreferenceChange(preference: Preference, restore: Boolean, resultFeedback: ResultFeedback?)
    }
}

data class Entry(val name: String, val value: String)

class ListPreference(title: String, val entries: Array<Entry>, var entryValue: String) : Preference() {
    private var previous = entryValue

    init {
        this.title = title
    }

    override var summary: String
        get() = entries.firstOrNull { it.value.equals(entryValue, true) }?.name ?: entryValue
        set(value) {}

    override val setValue: String
        get() = entryValue

    override fun copy() {
        previous = entryValue
    }

    override fun restore() {
        entryValue = previous
    }
}

class InputPreferences(title: String, var value: String) : Preference() {
    var maxLength = -1
    var minLength = -1
    var hint = ""
    var digits = ""
    private var previous = value

    init {
        this.title = title
    }

    override var summary: String
        get() = value
        set(value) {}

    override val setValue: String
        get() = value

    /** Reads maxLength, minLength, hint and digits from the row's description. */
    fun config(jsonItem: org.json.JSONObject) {
        maxLength = jsonItem.optInt("maxLength", -1)
        minLength = jsonItem.optInt("minLength", -1)
        hint = jsonItem.optString("hint")
        digits = jsonItem.optString("digits")
    }

    override fun copy() {
        previous = value
    }

    override fun restore() {
        value = previous
    }
}

/** A row that asks to confirm msg before it acts. */
open class DialogPreference(title: String, val msg: String, value: String) : Preference() {
    init {
        this.title = title
        summary = value
    }
}

class SDCardPreference(title: String, msg: String, value: String) : DialogPreference(title, msg, value)

class ResetPreference(title: String, msg: String, value: String) : DialogPreference(title, msg, value)

class HeaderPreference(title: String, private val type: Int) : Preference() {
    init {
        this.title = title
        isClickable = false
    }

    override val itemType: Int
        get() = type
}

class SwitchPreference(private val on: String, private val off: String, var checked: Boolean) : Preference() {
    override val setValue: String
        get() = if (checked) on else off
}

interface ResultFeedback {
    fun success()
    fun failed()
    fun finish()
}

interface PreferenceView {
    fun getView(): View
    fun updatePreference(preference: Preference)
    fun showDialog()
}
