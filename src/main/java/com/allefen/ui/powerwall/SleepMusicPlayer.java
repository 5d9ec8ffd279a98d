package com.allefen.ui.powerwall;

import android.media.MediaPlayer;

/**
 * Plays the sleep music of the power wall's sleep card, one track at a time.
 */
public final class SleepMusicPlayer {

    private static final SleepMusicPlayer INSTANCE = new SleepMusicPlayer();

    private MediaPlayer player;
    private String audioId;

    private SleepMusicPlayer() {
    }

    public static SleepMusicPlayer getInstance() {
        return INSTANCE;
    }

    /** Stops and unloads the track; true when one was loaded. */
    public synchronized boolean stop() {
        if (player == null) {
            return false;
        }
        player.release();
        player = null;
        return true;
    }

    /** Pauses the track (an incoming call); it stays loaded. */
    public synchronized void interrupt() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public synchronized boolean isSleepPlayerLoaded() {
        return player != null;
    }

    /** The id of the last track loaded. */
    public synchronized String getAudioId() {
        return audioId;
    }
}
