/*
 * Reruns its task every interval milliseconds on the Handler of the thread that created it. The
 * counter it passes counts up only when start gets a non-negative time, and it wraps to 0 at max.
 */
package com.solnevo.camera.gpsparser

import android.os.Handler

class Timer(
    private val task: (time: Int) -> Unit,
    private val interval: Long
) : Runnable {
    val handler = Handler()
    private var count = false
    private var time: Int = 0
    private var maxTime: Int = -1

    override fun run() {
        if (count) {
            time++
        }
        if (maxTime != -1 && time >= maxTime) {
            time = 0
        }
        task(time)
        // Removing pending posts first leaves a single scheduled run even after start has posted
        // again.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(this, interval)
    }

    fun start(time: Int = -1, max: Int = -1) {
        maxTime = max
        count = time >= 0
        if (time >= 0) this.time = time
        handler.post(this)
    }

    fun stop() {
        time = 0
        task(time)
        count = false
        handler.removeCallbacksAndMessages(null)
    }
}
