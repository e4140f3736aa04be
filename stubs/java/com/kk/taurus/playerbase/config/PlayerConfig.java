// Stand-in for the video player framework's decoder configuration. Nothing here has an effect:
// BaseVideoView always decodes with android.media.MediaPlayer.
package com.kk.taurus.playerbase.config;

import com.kk.taurus.playerbase.entity.DecoderPlan;

public class PlayerConfig {

    public static void addDecoderPlan(DecoderPlan plan) {
    }

    public static void setDefaultPlanId(int planId) {
    }

    public static void setUseDefaultNetworkEventProducer(boolean use) {
    }
}
