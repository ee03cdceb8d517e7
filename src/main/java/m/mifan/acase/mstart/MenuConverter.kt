/*
 * Parses the camera's menu XML with Jsoup into a Config and a list of menu Parameters. The Config
 * comes from single tags, and each live path falls back to an alternate tag name. Every <menu>
 * element becomes a Parameter keyed by its id, with its <sel> text as the value and its <item>
 * children as choices. Null content gives a default Config and no parameters.
 */
package m.mifan.acase.mstart

import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.Parameter

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class MenuConverter : HttpProtocol.Converter<Pair<Config, List<Parameter>>> {

    private fun Document.getElementValue(
        tagName: String,
        defValue: String = ""
    ): String {
        return getElementsByTag(tagName).first()?.text() ?: defValue
    }

    /**
     * The second tag is tried only when the first is absent; an empty first tag still wins.
     */
    private fun Document.getElementValue2(
        tagName: String,
        tagName2: String
    ): String {
        return getElementsByTag(tagName).first()?.text() ?: getElementsByTag(tagName2).first()
            ?.text() ?: ""
    }

    override fun onConvert(content: String?): Pair<Config, List<Parameter>> {
        if (content == null) return Pair(Config(), emptyList())

        val doc = Jsoup.parse(content)

        val cfg = doc.run {
            val model = getElementValue("soc")
            val url1 = getElementValue2("livePath", "liveFrontPath")
            val url2 = getElementValue2("livePath2", "liveRearPath")
            // A missing enable_gps tag means GPS on; any text other than exactly "true" means off.
            val gps = getElementValue("enable_gps", "true") == "true"
            Config(model, url1, url2, gps)
        }

        val params = mutableListOf<Parameter>()
        doc.select("menu").forEach { itMenu ->
            val p = Parameter().also { params.add(it) }
            val items = mutableListOf<Parameter.Item>().also { p.items = it }
            p.key = itMenu.attr("id")
            p.title = itMenu.attr("title")

            itMenu.children().forEach {
                when (it.tagName()) {
                    "sel" -> p.value = it.text()
                    "item" -> items.add(Parameter.Item(it.attr("id"), it.text()))
                }
            }
        }

        return Pair(cfg, params)
    }
}
