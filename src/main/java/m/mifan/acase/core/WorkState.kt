/*
 * A device status snapshot.
 */
package m.mifan.acase.core

data class WorkState(
    val mode: String,
    val recording: Boolean,
    val recTime: Int,
    val hasSdcard: Boolean,
    val res: String
) {
    /**
     * Not a constructor property, so it is left out of equals, hashCode, copy and toString.
     */
    var workModeList: List<WorkMode> = emptyList()
}
