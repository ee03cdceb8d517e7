/*
 * Declares VideoPlayer with a play method that has an empty body.
 */
package com.renvofen.llcase.ui.home.album

class VideoPlayer {
    fun play() {
    }
}
