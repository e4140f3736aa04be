// Stand-in for the video player framework's library entry point: playback in this stand-in is done
// by android.media.MediaPlayer, which needs no global set-up.
package com.kk.taurus.playerbase.config;

import android.content.Context;

public class PlayerLibrary {

    /** Nothing to prepare; kept so the application start-up stays as written. */
    public static void init(Context context) {
    }
}
