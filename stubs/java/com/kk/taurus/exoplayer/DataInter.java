// Stand-in for the player framework demo's shared codes: requests the covers send to the screen's
// event handler, and the keys of the receiver group.
package com.kk.taurus.exoplayer;

public class DataInter {

    /** Playback failed and the error is shown; the screen stops the player. */
    public static final int EVENT_CODE_ERROR_SHOW = -111;
    /** The cover's back button. */
    public static final int EVENT_CODE_REQUEST_BACK = -100;
    /** The cover's button that switches between portrait and landscape. */
    public static final int EVENT_CODE_REQUEST_TOGGLE_SCREEN = -104;

    public static final String KEY_CONTROLLER_COVER = "controller_cover";
    /** Group value: the controller shows its top area (back button). */
    public static final String KEY_CONTROLLER_TOP_ENABLE = "controller_top_enable";
}
