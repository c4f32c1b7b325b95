/*
 * Source of track metadata. Each item must carry a numeric media id, which MusicPlayer parses into
 * its map key.
 */
package app.media;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;

/**
 * Supplies the metadata of every track; MusicPlayer reads it once, off the main thread.
 */
public interface TrackSource {
    Iterator<MediaMetadataCompat> getTracks();
}
