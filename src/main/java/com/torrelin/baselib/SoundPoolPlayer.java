/*
 * Loads the shutter sound once into a one-stream SoundPool. play() fires it and release() frees
 * the pool, which is never rebuilt.
 */
package com.torrelin.baselib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.drasano.idepstech.R;

/**
 * Plays the shutter click (res/raw/shutter).
 */
public class SoundPoolPlayer {

    private SoundPool soundPool;
    private int soundId;

    public SoundPoolPlayer(Context context) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // With only one stream, a new click takes over the stream of one that is still playing.
        soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build();
        // Loading is asynchronous; a play() before it finishes is silent.
        soundId = soundPool.load(context, R.raw.shutter, 1);
    }

    public void play() {
        // Plays at volume 1 on both sides, priority 1, with no loop and at normal rate.
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void release() {
        soundPool.release();
    }
}
