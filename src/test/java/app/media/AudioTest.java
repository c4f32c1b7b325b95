/*
 * Drives audio end to end. The app is started, the test waits for the MusicService's player, and
 * every track gets a 3-second fake length so playback can run to its end under a paused main
 * looper. Three shadows fill gaps in Robolectric's media session. Transport controls call the
 * service's session callback directly. Every MediaController is remembered and the service is
 * taken from the one it builds. Session metadata and extras are pushed into every controller.
 * Tests press the player button, advance the looper by set milliseconds, and read state, position
 * and media id through the activity's MediaControllerCompat.
 */
package app.media;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.SeekBar;

import app.database.MishnaDatabase;

import com.callavik.kehati.JniHelper;
import com.callavik.kehati.Launcher;
import com.callavik.kehati.MainActivity;
import com.callavik.kehati.PerekActivity;
import com.callavik.kehati.R;
import com.callavik.kehati.media.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Audio from the app's start; the shadows do what Robolectric's media session leaves out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioTest.Controls.class, AudioTest.Session.class, AudioTest.Controller.class})
public class AudioTest {

    /** Transport controls reach the service's session callback. */
    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class Controls {
        /**
         * Goes through the static service, so the service's controller must have been built before
         * any transport call.
         */
        static MediaSessionCompat.Callback to() { return service.sessionController.mediaSessionCallback; }
        @Implementation protected void play() { to().onPlay(); }
        @Implementation protected void pause() { to().onPause(); }
        @Implementation protected void stop() { to().onStop(); }
        @Implementation protected void seekTo(long p) { to().onSeekTo(p); }
        @Implementation protected void skipToNext() { to().onSkipToNext(); }
        @Implementation protected void skipToPrevious() { to().onSkipToPrevious(); }
        @Implementation protected void playFromMediaId(String id, Bundle b) { to().onPlayFromMediaId(id, b); }
    }

