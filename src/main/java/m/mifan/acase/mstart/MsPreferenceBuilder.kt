/*
 * Adapts the generic preference builder to the camera's menu. Setting keys are normalized into the
 * "Camera.Menu." namespace before value lookup. Visibility is filtered against the device's menu
 * map and a timelapse switch. Each parsed JSON item becomes a concrete preference chosen by its UI
 * type. After parsing, consecutive headers are collapsed so that a section with no visible items
 * leaves no empty heading.
 */
package m.mifan.acase.mstart

import android.content.Context

import org.json.JSONObject

import m.mifan.acase.core.preferences.DialogPreference
import m.mifan.acase.core.preferences.Entry
import m.mifan.acase.core.preferences.HeaderPreference
import m.mifan.acase.core.preferences.InputPreferences
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceBuilder
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.preferences.SwitchPreference

class MsPreferenceBuilder(private val version: String, context: Context, mapValues: Map<String, String>, private val timelapseEnable: Boolean, private val mapMenuItems: Map<String, MsMenu>) : PreferenceBuilder(context, mapValues) {

    /**
     * Adds the "Camera.Menu." prefix unless it is already there, fixing two spellings first, so
     * "Videores" becomes "Camera.Menu.VideoRes" while "Camera.Menu.Foo" stays unchanged.
     */
    private fun formatMenuKey(key: String) = when {
        key.startsWith("Camera.Menu.") -> key
        else -> {
            val formatted = when (key) {
                "Videores" -> "VideoRes"
                "Imageres" -> "ImageRes"
                else -> key
            }
            "Camera.Menu.$formatted"
        }
    }

    override fun getValue(cmd: String): String {
        return super.getValue(formatMenuKey(cmd))
    }

    override fun isPreferenceEnable(ui: String, cmd: String): Boolean {
        //强制设置隐藏
        if (!timelapseEnable) {
            // Timelapse entries are hidden whenever timelapseEnable is false, even if the device
            // menu lists them.
            if (cmd == "Timelapse" || cmd == "TimelapseTime") {
                return false
            }
        }
        // Text, SD format, reset and header rows are always shown; any other UI type appears only
        // when the device menu map contains its command.
        return when (ui) {
            UIText,
            UISDFormat,
            UIReset,
            UIHeader -> true
            else -> {
                mapMenuItems.containsKey(cmd)
            }
        }
    }

    override fun preferenceParseComplete(preferences: List<Preference>) {
        super.preferenceParseComplete(preferences)
        // pos tracks the current element's index in the shrinking list and is not advanced after a
        // removal, because the next element shifts into that index. For [H1, H2, P], H1 is
        // removed, then H2 at index 0 stays because P follows it, leaving [H2, P]. A trailing
        // header is kept because getOrNull returns null.
        var pos = 0
        // Drop a header that is directly followed by another header
        val iterator = (preferences as MutableList<Preference>).iterator()
        while (iterator.hasNext()) {
            val preference = iterator.next()
            if (preference is HeaderPreference) {
                if (preferences.getOrNull(pos + 1) is HeaderPreference) {
                    iterator.remove()
                    continue
                }
            }
            pos++
        }
    }

    override fun toPreferences(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): Preference {
        return when (ui) {
            UIList -> {
                val menu = mapMenuItems[cmd]
                var items = parseItems(jsonItem)
                println("===========UIList cmd=$cmd")
                // When the JSON item carries no options, the list falls back to the device menu's
                // items, using each item's id as the value; with no menu entry either, the list
                // stays empty.
                if (items.isEmpty()) {
                    //?该列表值未返回
                    if (menu != null) {
                        items = Array(menu.items.size) {
                            val item = menu.items[it]
                            Entry(getText(item.title), item.id)
                        }
                    }
                }
                ListPreference(title, items, value)
            }
            UIText -> {
                Preference().apply {
                    isClickable = false
                    // The firmware row shows the version given to the constructor instead of the
                    // value from the settings map.
                    summary = if (cmd == "fw_version") version else value
                }
            }
            UISDFormat -> {
                SDCardPreference(title, getTips(jsonItem), "")
            }
            UIAction -> {
                DialogPreference(getTips(jsonItem), "", "")
            }
            UIInput -> {
                InputPreferences(title, value).apply {
                    config(jsonItem)
                }
            }
            UIReset -> {
                ResetPreference(title, getTips(jsonItem), "")
            }
            UIHeader -> {
                HeaderPreference(title, 0x14049A41)
            }
            UISwitch -> {
                val items = parseSwitch(jsonItem)

                // The switch starts on only when the current value equals the first string
                // returned by parseSwitch.
                SwitchPreference(items.first, items.second, value == items.first)
            }
            else -> Preference()
        }
    }

}
