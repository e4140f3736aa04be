// Stand-in for the video player framework's request codes that covers send to the event handler.
package com.kk.taurus.playerbase.assist;

public class InterEvent {

    /** The user paused playback from the controller. */
    public static final int CODE_REQUEST_PAUSE = -66001;
    /** The user asked the controller to play again after a pause, a stop or the end. */
    public static final int CODE_REQUEST_RESUME = -66002;
}
