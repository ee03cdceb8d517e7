/*
 * Base view model that ties a screen to the shared case device from CameraCompat. When
 * observeCaseEvent is true, it registers itself as an observer at construction. It then turns
 * Disconnect and AppExit events into calls to overridable hooks, and it unregisters in release.
 */
package com.renvofen.llcase.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import m.mifan.acase.core.CameraCompat
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseEvent
import m.mifan.acase.core.CaseEventObserver

open class CaseViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    private val observeCaseEvent: Boolean = true
) : ScopeViewModel(lifecycleOwner, context), CaseEventObserver {
    interface Event {
        fun onShowMessage(msg: Int)
        fun onShowLoading(work: Boolean)
        fun onCaseDeviceDisconnect()
    }

    init {
        if (observeCaseEvent) {
            case.addEventObserver(this)
        }
    }

    /**
     * Read on every access, so it follows whatever CameraCompat.case currently holds.
     */
    val case: Case
        get() = CameraCompat.case

    override fun release() {
        super.release()
        case.removeEventObserver(this)
    }

    protected open fun onAppExit() {}

    protected open fun onCaseDeviceDisconnect() {}
    override fun onCaseEventChange(event: CaseEvent) {
        if (event is CaseEvent.Disconnect) {
            onCaseDeviceDisconnect()
        } else if (event is CaseEvent.AppExit) {
            onAppExit()
        }
    }
}
