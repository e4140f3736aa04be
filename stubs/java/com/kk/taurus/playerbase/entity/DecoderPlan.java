// Stand-in for the video player framework's decoder plan (an id, the decoder class name and a
// label). PlayerConfig does not keep plans: BaseVideoView always decodes with MediaPlayer.
package com.kk.taurus.playerbase.entity;

public class DecoderPlan {

    public DecoderPlan(int id, String classPath, String desc) {
    }
}
