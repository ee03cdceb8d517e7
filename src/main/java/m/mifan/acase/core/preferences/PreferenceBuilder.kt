package m.mifan.acase.core.preferences

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the settings rows from a preference description: a JSON array of items, each with its
 * "ui" kind, the "cmd" it sets and the name of its "title" string, plus what its kind reads
 * ("items" of name and value, "on"/"off", "tips", input limits).
 */
abstract class PreferenceBuilder(protected val context: Context, private val mapValues: Map<String, String>) {

    companion object {
        const val UIList = "list"
        const val UIText = "text"
        const val UISDFormat = "sdformat"
        const val UIAction = "action"
        const val UIInput = "input"
        const val UIReset = "reset"
        const val UIHeader = "header"
        const val UISwitch = "switch"
    }

    fun loadForRaw(id: Int): List<Preference> {
        val json = context.resources.openRawResource(id).bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        val preferences = mutableListOf<Preference>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val ui = item.optString("ui")
            val cmd = item.optString("cmd")
            if (!isPreferenceEnable(ui, cmd)) continue
            val title = getText(item.optString("title"))
            preferences += toPreferences(ui, cmd, title, getValue(cmd), item).also {
                it.key = cmd
                if (it.title.isEmpty()) it.title = title
            }
        }
        preferenceParseComplete(preferences)
        return preferences
    }

    open fun getValue(cmd: String): String = mapValues[cmd] ?: ""

    abstract fun isPreferenceEnable(ui: String, cmd: String): Boolean

    abstract fun toPreferences(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): Preference

    open fun preferenceParseComplete(preferences: List<Preference>) {}

    protected fun parseItems(jsonItem: JSONObject): Array<Entry> {
        val items = jsonItem.optJSONArray("items") ?: return emptyArray()
        return Array(items.length()) {
            val item = items.getJSONObject(it)
            Entry(getText(item.optString("name")), item.optString("value"))
        }
    }

    protected fun parseSwitch(jsonItem: JSONObject): Pair<String, String> =
        Pair(jsonItem.optString("on"), jsonItem.optString("off"))

    protected fun getTips(jsonItem: JSONObject): String = getText(jsonItem.optString("tips"))

    /** A string resource by that name, else the name itself. */
    protected fun getText(name: String): String {
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id != 0) context.getString(id) else name
    }
}
