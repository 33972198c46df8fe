package com.sollebex.app.util;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one audio file (path or URL) at a time. playingFile keeps the last file started, also
 * after it stopped, so a caller can tell a restart of the same file from a new one.
 */
public class AudioUtil {

    public String playingFile;

    private MediaPlayer player;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private OnStopListener onStopListener;

    public interface OnStopListener {
        void onStop(int currentPosition);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Stops what plays now (its stop listener fires), then prepares and starts the file.
     */
    public void startPlay(String file) throws IOException {
        stopPlay();
        playingFile = file;
        player = new MediaPlayer();
        player.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        });
        try {
            player.setDataSource(file);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            player.release();
            player = null;
            throw e;
        }
    }

    public void stopPlay() {
        if (player == null) {
            return;
        }
        int position = player.getCurrentPosition();
        player.stop();
        player.release();
        player = null;
        if (onStopListener != null) {
            onStopListener.onStop(position);
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnStopListener(OnStopListener listener) {
        onStopListener = listener;
    }
}
