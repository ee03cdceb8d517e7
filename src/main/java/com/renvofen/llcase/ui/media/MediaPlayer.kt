/*
 * Wraps a single IjkMediaPlayer created when this object is constructed.
 */
package com.renvofen.llcase.ui.media

import tv.danmaku.ijk.media.player.IjkMediaPlayer

class MediaPlayer {

    private val player = IjkMediaPlayer()

}
