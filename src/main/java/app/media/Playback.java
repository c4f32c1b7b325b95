/*
 * The contract between PlaybackController and a player. Play, pause, stop and seek commands go in;
 * completion, state changes and errors come out through Callback.
 */
package app.media;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * A player that PlaybackController drives. States are PlaybackStateCompat.STATE_* values.
 */
public interface Playback {

    /**
     * Plays item: resumes it when it is the paused track, otherwise loads it from the start.
     */
    void play(MediaSessionCompat.QueueItem item);

    void pause();

    /**
     * Releases the player; with notifyListeners the callback hears of the new state.
     */
    void stop(boolean notifyListeners);

    /**
     * The position is in milliseconds, the same unit as getCurrentStreamPosition.
     */
    void seekTo(long position);

    int getState();

    boolean isPlaying();

    /**
     * Position in the current track, in milliseconds.
     */
    long getCurrentStreamPosition();

    /**
     * PlaybackController sets itself here in its constructor.
     */
    void setCallback(Callback callback);

    interface Callback {
        /** The current track played to its end. */
        void onCompletion();

        void onPlaybackStatusChanged(int state);

        void onError(String error);
    }
}
