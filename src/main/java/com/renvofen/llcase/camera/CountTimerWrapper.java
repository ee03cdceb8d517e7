/*
 * Counts seconds on the main looper: startCount schedules an immediate tick, and each tick passes
 * the counter to the callback and reposts itself a second later until stopped or released.
 */
package com.renvofen.llcase.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CountTimerWrapper {

    private final static int MSG_COUNT = 0x000004;
    private CountCallback mCountCallback;
    private int mainCount;
    private final static int MSG = 0x000001;

    // Reports the current count and reposts itself every second while a callback is set.
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_COUNT) {
                // Without a callback the tick is not reposted, so the chain of ticks ends here.
                if (mCountCallback != null) {
                    // Post-increment reports the value before advancing it, so startCount(5)
                    // reports 5, then 6, then 7, one second apart.
                    mCountCallback.countTimer(mainCount++);
                    mHandler.sendEmptyMessageDelayed(MSG_COUNT, 1000);
                }
            }

        }
    };

    public void setCountCallback(CountCallback countCallback) {
        this.mCountCallback = countCallback;
    }

    public void startCount() {
        startCount(0);
    }

    public void startCount(int count) {
        mainCount = count;
        // Clearing pending ticks first keeps repeated starts from running two chains at double
        // speed.
        this.mHandler.removeMessages(MSG_COUNT);
        this.mHandler.sendEmptyMessageDelayed(MSG_COUNT, 0);
    }

    public void stopCount() {
        this.mHandler.removeMessages(MSG_COUNT);
    }


    public void release() {
        mCountCallback = null;
        mHandler.removeMessages(MSG);
        mHandler.removeMessages(MSG_COUNT);
    }


}
