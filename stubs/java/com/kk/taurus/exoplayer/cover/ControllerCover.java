// Stand-in for the player framework demo's controller cover: a top bar with a back button and a
// bottom bar with play/pause and portrait/landscape buttons, shown or hidden by a tap on the video.
package com.kk.taurus.exoplayer.cover;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.kk.taurus.playerbase.assist.InterEvent;
import com.kk.taurus.playerbase.receiver.BaseCover;
import com.kk.taurus.playerbase.widget.BaseVideoView;

/**
 * Lays a top bar with a back button and a bottom bar with play/pause and screen-toggle buttons
 * over the video, turning taps into requests to the host and showing both bars again on completion
 * or error. Unlike the player framework demo's controller cover, this stub has no seek bar, time
 * or title display, and the bars stay until the next tap instead of hiding on a timer.
 */
public class ControllerCover extends BaseCover {

    /** Told after each tap on the video whether the controller is now shown. */
    public interface onVideoViewTapListener {
        void onVideoViewTap(boolean toggle);
    }

    /** Playback failed and the error is shown; the screen stops the player. */
    public static final int EVENT_CODE_ERROR_SHOW = -111;
    /** The back button. */
    public static final int EVENT_CODE_REQUEST_BACK = -100;
    /** The button that switches between portrait and landscape. */
    public static final int EVENT_CODE_REQUEST_TOGGLE_SCREEN = -104;
    /** Group value: the controller shows its top area (back button). */
    public static final String KEY_CONTROLLER_TOP_ENABLE = "controller_top_enable";

    private static final int BAR_COLOR = 0x80000000;

    private final FrameLayout root;
    private final LinearLayout topBar;
    private final LinearLayout bottomBar;
    private final ImageButton btnPlay;
    private boolean topEnabled;
    private boolean shown = true;
    private onVideoViewTapListener tapListener;

    public ControllerCover(Context context) {
        root = new FrameLayout(context);

        topBar = new LinearLayout(context);
        topBar.setBackgroundColor(BAR_COLOR);
        ImageButton btnBack = newButton(context, android.R.drawable.ic_menu_revert);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestEvent(EVENT_CODE_REQUEST_BACK, null);
            }
        });
        topBar.addView(btnBack);
        root.addView(topBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        bottomBar = new LinearLayout(context);
        bottomBar.setBackgroundColor(BAR_COLOR);
        btnPlay = newButton(context, android.R.drawable.ic_media_play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHost().getState() == BaseVideoView.STATE_STARTED) {
                    requestEvent(InterEvent.CODE_REQUEST_PAUSE, null);
                } else {
                    requestEvent(InterEvent.CODE_REQUEST_RESUME, null);
                }
            }
        });
        bottomBar.addView(btnPlay);
        View space = new View(context);
        bottomBar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
        ImageButton btnScreen = newButton(context, android.R.drawable.ic_menu_zoom);
        btnScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestEvent(EVENT_CODE_REQUEST_TOGGLE_SCREEN, null);
            }
        });
        bottomBar.addView(btnScreen);
        root.addView(bottomBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static ImageButton newButton(Context context, int iconRes) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        button.setBackgroundColor(0);
        return button;
    }

    public void setOnVideoViewTapListener(onVideoViewTapListener listener) {
        tapListener = listener;
    }

    @Override
    public View getView() {
        return root;
    }

    @Override
    protected void onReceiverBind() {
        topEnabled = getGroupValue().getBoolean(KEY_CONTROLLER_TOP_ENABLE, false);
        setShown(shown);
    }

    @Override
    public void onStateChanged(int state) {
        btnPlay.setImageResource(state == BaseVideoView.STATE_STARTED
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        if (state == BaseVideoView.STATE_PLAYBACK_COMPLETE) {
            setShown(true);
        } else if (state == BaseVideoView.STATE_ERROR) {
            setShown(true);
            requestEvent(EVENT_CODE_ERROR_SHOW, null);
        }
    }

    @Override
    public void onSingleTap() {
        setShown(!shown);
        if (tapListener != null) {
            tapListener.onVideoViewTap(shown);
        }
    }

    private void setShown(boolean show) {
        shown = show;
        topBar.setVisibility(show && topEnabled ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
