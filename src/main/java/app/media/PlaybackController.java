/*
 * Connects the media session to a Playback. Session commands from mediaSessionCallback become
 * play, pause, stop, seek and skip calls, and PlaybackQueue chooses the track. Player events come
 * back through Playback.Callback, and each one ends in updatePlaybackState. That method builds a
 * PlaybackStateCompat from the player's state and position and hands it to the ServiceCallback.
 * The queue is filled from MusicPlayer.tracks on the first play by media id, so the tracks must be
 * loaded before findPosition runs.
 */
package app.media;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.callavik.kehati.R;

/**
 * Turns media session commands into Playback calls and publishes the resulting playback state.
 */
public class PlaybackController implements Playback.Callback {

    public final ServiceCallback serviceCallback;
    public final Resources resources;
    public final MusicPlayer musicPlayer;
    public final PlaybackQueue queue;
    public Playback playback;

    public interface ServiceCallback {
        /** Playing or paused: the notification must be shown. */
        void onNotificationRequired();

        void onPlaybackStateUpdated(PlaybackStateCompat state);

        /** Playback moved on by itself (or by next) to mediaId, so the screen follows. */
        void onSkippingToNext(String mediaId);

        void onPlaybackStop();

        void onPlaybackStart();
    }

    public PlaybackController(ServiceCallback serviceCallback, Resources resources, MusicPlayer musicPlayer,
                              PlaybackQueue queue, Playback playback) {
        this.serviceCallback = serviceCallback;
        this.resources = resources;
        this.musicPlayer = musicPlayer;
        this.queue = queue;
        this.playback = playback;
        // Registers for the player's events; from here on, onCompletion, onPlaybackStatusChanged
        // and onError arrive on this object.
        playback.setCallback(this);
    }

    public final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromMediaId(final String mediaId, Bundle extras) {
            // The tracks may still be loading when the first play arrives.
            musicPlayer.load(new MusicPlayer.Callback() {
                @Override
                public void onReady(boolean success) {
                    // A failed load and an id missing from the queue both give -1 and the
                    // no-metadata error, and the queue is left untouched.
                    int position = success ? findPosition(mediaId) : -1;
                    if (position < 0) {
                        showError(resources.getString(R.string.error_no_metadata));
                        return;
                    }
                    // The index moves only through skip: back to the start, then on to the track.
                    // From 0, skip(1) gives 1 by its table as well.
                    queue.skip(-queue.index);
                    queue.skip(position);
                    // The metadata goes out before play, in the same order as in skipToNext.
                    queue.publishMetadata();
                    handlePlayRequest();
                }
            });
        }

        @Override
        public void onPlay() {
            handlePlayRequest();
        }

        @Override
        public void onPause() {
            handlePauseRequest();
        }

        @Override
        public void onStop() {
            handleStopRequest(null);
        }

        @Override
        public void onSeekTo(long position) {
            // Passed straight to the player with no state update here; a prepared LocalPlayback
            // reports once the seek completes.
            playback.seekTo(position);
        }

        @Override
        public void onSkipToNext() {
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            // From the first track, skip(-1) stays on it and replays it.
            if (queue.skip(-1)) {
                queue.publishMetadata();
                handlePlayRequest();
            } else {
                handleStopRequest(null);
            }
        }
    };

    /**
     * Fills the queue with every track in media id order the first time, and returns the
     * position of mediaId in it, or -1.
     */
    public int findPosition(String mediaId) {
        // Locks the queue list, so filling it and searching it are not interleaved with other code
        // that locks the same list.
        synchronized (queue.queue) {
            if (queue.queue.isEmpty()) {
                // Queue ids count up from 0 in media id order, so they equal the queue positions;
                // with tracks 3, 5 and 9, track 9 gets queue id 2.
                long queueId = 0;
                for (MusicPlayer.Track track : musicPlayer.tracks.values()) {
                    queue.queue.add(new MediaSessionCompat.QueueItem(track.metadata.getDescription(), queueId++));
                }
            }
            for (int i = 0; i < queue.queue.size(); i++) {
                // Media ids are compared as strings, so "9" and "09" do not match.
                if (queue.queue.get(i).getDescription().getMediaId().equals(mediaId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Plays the queue's current track; nothing happens while the queue is empty.
     */
    public void handlePlayRequest() {
        MediaSessionCompat.QueueItem item = queue.currentItem();
        if (item != null) {
            // onPlaybackStart comes before play, so it precedes the state updates that play
            // reports.
            serviceCallback.onPlaybackStart();
            playback.play(item);
        }
    }

    public void handlePauseRequest() {
        // A request while stopped or already paused does nothing, not even a state update.
        // Buffering counts as playing, so it can be paused.
        if (playback.isPlaying()) {
            playback.pause();
            serviceCallback.onPlaybackStop();
        }
    }

    /**
     * Stops playback; a non-null error is shown as the error state.
     */
    public void handleStopRequest(String error) {
        // false keeps the player from reporting, so only one update goes out below, carrying the
        // error if there is one.
        playback.stop(false);
        serviceCallback.onPlaybackStop();
        updatePlaybackState(error);
    }

    /**
     * Moves to the next track by the queue's table and plays it, or stops where the table ends.
     */
    public void skipToNext() {
        // skip returns false where the table ends; playback then stops and the state is published
        // again.
        if (queue.skip(1)) {
            // The metadata goes first, so the screen finds the new track when it follows.
            queue.publishMetadata();
            handlePlayRequest();
            // Called after play, so the screen follows a track that is already loading.
            serviceCallback.onSkippingToNext(queue.currentItem().getDescription().getMediaId());
        } else {
            handleStopRequest(null);
        }
    }

    public void showError(String error) {
        // Only the published state becomes STATE_ERROR; the player itself keeps running.
        updatePlaybackState(error);
    }

    /**
     * Publishes the playback's state and position; a non-null error turns it into STATE_ERROR.
     */
    public void updatePlaybackState(String error) {
        // The position and the state are read from the player together, so the published pair
        // matches.
        long position = playback.getCurrentStreamPosition();
        int state = playback.getState();
        // Previous and next are always offered, so the notification shows both.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // PLAY_PAUSE is joined by either PAUSE or PLAY, depending on whether the player counts as
        // playing, buffering included.
        actions |= playback.isPlaying() ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(actions);
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        // The time of this update lets the player extrapolate the position while playing.
        builder.setState(state, position, 1.0f);
        MediaSessionCompat.QueueItem item = queue.currentItem();
        if (item != null) {
            // Lets session clients mark the active item; queue ids equal queue positions, as
            // findPosition assigns them.
            builder.setActiveQueueItemId(item.getQueueId());
        }
        serviceCallback.onPlaybackStateUpdated(builder.build());
        // Checked on the final state, so an error never asks for the notification.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            serviceCallback.onNotificationRequired();
        }
    }

    @Override
    public void onCompletion() {
        // A finished track moves on by the same rule as the next button.
        skipToNext();
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        // The state passed in is not used; updatePlaybackState reads it back from the player
        // together with the position.
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        updatePlaybackState(error);
    }
}
