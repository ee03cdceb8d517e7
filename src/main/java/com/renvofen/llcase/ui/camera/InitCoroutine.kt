package com.renvofen.llcase.ui.camera

import m.mifan.acase.core.CaseEvent

/** The camera's event-socket key for its recording state, with the value it has while recording. */
private const val EVENT_KEY_RECORD = "Camera.Preview.MJPEG.status.record"
private const val EVENT_VALUE_RECORDING = "Recording"

/**
 * Reads the camera's work state and mode, fills the mode and resolution, syncs its clock, reports
 * the end of init, then keeps the event socket open for as long as the preview lives.
 */
internal suspend fun onInitCoroutine(viewModel: ControlViewModel, event: ControlViewModel.Event) {
    val case = viewModel.case
    val state = case.getDeviceWorkState().data
    val working = state?.recording ?: false
    viewModel.changeMode(viewModel.isPhotoMode(state?.mode ?: "VIDEO")).join()
    case.syncTime()
    if (working) viewModel.setRecordStatus(true)
    event.onInitFinish(working)
    case.startEvent { data ->
        case.sendCaseEvent(CaseEvent.DeviceBroadcast(mapOf(data.key to data.value)))
        if (data.key == EVENT_KEY_RECORD) viewModel.setRecordStatus(data.value == EVENT_VALUE_RECORDING)
    }
}

/** Work left when the preview is released: the heartbeat loop stops. */
internal suspend fun ControlViewModel.releaseWork() {
    runHeartbeatRequest(true)
}
