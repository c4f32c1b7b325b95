/*
 * Builds the full list of playable tracks as MediaMetadataCompat entries, each holding a numeric
 * media id and a streaming URL. getTracks reads a key and an IV from MishnaDatabase and encrypts a
 * short label for each track with JniHelper.encrypt. It lowercases the result and uses it as the
 * MP3 file name, then closes the database and returns an iterator over the list. Three runs of
 * labels, prefixed m, p and h, are numbered one after another.
 */
package app.media;

import android.support.v4.media.MediaMetadataCompat;

import app.database.AppConstants;
import app.database.MishnaDatabase;

import com.callavik.kehati.JniHelper;
import com.callavik.kehati.utils.App;


import java.util.ArrayList;
import java.util.Iterator;

/**
 * Wrapper class for a list of MediaMetadataCompat
 */

public class TrackProvider implements TrackSource {

    public AppConstants keyProvider;

    public Iterator<MediaMetadataCompat> getTracks() {

        // The capacity matches the 4192 + 525 + 63 = 4780 ids produced by the three loops.
        ArrayList<MediaMetadataCompat> trackList = new ArrayList<>(4780);

        if (keyProvider==null) {
            keyProvider = new MishnaDatabase(App.instance.getApplicationContext());
        }

        // The key and the IV come from the same database instance, which is opened here and closed
        // after all tracks are built.
        byte[] aesKey = ((MishnaDatabase)keyProvider).getAesKey();

        if (keyProvider==null) {
            keyProvider = new MishnaDatabase(App.instance.getApplicationContext());
        }
        byte[] aesIv = ((MishnaDatabase)keyProvider).getAesIv();

        // each track key is encrypted to give the file name of its track
        int trackCounter = 0;
        int mishnaCounter = 1;
        // trackCounter is never reset, so ids run from 0 to 4191 here, from 4192 to 4716 for p
        // labels and from 4717 to 4779 for h labels. When encrypt returns null that entry is
        // skipped but its id is still used up, so every id keeps its fixed position.
        for (int i = 0; i < 4192; i++) {
            String mishnaKeyEncrypted = JniHelper.encrypt("m"+mishnaCounter, aesKey, aesIv);
            if (mishnaKeyEncrypted != null) {
                String mishnaKeyEncryptedLC = mishnaKeyEncrypted.toLowerCase();
                String mishnaSource = "https://storage.googleapis.com/example-bucket/" + mishnaKeyEncryptedLC + ".mp3";
                trackList.add(buildMetadata(Integer.toString(trackCounter), mishnaSource));
            }

            //m
            mishnaCounter++;
            trackCounter++;
        }

        for (int i = 0; i < 525; i++) {
            // Labels count from p1, while trackCounter carries on from the previous loop.
            String perekKeyEncrypted = JniHelper.encrypt("p" + (i + 1), aesKey, aesIv);
            if (perekKeyEncrypted!=null) {
                String perekKeyEncryptedLC = perekKeyEncrypted.toLowerCase();
                String perekSource = "https://storage.googleapis.com/example-bucket/" + perekKeyEncryptedLC + ".mp3";
                trackList.add(buildMetadata(Integer.toString(trackCounter), perekSource));
            }

            //p
            trackCounter++;
        }

        // The label counter restarts at 1, so the h labels begin at h1.
        mishnaCounter = 1;
        for (int i = 0; i < 63; i++) {
            String mishnaKeyEncrypted = JniHelper.encrypt("h" + mishnaCounter, aesKey, aesIv);
            if (mishnaKeyEncrypted != null) {
                String mishnaKeyEncryptedLC = mishnaKeyEncrypted.toLowerCase();
                String mishnaSource = "https://storage.googleapis.com/example-bucket/" + mishnaKeyEncryptedLC + ".mp3";
                trackList.add(buildMetadata(Integer.toString(trackCounter), mishnaSource));
            }

            //h
            mishnaCounter++;
            trackCounter++;
        }

        if (keyProvider != null) {
            ((MishnaDatabase) keyProvider).close();
        }

        return trackList.iterator();
    }

    /**
     * The URL is stored under a custom key rather than a standard MediaMetadataCompat key, so
     * readers must look it up by the same "__SOURCE__" string.
     */
    public final MediaMetadataCompat buildMetadata(String trackId, String source) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, trackId)
                .putString("__SOURCE__", source)
                .build();
    }
}
