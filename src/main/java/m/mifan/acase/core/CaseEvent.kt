/*
 * A sealed set of four events that a Case sends to its observers, so a when expression over them
 * can be exhaustive without an else branch.
 */
package m.mifan.acase.core

sealed class CaseEvent {

    /** 分辩率改变事件值 */
    class ResolutionChangeEvent(val value: String, val mode: String) : CaseEvent()

    /** 设备主动上报数据 */
    class DeviceBroadcast(val data: Map<String, String>): CaseEvent()

    /** 设备自动断开 */
    object Disconnect : CaseEvent()

    /** app 主动退出 */
    object AppExit: CaseEvent()
}
