/*
 * A menu with its id, title, selected item id and choices; toString prints all four.
 */
package m.mifan.acase.mstart

class MsMenu {

    var id: String = ""

    var title: String = ""

    var currentId: String = ""

    var items: Array<MsMenuItem> = emptyArray()

    override fun toString(): String =
        "MsMenu[id=$id ,title=$title ,currentId=$currentId ,items=${items.joinToString()}]"
}
