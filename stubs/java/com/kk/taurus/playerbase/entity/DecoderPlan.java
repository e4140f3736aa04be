// Stand-in for the video player framework's decoder plan: an id, the decoder class name and a label.
package com.kk.taurus.playerbase.entity;

public class DecoderPlan {

    private final int id;
    private final String classPath;
    private final String desc;

    public DecoderPlan(int id, String classPath, String desc) {
        this.id = id;
        this.classPath = classPath;
        this.desc = desc;
    }
}
