/*
 * A mutable parameter record with a type, title, key, value and a list of key/value items.
 */
package m.mifan.acase.core

class Parameter {
    var type: Int = 1
    var title: String = ""
    var key: String = ""
    var value: String = ""
    var items: List<Item> = emptyList()

    /**
     * Type and title are left out, and items print with Item's default toString.
     */
    override fun toString(): String {
        return "[key=$key,value=$value,items=${items.joinToString()}]"
    }

    class Item(val key: String, val value: String)
}
