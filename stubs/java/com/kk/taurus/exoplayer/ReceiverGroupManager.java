// Stand-in for the player framework demo's receiver group factory: each group holds one
// controller cover under "controller_cover".
package com.kk.taurus.exoplayer;

import android.content.Context;

import com.kk.taurus.exoplayer.cover.ControllerCover;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;

public class ReceiverGroupManager {

    public static final String KEY_CONTROLLER_COVER = "controller_cover";

    private static volatile ReceiverGroupManager instance;

    private ReceiverGroupManager() {
    }

    public static ReceiverGroupManager get() {
        if (instance == null) {
            synchronized (ReceiverGroupManager.class) {
                if (instance == null) {
                    instance = new ReceiverGroupManager();
                }
            }
        }
        return instance;
    }

    /** A new group for one video screen. */
    public ReceiverGroup getReceiverGroup(Context context) {
        ReceiverGroup group = new ReceiverGroup();
        group.addReceiver(KEY_CONTROLLER_COVER, new ControllerCover(context));
        return group;
    }
}
