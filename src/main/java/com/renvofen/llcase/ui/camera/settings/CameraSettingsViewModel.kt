/*
 * Drives a camera settings screen by passing preference data between the connected case device and
 * a UI callback. initialize must run first: it stores the Event, switches the device into settings
 * mode and pushes the loaded preference list. Each user change comes in through
 * onPreferenceChange, which applies it on the device and then either confirms it or restores the
 * old value. exit leaves settings mode and reports the result.
 */
package com.renvofen.llcase.ui.camera.settings

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.renvofen.llcase.R
import com.renvofen.llcase.ui.viewmodel.CaseViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import m.mifan.acase.core.CaseEvent
import m.mifan.acase.core.LoadParam
import m.mifan.acase.core.STATE_MODE_SETTINGS
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.ResultFeedback
import m.mifan.acase.core.preferences.SDCardPreference

/**
 * @description: 相机设置 ViewModel
 */
class CameraSettingsViewModel(lifecycleOwner: LifecycleOwner, context: Context) : CaseViewModel(lifecycleOwner, context), Preference.PreferenceChangeEvent {
    /**
     * Because this is lateinit, any callback that fires before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var event: Event

    override fun onCaseEventChange(event: CaseEvent) {
        super.onCaseEventChange(event)
        // Only broadcasts whose data map holds the "Timelapse" key trigger a reload; all others
        // reach only the base handler.
        if (event is CaseEvent.DeviceBroadcast && event.data.containsKey("Timelapse")) {
            reloadPreferences()
        }
    }

    override fun onCaseDeviceDisconnect() {
        super.onCaseDeviceDisconnect()
        event.onCaseDeviceDisconnect()
    }

    private fun reloadPreferences() {
        event.onShowLoading(true)
        scope.launch {
            case.getPreferences(context).apply {
                event.onPreferenceLoad(this)
                event.onShowLoading(false)
            }
        }
    }

    fun initialize(event: Event) {
        this.event = event
        loadPreferences()
    }

    fun exit(){
        event.onShowLoading(true)
        scope.launch {
            // succ is the result of turning settings mode off; the 500 ms delay keeps the loading
            // indicator up before onExitSettings receives it.
            var succ = case.setModeState(STATE_MODE_SETTINGS, false)
            delay(500)
            event.onShowLoading(false)
            event.onExitSettings(succ)
        }
    }

    private fun loadPreferences() {
        event.onShowLoading(true)
        scope.launch {
            // The result of switching settings mode on is not checked, so preferences load even if
            // this call fails.
            case.setModeState(STATE_MODE_SETTINGS, true)
            case.getPreferences(context).apply {
                event.onPreferenceLoad(this)
            }
            delay(500)
            event.onShowLoading(false)
        }
    }

    override fun onPreferenceChange(preference: Preference, restore: Boolean, resultFeedback: ResultFeedback?) {
        var succ : Boolean
        // 仅在重置或格式化后需要重新加载设置
        var refresh = false
        // Stays operation_failed in every case except a missing SD card.
        var errStrRes = R.string.operation_failed
        scope.launch {
            event.onShowLoading(true)
            succ = if (preference is ResetPreference) {
                refresh = case.reset()
                refresh
            } else if (preference is SDCardPreference) {
                if (!case.hasSdcard()) {
                    errStrRes = R.string.no_sdcard
                    // refresh is still false here, so a missing card gives succ false and the
                    // no_sdcard message.
                    refresh
                } else {
                    refresh = case.formatSDCard()
                    refresh
                }
            } else case.setParameterValue("", preference.key, preference.setValue).success
            delay(1000)
            // 重新加载设置
            if (refresh) {
                // Only SDCardPreference reloads pass LoadParam(true); resets pass null.
                case.getPreferences(context, if (preference is SDCardPreference) LoadParam(true) else null).apply {
                    event.onPreferenceLoad(this)
                }
            }
            event.onShowLoading(false)

            if (!succ){
                resultFeedback?.failed()
                preference.restore() //恢复修改前的值
                event.onShowMessage(errStrRes)
            } else{
                resultFeedback?.success()
            }
        }
    }

    override fun onAppExit() {
        super.onAppExit()
        (context as? Activity)?.finish()
    }

    interface Event : CaseViewModel.Event {
        fun onPreferenceLoad(preferences: List<Preference>)

        fun onExitSettings(success: Boolean)
    }
}