    /** Keeps every controller, and the service that the notification's controller is built on. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        /**
         * Static, so start clears it to drop controllers left over from earlier tests.
         */
        static final List<MediaController> all = new ArrayList<>();
        @RealObject MediaController real;
        @Override protected void __constructor__(Context c, MediaSession.Token t) {
            super.__constructor__(c, t); all.add(real);
            // The service is recognised by the context its controller is built with, which sets
            // the static field the other shadows use.
            if (c instanceof MusicService) service = (MusicService) c;
        }
    }

    /** The session's metadata and extras reach every controller and its callbacks. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation protected void setMetadata(MediaMetadata m) {
            // Sets the metadata on each controller's shadow and fires its changed callbacks, so
            // listeners see the new track.
            for (MediaController c : Controller.all) { ShadowMediaController s = Shadow.extract(c); s.setMetadata(m); s.executeOnMetadataChanged(m); }
        }
        @Implementation protected void setExtras(Bundle e) {
            for (MediaController c : Controller.all) {
                ShadowMediaController s = Shadow.extract(c); s.setExtras(e);
                // Iterates a copy, since a callback may register or remove callbacks while it
                // runs.
                for (MediaController.Callback cb : new ArrayList<>(s.getCallbacks())) cb.onExtrasChanged(e);
            }
        }
    }

    // Set by the Controller shadow; null until the service builds its controller.
    static MusicService service;

    /** Starts the app at a deep link "massechet_mishna" (or at mishna 1); each track is 3 s long. */
    static MainActivity start(String link) throws Exception {
        Controller.all.clear();
        MainActivity main = Launcher.start(link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/" + link)));
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each time until
        // the player is INITIALIZED and its track map is filled.
        for (int i = 0; i < 500 && service.musicPlayer.currentState != MusicPlayer.State.INITIALIZED; i++) { Thread.sleep(20); idle(0); }
        // ShadowMediaPlayer needs media info for a source before it can prepare it, so each
        // track's source gets a 3000 ms length and a 100 ms preparation delay.
        for (int id : service.musicPlayer.tracks.keySet()) ShadowMediaPlayer.addMediaInfo(url(id), new ShadowMediaPlayer.MediaInfo(3000, 100));
        return main;
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    // The track's URL is kept in its metadata under __SOURCE__.
    static String source(int id) { return service.musicPlayer.tracks.get(id).metadata.getString("__SOURCE__"); }
    static DataSource url(int id) { return DataSource.toDataSource(source(id)); }

    /** The player reads the track of key (e.g. "m200"): the key encrypted with the DB's key and IV, lowercased. */
    static void reads(Activity a, String key) {
        int id = Integer.parseInt(playingId(a));
        MishnaDatabase db = new MishnaDatabase(a);
        // Checks only the file name at the end of the URL: the key encrypted, lowercased, with
        // .mp3 added.
        assertTrue(source(id).endsWith("/" + JniHelper.encrypt(key, db.getAesKey(), db.getAesIv()).toLowerCase() + ".mp3"));
        db.close();
        // Also checks that the LocalPlayback's MediaPlayer was actually given that source.
        assertEquals(url(id), ((ShadowMediaPlayer) Shadow.extract(((LocalPlayback) service.sessionController.playback).mediaPlayer)).getDataSource());
    }

    static MediaControllerCompat c(Activity a) { return MediaControllerCompat.getMediaController(a); }

    static int state(Activity a) { return c(a).getPlaybackState().getState(); }
    static long position(Activity a) { return c(a).getPlaybackState().getPosition(); }
    static String playingId(Activity a) { return c(a).getMetadata().getDescription().getMediaId(); }

    // A click toggles play and pause; 300 ms lets the start reach the session.
    static void play(MainActivity main) { main.playerFragment.playPauseButton.performClick(); idle(300); }

    @Test
    public void playsTheMishnasTrack() throws Exception {
        MainActivity main = start("4_200");
        play(main);
        assertEquals(STATE_PLAYING, state(main));
        reads(main, "m200");
    }

    @Test
    public void pausePlayAndSeek() throws Exception {
        MainActivity main = start(null);
        play(main);
        idle(1000);
        play(main);
        long at = position(main);
        assertEquals(STATE_PAUSED, state(main));
        // After 1000 ms of play, the pause must come at 900 ms or later.
        assertTrue(at >= 900);
        idle(1000);
        main.playerFragment.playPauseButton.performClick();
        assertEquals(STATE_PLAYING, state(main));
        // Resuming continues from the paused spot within 20 ms, even though another second passed
        // while paused.
        assertEquals(at, position(main), 20);
        SeekBar bar = main.playerFragment.seekBar;
        bar.setProgress(500);
        // Only the stop-tracking event seeks, so it is fired by hand after the progress is set to
        // 500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(10);
        assertTrue(bar.getProgress() < at);
        assertEquals(bar.getProgress(), position(main), 20);
    }

    @Test
    public void nextMishnaPlaysAtTrackEnd() throws Exception {
        MainActivity main = start("4_200");
        play(main);
        // 3000 ms is one whole track, so the player moves on to the next mishna and the screen
        // follows it to 201.
        idle(3000);
        assertEquals(STATE_PLAYING, state(main));
        reads(main, "m201");
        assertEquals(201, main.getMishna().getId());
    }

    @Test
    public void hakdamaThenFirstMishna() throws Exception {
        MainActivity main = start("5_0");
        play(main);
        reads(main, "h5");
        idle(3000);
        // The first mishna of massechet 5 is looked up rather than hard-coded; after the 3 s
        // hakdama track it must be both playing and shown.
        int first = new MishnaDatabase(main).loadMishna(5, 1, 1).getId();
        reads(main, "m" + first);
        assertEquals(first, main.getMishna().getId());
    }

    @Test
    public void stopsAfterLastMishna() throws Exception {
        MainActivity main = start("63_4192");
        play(main);
        reads(main, "m4192");
        idle(3000);
        // Mishna 4192 has no next mishna, so the end of its track stops playback and the page
        // stays.
        assertEquals(STATE_STOPPED, state(main));
        assertEquals(4192, main.getMishna().getId());
    }

    @Test
    public void perekScreenPlaysPrakim() throws Exception {
        MainActivity main = start("4_200");
        main.bookmarksDrawer.getView().findViewById(R.id.full_perek_layout).performClick();
        PerekActivity perek = Robolectric.buildActivity(PerekActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Launcher.settle();
        // Read after settle, once the screen has its perek; the next track and the next screen
        // must both be chapter + 1.
        int chapter = perek.currentPerek;
        perek.playerFragment.playPauseButton.performClick();
        idle(300);
        reads(perek, "p" + chapter);
        idle(3000);
        assertEquals(STATE_PLAYING, state(perek));
        reads(perek, "p" + (chapter + 1));
        assertEquals(chapter + 1, perek.currentPerek);
    }

    @Test
    public void notificationControls() throws Exception {
        MainActivity main = start("4_200");
        play(main);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The three actions are previous, play or pause, and next; the middle title flips with the
        // playback state.
        Notification.Action[] actions = shadowOf(nm).getNotification(4192).actions;
        assertEquals(main.getString(R.string.label_previous) + main.getString(R.string.label_pause)
                + main.getString(R.string.label_next), "" + actions[0].title + actions[1].title + actions[2].title);
        actions[1].actionIntent.send(); idle(10);
        assertEquals(STATE_PAUSED, state(main));
        actions = shadowOf(nm).getNotification(4192).actions;
        assertEquals(main.getString(R.string.label_play), actions[1].title);
        actions[1].actionIntent.send(); idle(10);
        assertEquals(STATE_PLAYING, state(main));
        actions[2].actionIntent.send(); idle(300);
        // Media ids run one below the mishna id: mishna 201 plays as 200, and previous goes back
        // to 199.
        assertEquals("200", playingId(main));
        assertEquals(201, main.getMishna().getId());
        actions[0].actionIntent.send(); idle(300);
        assertEquals("199", playingId(main));
    }

    @Test
    public void offlineMessage() throws Exception {
        MainActivity main = start(null);
        // With no active network, pressing play must show the no-connection toast instead of
        // playing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        play(main);
        assertEquals(main.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceStopsItselfAfterStop() throws Exception {
        MainActivity main = start(null);
        play(main);
        main.stopPlayer();
        // The service stops itself between 29 and 30.5 seconds after the player is stopped.
        idle(29000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(1500);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void queueTable() throws Exception {
        MainActivity main = start(null);
        // next before any track was looked up, as from a headset, stops
        c(main).getTransportControls().skipToNext();
        assertEquals(STATE_STOPPED, state(main));
        // the queue is built on the first lookup of a track
        service.sessionController.findPosition("1");
        PlaybackQueue q = service.sessionController.queue;
        assertEquals(4780, q.queue.size());
        // the prakim end at their last track
        q.index = 4716;
        // skip returns false and keeps the index when the move would pass that end; going back by
        // 3 from index 1 clamps to 0 and still returns true.
        assertFalse(q.skip(1));
        assertEquals(4716, q.index);
        // back from the start stays at the start
        q.index = 1;
        assertTrue(q.skip(-3));
        assertEquals(0, q.index);
    }

    @Test
    public void pageAndTrackStayTogether() throws Exception {
        MainActivity main = start("1_56");
        play(main);
        // turning the page while playing plays the new page's track
        main.pager.setCurrentItem(main.pager.getCurrentItem() - 1);
        Launcher.settle();
        assertEquals(STATE_PLAYING, state(main));
        assertEquals("56", playingId(main));
        // after a massechet's last mishna the next massechet's pages are shown
        idle(3000);
        assertEquals("57", playingId(main));
        assertEquals(58, main.getMishna().getId());
        // a screen that comes back shows what was played meanwhile
        Launcher.main.pause().stop();
        idle(3000);
        assertEquals("58", playingId(main));
        Launcher.main.restart().resume();
        Launcher.settle();
        // On restart the screen jumps to 59, the mishna of track 58.
        assertEquals(59, main.getMishna().getId());
    }

    @Test
    public void failedTrackShowsErrorAndRetries() throws Exception {
        MainActivity main = start("4_200");
        // The media info of track 199, which belongs to mishna 200, gets an error one second in.
        ShadowMediaPlayer.getMediaInfo(url(199)).scheduleErrorAtOffset(1000, 1, 0);
        play(main);
        idle(1000);
        assertEquals(STATE_ERROR, state(main));
        assertEquals(main.getString(R.string.error_loading_media), ShadowToast.getTextOfLatestToast());
        // Pressing play after the error retries the same track.
        play(main);
        assertEquals(STATE_PLAYING, state(main));
        assertEquals("199", playingId(main));
    }
}
