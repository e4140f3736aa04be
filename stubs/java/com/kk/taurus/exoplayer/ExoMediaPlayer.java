// Stand-in for the video player framework's second decoder. Only its class name is used (as a
// decoder plan); decoding is done by android.media.MediaPlayer in BaseVideoView.
package com.kk.taurus.exoplayer;

import android.content.Context;

public class ExoMediaPlayer {

    /** Nothing to set up in this stand-in. */
    public static void init(Context context) {
    }
}
