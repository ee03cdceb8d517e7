/*
 * Map view contract: show and hide, saving and restoring state, release, and moving to
 * coordinates.
 */
package com.renvofen.llcase.ui.map

import android.os.Bundle

interface XMapView {
    fun show()
    fun hide()
    fun init(savedInstanceState: Bundle?)
    fun saveInstanceState(outState: Bundle)
    fun release()

    /**
     * 更新地图位置
     */
    fun updateGps(lan: Double, lot: Double)
}
