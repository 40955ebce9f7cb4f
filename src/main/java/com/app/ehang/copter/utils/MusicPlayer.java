package com.app.ehang.copter.utils;

import android.content.Context;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the app's short sounds (shutter, video start/stop) from raw resources.
 */
public class MusicPlayer {

    private final Context context;
    private final SoundPool soundPool;
    /** raw resource id -> loaded sound id */
    private final Map<Integer, Integer> sounds = new HashMap<>();

    public MusicPlayer(Context context) {
        this.context = context;
        soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                if (status == 0) {
                    pool.play(sampleId, 1, 1, 1, 0, 1);
                }
            }
        });
    }

    /** plays rawId; the first time it is loaded and then played */
    public void playSound(int rawId) {
        Integer soundId = sounds.get(rawId);
        if (soundId == null) {
            sounds.put(rawId, soundPool.load(context, rawId, 1));
        } else {
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }
}
