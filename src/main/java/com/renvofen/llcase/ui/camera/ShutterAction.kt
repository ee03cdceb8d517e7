/*
 * Shutter command and error codes; ShutterAction pairs a command with its outcome, code defaulting
 * to SHUTTER_ERR_NONE.
 */
package com.renvofen.llcase.ui.camera

/**
 * 快门指令
 */
const val ActionStart = 0x01
const val ActionStop = 0x02
const val ActionOneShot = 0x03

const val SHUTTER_ERR_NONE = -1
const val SHUTTER_ERR_NO_SDCARD = 1


class ShutterAction(val action: Int, val success: Boolean, val code: Int = SHUTTER_ERR_NONE)
