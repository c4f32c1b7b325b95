/*
 * Streams queue items through one MediaPlayer. It looks each media id up in MusicPlayer.tracks and
 * prepares that track's source asynchronously. The state moves between STOPPED, BUFFERING, PLAYING
 * and PAUSED, and each change is reported through the Playback.Callback, which must be set before
 * play. The prepared flag guards every start and seek on the player; while it is false, the wanted
 * position waits in currentPosition and is applied in onPrepared. Errors release the player and
 * are passed on as message strings.
 */
package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.callavik.kehati.R;

import common.net.NetworkUtils;

import java.io.IOException;

/**
 * Plays a track's "__SOURCE__" URL with a MediaPlayer on this device.
 */
public class LocalPlayback implements Playback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Keeps the application context rather than the context that was passed in.
     */
    public final Context context;
    public final MusicPlayer musicPlayer;
    /**
     * Null when nothing is loaded. releaseMediaPlayer always nulls it and clears prepared at the
     * same time.
     */
    public MediaPlayer mediaPlayer;
    /** true once mediaPlayer may start and seek */
    public boolean prepared;
    /**
     * Holds a PlaybackStateCompat.STATE_* value and stays STATE_NONE until the first play.
     */
    public int state = PlaybackStateCompat.STATE_NONE;
    /**
     * The media id of the loaded track. play compares it to tell a resume from a new track.
     */
    public String currentMediaId;
    /** position in milliseconds while there is no prepared player, e.g. a seek before preparing */
    public long currentPosition;
    public Callback callback;

    public LocalPlayback(Context context, MusicPlayer musicPlayer) {
        this.context = context.getApplicationContext();
        this.musicPlayer = musicPlayer;
    }

    @Override
    public void play(MediaSessionCompat.QueueItem item) {
        // Media ids are the numeric keys of MusicPlayer.tracks written as strings, e.g. "12" for
        // key 12.
        String mediaId = item.getDescription().getMediaId();
        // The paused track resumes where it was; one paused while buffering starts in onPrepared.
        if (state == PlaybackStateCompat.STATE_PAUSED && mediaPlayer != null && mediaId.equals(currentMediaId)) {
            if (prepared) {
                mediaPlayer.start();
                state = PlaybackStateCompat.STATE_PLAYING;
            } else {
                state = PlaybackStateCompat.STATE_BUFFERING;
            }
            report();
            return;
        }
        // Any other track is loaded afresh, from its start.
        releaseMediaPlayer();
        currentMediaId = mediaId;
        currentPosition = 0;
        // The state stays STOPPED until prepareAsync is under way, so any failure below leaves it
        // stopped rather than buffering.
        state = PlaybackStateCompat.STATE_STOPPED;
        // Tracks are streamed, so there is nothing to play offline.
        if (!NetworkUtils.isOnline(context)) {
            callback.onError(context.getString(R.string.error_no_connection));
            return;
        }
        // parseInt throws for an id that is not a number. A numeric id that is not in the map
        // gives null and the no-metadata error.
        MusicPlayer.Track track = musicPlayer.tracks.get(Integer.parseInt(mediaId));
        String source = track == null ? null : track.metadata.getString("__SOURCE__");
        if (source == null) {
            callback.onError(context.getString(R.string.error_no_metadata));
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(source);
            // Preparing a stream can take long, so it runs in the background and ends in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            LogHelper.logError(LogHelper.getTag(LocalPlayback.class), "Cannot play ", source, ": ", e);
            releaseMediaPlayer();
            callback.onError(context.getString(R.string.error_loading_media));
            return;
        }
        // Set only after prepareAsync is accepted. onPrepared starts playback only while this
        // state still holds.
        state = PlaybackStateCompat.STATE_BUFFERING;
        report();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Set even when the track was paused, so a later play goes straight to mediaPlayer.start.
        prepared = true;
        // A pause while buffering leaves the prepared track waiting for play.
        if (state == PlaybackStateCompat.STATE_BUFFERING) {
            if (currentPosition > 0) {
                // Applies a seek made while buffering; for example, seekTo(30000) before preparing
                // makes the track start at 30 s.
                player.seekTo((int) currentPosition);
            }
            player.start();
            state = PlaybackStateCompat.STATE_PLAYING;
            report();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The controller moves on to the next track or stops.
        if (callback != null) {
            callback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        LogHelper.logError(LogHelper.getTag(LocalPlayback.class), "MediaPlayer error ", what, " (", extra, ")");
        // The failed player is dropped, so the next play builds a new one.
        releaseMediaPlayer();
        state = PlaybackStateCompat.STATE_STOPPED;
        callback.onError(context.getString(R.string.error_loading_media));
        // handled, so onCompletion is not called as well
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // Publishes the new position.
        report();
    }

    @Override
    public void pause() {
        // Only a started player is paused. While buffering there is no started player, so only the
        // state changes.
        if (state == PlaybackStateCompat.STATE_PLAYING && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // From STOPPED or NONE nothing changes and nothing is reported.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            state = PlaybackStateCompat.STATE_PAUSED;
            report();
        }
    }

    @Override
    public void stop(boolean notifyListeners) {
        state = PlaybackStateCompat.STATE_STOPPED;
        // After stop, the next play always loads afresh, because the state is no longer PAUSED and
        // the player is gone.
        currentPosition = 0;
        releaseMediaPlayer();
        if (notifyListeners) {
            report();
        }
    }

    @Override
    public void seekTo(long position) {
        // Stored even when the seek is applied at once, so getCurrentStreamPosition still has it
        // without a prepared player.
        currentPosition = position;
        // An unprepared player is moved there in onPrepared.
        if (mediaPlayer != null && prepared) {
            // The cast to int limits positions to Integer.MAX_VALUE milliseconds.
            mediaPlayer.seekTo((int) position);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    /**
     * Buffering counts as playing, since the track starts as soon as it is prepared.
     */
    @Override
    public boolean isPlaying() {
        return state == PlaybackStateCompat.STATE_BUFFERING || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public long getCurrentStreamPosition() {
        // Falls back to the stored position while buffering or stopped; after stop, for example,
        // it is 0.
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : currentPosition;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Sends only the state. PlaybackController reads the position and the rest back from this
     * object when it updates.
     */
    public void report() {
        if (callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    /**
     * A second call finds mediaPlayer null and only clears prepared again.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }
}
