/*
 * One choice of an MsMenu: its id and title.
 */
package m.mifan.acase.mstart

data class MsMenuItem(
    val id: String,
    val title: String
)
