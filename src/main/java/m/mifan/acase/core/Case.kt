/*
 * Declares shared integer constants and the abstract Case base that chip-specific camera backends
 * extend. Observers register with a Case, and a backend pushes CaseEvents to them through
 * sendCaseEvent or dispatchEvent. Device operations are mostly suspend functions: abstract ones
 * must be implemented, while open ones fall back to false, empty values or no-ops, so a backend
 * overrides only what it supports.
 */
package m.mifan.acase.core

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.mstart.EventData

const val BATTERY_CHARGE = 101
const val BATTERY_UNAVAILABLE = -1

/**
 * These values are the type argument of getMediaFiles: NONE is 0 and the others run from 1 to 4.
 */
const val MEDIA_TYPE_NONE = 0
const val MEDIA_TYPE_PHOTO = 1
const val MEDIA_TYPE_VIDEO = 2
const val MEDIA_TYPE_VIDEO_EMR = 3
const val MEDIA_TYPE_VIDEO_PARKING = 4

const val PARAM_TYPE_LIST = 1
const val PARAM_TYPE_SWITCH = 2
const val PARAM_TYPE_SDCARD = 3
const val PARAM_TYPE_INFO = 4
const val PARAM_TYPE_WIFI_NAME = 5
const val PARAM_TYPE_WIFI_PASSWORD = 6
const val PARAM_TYPE_RESET = 7

const val STATE_MODE_SETTINGS = 1
const val STATE_MODE_PLAYBACK = 2

/**
 * 摄像头各芯片方案共通调用接口
 */
@Deprecated("不建议使用")
abstract class Case {

    /**
     * Copy-on-write storage makes dispatchEvent iterate over a snapshot. An observer may therefore
     * add or remove observers inside its callback without a ConcurrentModificationException, and
     * the change applies from the next dispatch.
     */
    private val caseEventObserverList = CopyOnWriteArrayList<CaseEventObserver>()

    /** 用于兼容各芯片摄像头事件，桥接抽象层 */
    fun addEventObserver(observer: CaseEventObserver) {
        // addIfAbsent keeps each observer at most once, so registering the same instance twice
        // still delivers each event to it only once.
        caseEventObserverList.addIfAbsent(observer)
    }

    fun removeEventObserver(observer: CaseEventObserver) {
        caseEventObserverList.remove(observer)
    }

    /**
     * The method locks on the Case instance, so concurrent dispatches run one after another and a
     * slow observer holds up every other dispatcher.
     */
    @Synchronized
    protected fun dispatchEvent(event: CaseEvent) {
        caseEventObserverList.forEach {
            it.onCaseEventChange(event)
        }
    }

    open fun sendCaseEvent(event: CaseEvent) {
        dispatchEvent(event)
    }

    /**
     * Public to read but writable only from Case and its subclasses; it stays false until a
     * subclass sets it, as do enableGps and isMultiCamera.
     */
    var isCompatDevice: Boolean = false
        protected set

    abstract fun getChip(): Chip

    /**
     * 拍照
     * @param mode 拍照模式
     */
    abstract suspend fun capture(mode: String, work: Boolean): Result<*>

    /**
     * 录像
     * @param mode 录制模式
     */
    abstract suspend fun record(mode: String, work: Boolean): Result<*>

    /** 获取设备的工作状态 */
    abstract suspend fun getDeviceWorkState(): Result<WorkState>

    /**
     * 删除存储卡上文件
     * @param path 文件在存储卡的路径
     */
    abstract suspend fun deleteMediaFile(path: String): Boolean

    /**
     * 批量删除存储卡上文件
     * @param paths 要删除文件列表
     */
    abstract suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean>

    /**
     * 设置参数的值
     * @param mode 要设置的参数的模式，意指为拍照，录像，车载，设置模式中的哪一种
     * @param name 要设置的参数名称
     * @param value 要设置的参数值
     */
    abstract suspend fun setParameterValue(
        mode: String,
        name: String,
        value: String
    ): Result<*>

    var enableGps: Boolean = false
        protected set
    var isMultiCamera: Boolean = false
        protected set

    abstract fun release()

    /**
     * 获取文件列表
     * @param type 文件类型，为MEDIA_TYPE的常量
     * @param page 页数
     * @param rear 是否获取后置的数据
     */
    abstract suspend fun getMediaFiles(type: Int, page: Int, rear: Boolean = false): List<Media>

    /**
     * 获取模块拥有的参数列表
     * @param mode 模式
     */
    abstract suspend fun getParameterList(mode: String): List<Parameter>

    /**
     * 获取模块的模式的列表，例如拍照，录像，播放。设置
     * @return 模式的列表
     */
    abstract suspend fun getWorkModeList(): List<WorkMode>

    /**
     * 获取模块的的所有参数值
     */
    abstract suspend fun getAllParameterValues(): Map<String, String>

    /**
     * 是否是拍照模式
     * @param mode 模式
     * @return true表示为拍照模式
     */
    abstract fun isPhotoMode(mode: String): Boolean

    /**
     * 设置模块的WIFI名称
     * @param name 设置的WIFI名称
     */
    open suspend fun setWifiName(name: String): Boolean {
        // The default does nothing and returns false, so only an overriding backend can report
        // success; setWifiPassword behaves the same way.
        return false
    }

    /**
     * 设置模块的WIFI密码
     * @param password 设置的的WIFI密码
     */
    open suspend fun setWifiPassword(password: String): Boolean {
        return false
    }


    abstract suspend fun syncTime()

    /**
     * 设置模式状态
     */
    open suspend fun setModeState(mode: Int, off: Boolean): Boolean = false

    /**
     * Like setModeState, these optional checks and actions return false unless a backend overrides
     * them.
     */
    open suspend fun hasSdcard(): Boolean = false

    open fun checkSdcard(): Boolean = false

    open suspend fun exitPlaybackMode(): Boolean = false

    open suspend fun formatSDCard(): Boolean = false

    open suspend fun isRecording(): Boolean = false

    /**
     * The default is an item with two empty strings rather than null.
     */
    open suspend fun getResolution(mode: String): Parameter.Item = Parameter.Item("", "")

    abstract suspend fun getResolutionList(mode: String): List<Parameter.Item>

    abstract suspend fun setResolution(mode: String, res: String): Boolean

    open suspend fun reset(): Boolean = false

    /**
     * The default never invokes the callback, so EventData arrives only from backends that
     * override this.
     */
    open suspend fun startEvent(callback: (event: EventData) -> Unit) {

    }

    open fun stopEvent() {

    }

    open suspend fun getGpsInfo(): String = ""

    abstract suspend fun getDeviceInfo(): DeviceInfo?

    abstract fun getRtspPreviewUrl(): String

    abstract suspend fun getBatteryInfo(): BatteryInfo?

    open suspend fun switchCamera(): Boolean = false

    open suspend fun notifyAppEnter() {

    }

    open suspend fun notifyAppExit() {

    }

    /**
     * The default ignores both context and param and returns an empty list.
     */
    open suspend fun getPreferences(context: Context, param: LoadParam? = null): List<Preference> = listOf()

    /**
     * success is fixed at construction and defaults to false, while errorMsg and data start null
     * and are set afterwards. For example, Result<WorkState>(true) followed by assigning data
     * gives a successful result that carries the state.
     */
    class Result<T>(val success: Boolean = false) {
        var errorMsg: String? = null
        var data: T? = null
    }
}
