/*
 * Loads every track from a TrackSource once, on a background thread, into a map keyed by the
 * numeric media id. It then tells the caller, on the main thread, whether any track was found. The
 * state goes from NON_INITIALIZED through INITIALIZING to INITIALIZED, and falls back to
 * NON_INITIALIZED after an empty or failed read so that a later load tries again.
 * PlaybackController and LocalPlayback read tracks afterwards to build the queue and to find
 * source URLs.
 */
package app.media;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds the tracks of a TrackSource, keyed by media id, once load has read them.
 */
public class MusicPlayer {

    public static final String TAG = LogHelper.getTag(MusicPlayer.class);

    public enum State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

    public interface Callback {
        void onReady(boolean success);
    }

    /**
     * One track: its metadata carries the media id and the "__SOURCE__" URL.
     */
    public static class Track {
        public final MediaMetadataCompat metadata;

        public Track(MediaMetadataCompat metadata) {
            this.metadata = metadata;
        }
    }

    public final TrackSource source;
    /**
     * volatile, so load's check on the calling thread sees the value the reading thread wrote.
     */
    public volatile State currentState = State.NON_INITIALIZED;
    /**
     * Keyed by the numeric media id, in id order. A TrackSource may skip ids, so this is a map
     * and not a list. It is replaced whole once reading is done, never filled in place.
     */
    public volatile TreeMap<Integer, Track> tracks = new TreeMap<>();

    public MusicPlayer(TrackSource source) {
        this.source = source;
    }

    /**
     * Reads the tracks on a background thread, then calls back on the main thread. Once loaded,
     * the callback runs at once. callback may be null.
     */
    public void load(final Callback callback) {
        // On this path onReady runs on the caller's thread before load returns; it is the main
        // thread only if load was called there.
        if (currentState == State.INITIALIZED) {
            if (callback != null) {
                callback.onReady(true);
            }
            return;
        }
        // Each call that finds the tracks unread starts its own thread. The lock on readTracks
        // makes those threads run one after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = readTracks();
                if (callback != null) {
                    // A new main-looper Handler is enough here, since it is used once to post the
                    // result.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onReady(success);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Synchronized, so a second load waits for the first and then finds the tracks read.
     */
    public synchronized boolean readTracks() {
        if (currentState != State.INITIALIZED) {
            currentState = State.INITIALIZING;
            try {
                TreeMap<Integer, Track> map = new TreeMap<>();
                Iterator<MediaMetadataCompat> it = source.getTracks();
                while (it.hasNext()) {
                    MediaMetadataCompat metadata = it.next();
                    // Ids must be numeric strings. A NumberFormatException is a RuntimeException,
                    // so it lands in the catch below and leaves the earlier map in place. A
                    // duplicate id keeps the later track.
                    map.put(Integer.parseInt(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)),
                            new Track(metadata));
                }
                // The map is assigned before the state changes, so a reader that sees INITIALIZED
                // also sees the full map.
                tracks = map;
                // No tracks means no key could be read, e.g. before the database is copied; a
                // later load tries again.
                currentState = map.isEmpty() ? State.NON_INITIALIZED : State.INITIALIZED;
            } catch (RuntimeException e) {
                // e.g. the database could not be read; a later load tries again
                LogHelper.log(TAG, Log.ERROR, e, "Could not read the tracks");
                currentState = State.NON_INITIALIZED;
            }
        }
        return currentState == State.INITIALIZED;
    }

    /**
     * Every track as a playable item, in media id order.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaItems() {
        // Reads whatever map is current; before any load this is the empty initial map, so the
        // list is empty.
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (Track track : tracks.values()) {
            items.add(new MediaBrowserCompat.MediaItem(track.metadata.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }
}
