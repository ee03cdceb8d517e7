package m.mifan.acase.core

/** 平台芯片 */
enum class Chip {

    /** 未知 */
    None,

    /**
     * Detected by CameraCompat.checkDevice from the device IP.
     */
    MStart,

    AllwV5,
}
