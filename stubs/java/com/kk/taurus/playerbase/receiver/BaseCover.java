// Stand-in for the video player framework's cover: a view laid over the video that hears the
// player's state and taps, and sends requests (pause, back, ...) to the view's event handler.
package com.kk.taurus.playerbase.receiver;

import android.os.Bundle;
import android.view.View;

import com.kk.taurus.playerbase.widget.BaseVideoView;

public abstract class BaseCover {

    private BaseVideoView host;
    private ReceiverGroup group;

    /** The view added on top of the video. */
    public abstract View getView();

    /** Called by BaseVideoView when the group is set on it. */
    public void bind(BaseVideoView host, ReceiverGroup group) {
        this.host = host;
        this.group = group;
        onReceiverBind();
    }

    protected BaseVideoView getHost() {
        return host;
    }

    protected ReceiverGroup.GroupValue getGroupValue() {
        return group.getGroupValue();
    }

    /** Passes a request to the host's event handler. */
    protected void requestEvent(int eventCode, Bundle bundle) {
        host.dispatchAssistEvent(eventCode, bundle);
    }

    protected void onReceiverBind() {
    }

    /** One of BaseVideoView's STATE_* values. */
    public void onStateChanged(int state) {
    }

    public void onSingleTap() {
    }
}
