// Stand-in for the video player framework's player event listener.
package com.kk.taurus.playerbase.event;

import android.os.Bundle;

public interface OnPlayerEventListener {

    /** Sent when the media has played to its end (the view is then in STATE_PLAYBACK_COMPLETE). */
    int PLAYER_EVENT_ON_PLAY_COMPLETE = -99016;

    void onPlayerEvent(int eventCode, Bundle bundle);
}
