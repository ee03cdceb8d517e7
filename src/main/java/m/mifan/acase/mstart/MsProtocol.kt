package m.mifan.acase.mstart

private const val ActionGet = "get"
private const val ActionSet = "set"


/**
 * SD card state menu key, and its value when no card is present.
 */
const val MS_ATTR_SDCARD_STATE = "Camera.Menu.SD0"
const val MS_ATTR_VALUE_NO_CARD = "NO_CARD"
const val CAMERA_ID_FRONT = "front"
const val CAMERA_ID_REAR = "rear"
