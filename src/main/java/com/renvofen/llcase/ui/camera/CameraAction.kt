package com.renvofen.llcase.ui.camera

/**
 * 可执行指令
 */
object CameraAction {
    // 录像
    const val VIDEO = 1

    // 抓拍
    const val CAPTURE = 2

}
