// Stand-in for the video player framework's video view: a FrameLayout that plays its DataSource
// with android.media.MediaPlayer on a SurfaceView, lays the receiver group's covers over it and
// reports state changes to the covers and the end of playback to the player event listener.
package com.kk.taurus.playerbase.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.BaseCover;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;

public class BaseVideoView extends FrameLayout {

    private static final String TAG = "BaseVideoView";

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_PLAYBACK_COMPLETE = 6;

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private DataSource dataSource;
    private int state = STATE_IDLE;
    private ReceiverGroup receiverGroup;
    private OnVideoViewEventHandler eventHandler;
    private OnPlayerEventListener playerEventListener;

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A tap on the video (not on a cover's buttons) goes to every cover.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (receiverGroup != null) {
                    for (BaseCover cover : receiverGroup.getReceivers()) {
                        cover.onSingleTap();
                    }
                }
            }
        });
    }

    /** Lays the group's covers over the video. */
    public void setReceiverGroup(ReceiverGroup group) {
        receiverGroup = group;
        for (BaseCover cover : group.getReceivers()) {
            addView(cover.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            cover.bind(this, group);
        }
    }

    public void setEventHandler(OnVideoViewEventHandler handler) {
        eventHandler = handler;
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        playerEventListener = listener;
    }

    /** Covers call this to hand a request to the event handler. */
    public void dispatchAssistEvent(int eventCode, Bundle bundle) {
        eventHandler.onAssistHandle(this, eventCode, bundle);
    }

    public void setDataSource(DataSource dataSource) {
        releasePlayer();
        this.dataSource = dataSource;
        setState(STATE_IDLE);
    }

    public void start() {
        openAndStart(0);
    }

    /** Opens the data source again and plays from msc milliseconds. */
    public void rePlay(int msc) {
        openAndStart(msc);
    }

    public void pause() {
        if (state == STATE_STARTED) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    /** Continues after a pause; after the end it plays again from the start. */
    public void resume() {
        if (state == STATE_PAUSED || state == STATE_PLAYBACK_COMPLETE) {
            mediaPlayer.start();
            setState(STATE_STARTED);
        }
    }

    public void stop() {
        if (isInPlaybackState()) {
            mediaPlayer.stop();
        }
        setState(STATE_STOPPED);
    }

    /** Releases the player for good (the screen is going away). */
    public void stopPlayback() {
        releasePlayer();
        setState(STATE_IDLE);
    }

    public int getState() {
        return state;
    }

    public boolean isInPlaybackState() {
        return state == STATE_PREPARED || state == STATE_STARTED
                || state == STATE_PAUSED || state == STATE_PLAYBACK_COMPLETE;
    }

    private void openAndStart(int msc) {
        if (dataSource == null) {
            return;
        }
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_PLAYBACK_COMPLETE);
                if (playerEventListener != null) {
                    playerEventListener.onPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE, null);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "play error " + what + "/" + extra);
                setState(STATE_ERROR);
                return true;
            }
        });
        try {
            player.setDataSource(dataSource.getPath());
            setState(STATE_INITIALIZED);
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            // The player is prepared synchronously, so this blocks the calling thread until the
            // media is ready; the framework's MediaPlayer-based decoder prepares asynchronously
            // and reports readiness through a player event.
            player.prepare();
            setState(STATE_PREPARED);
            if (msc > 0) {
                player.seekTo(msc);
            }
            player.start();
            setState(STATE_STARTED);
        } catch (Exception e) {
            Log.w(TAG, "open failed: " + e.getMessage());
            setState(STATE_ERROR);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(int newState) {
        state = newState;
        if (receiverGroup != null) {
            for (BaseCover cover : receiverGroup.getReceivers()) {
                cover.onStateChanged(newState);
            }
        }
    }
}
