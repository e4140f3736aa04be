// Stand-in for the video player framework's handler of requests coming from covers: it carries out
// pause and resume on the video view; a resume while nothing is playable becomes a retry.
package com.kk.taurus.playerbase.assist;

import android.os.Bundle;

import com.kk.taurus.playerbase.widget.BaseVideoView;

public class OnVideoViewEventHandler {

    public void onAssistHandle(BaseVideoView videoView, int eventCode, Bundle bundle) {
        switch (eventCode) {
            case InterEvent.CODE_REQUEST_PAUSE:
                videoView.pause();
                break;
            case InterEvent.CODE_REQUEST_RESUME:
                if (videoView.isInPlaybackState()) {
                    videoView.resume();
                } else {
                    requestRetry(videoView, bundle);
                }
                break;
        }
    }

    /** Opens the data source again and plays it from the start. */
    public void requestRetry(BaseVideoView videoView, Bundle bundle) {
        videoView.rePlay(0);
    }
}
