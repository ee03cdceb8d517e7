package m.mifan.acase.mstart

import m.mifan.acase.core.HttpProtocol
import org.jsoup.Jsoup

/**
 * cammenu.xml into its menus: id and title from the menu's attributes, the current value from
 * <sel>, the choices from its <item id="...">title</item> children.
 */
class MsMenuConverter : HttpProtocol.Converter<List<MsMenu>> {

    override fun onConvert(content: String?): List<MsMenu> {
        if (content == null) return emptyList()
        return Jsoup.parse(content).select("menu").map { e ->
            MsMenu().apply {
                id = e.attr("id")
                title = e.attr("title")
                currentId = e.getElementsByTag("sel").first()?.text() ?: ""
                items = e.getElementsByTag("item").map { MsMenuItem(it.attr("id"), it.text()) }.toTypedArray()
            }
        }
    }
}
