// Stand-in for the video player framework's first decoder. Only its class name is used (as a
// decoder plan); decoding is done by android.media.MediaPlayer in BaseVideoView.
package com.kk.taurus.ijkplayer;

import android.content.Context;

public class IjkPlayer {

    /** Nothing to set up in this stand-in. */
    public static void init(Context context) {
    }
}
