package m.mifan.acase.mstart

private const val PAGE_SIZE = 20

/**
 * These stream URLs use the same host as API_HOST_MS.
 */
private const val LIVE_STREAM_URL_V1 = "rtsp://203.0.113.1/liveRTSP/v1"

private const val LIVE_STREAM_URL_V4 = "rtsp://203.0.113.1/liveRTSP/av4"

private const val LIVE_STREAM_URL_V5 = "rtsp://203.0.113.1/liveRTSP/av5"

const val MS_KEY_VIDEO_RESOLUTION = "Camera.Menu.VideoRes"

const val MS_KEY_PHOTO_RESOLUTION = "Camera.Menu.ImageRes"

const val MS_WORKMODE_PHOTO = "PHOTO"

const val MS_WORKMODE_VIDEO = "VIDEO"

const val API_HOST_MS = "203.0.113.1"
