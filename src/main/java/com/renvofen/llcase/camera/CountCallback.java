/*
 * Callback receiving the second count reported on each timer tick.
 */
package com.renvofen.llcase.camera;

public interface CountCallback {
    void countTimer(int second);
}
