package app.media;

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
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.SeekBar;

import app.database.MishnaDatabase;

import com.callavik.kehati.JniHelper;
import com.callavik.kehati.Launcher;
import com.callavik.kehati.MainActivity;
import com.callavik.kehati.PerekActivity;
import com.callavik.kehati.R;
import com.callavik.kehati.media.MusicService;

import org.junit.Before;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio from the app's start. Robolectric's media session drops transport controls and passes no
 * metadata or extras to controllers, so the three shadows below stand in for the session's binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioTest.Controls.class, AudioTest.Session.class, AudioTest.Controller.class})
public class AudioTest {

    /** Transport controls reach the service's session callback. */
    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class Controls {
        static MediaSessionCompat.Callback to() { return service.sessionController.mediaSessionCallback; }
        @Implementation protected void play() { to().onPlay(); }
        @Implementation protected void pause() { to().onPause(); }
        @Implementation protected void stop() { to().onStop(); }
        @Implementation protected void seekTo(long p) { to().onSeekTo(p); }
        @Implementation protected void skipToNext() { to().onSkipToNext(); }
        @Implementation protected void skipToPrevious() { to().onSkipToPrevious(); }
        @Implementation protected void playFromMediaId(String id, Bundle b) { to().onPlayFromMediaId(id, b); }
    }

    /** Keeps every controller; the notification's one is built on the service, which is kept too. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        static final List<MediaController> all = new ArrayList<>();
        @RealObject MediaController real;
        @Override protected void __constructor__(Context c, MediaSession.Token t) {
            super.__constructor__(c, t);
            all.add(real);
            if (c instanceof MusicService) service = (MusicService) c;
        }
    }

    /** The session's metadata and extras reach every controller and its callbacks. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation protected void setMetadata(MediaMetadata m) {
            for (MediaController c : Controller.all) {
                ShadowMediaController s = Shadow.extract(c);
                s.setMetadata(m);
                s.executeOnMetadataChanged(m);
            }
        }
        @Implementation protected void setExtras(Bundle e) {
            for (MediaController c : Controller.all) {
                ShadowMediaController s = Shadow.extract(c);
                s.setExtras(e);
                for (MediaController.Callback cb : new ArrayList<>(s.getCallbacks())) cb.onExtrasChanged(e);
            }
        }
    }

    static MusicService service;

    @Before
    public void clear() { Controller.all.clear(); }

    /** Starts the app (at a deep link "massechet_mishna" or at mishna 1), tracks read 3 s long. */
    static MainActivity start(String link) throws Exception {
        MainActivity main = Launcher.start(link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/" + link)));
        for (int i = 0; i < 500 && service.playbackManager.currentState != MusicPlayer.State.INITIALIZED; i++) {
            Thread.sleep(20);
            idle(0);
        }
        for (MusicPlayer.Track t : service.playbackManager.tracks.values()) {
            ShadowMediaPlayer.addMediaInfo(src(t.metadata.getString("__SOURCE__")), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        return main;
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    static DataSource src(String url) { return DataSource.toDataSource(url); }

    /** The URL the player is reading. */
    static String source() {
        DataSource ds = ((ShadowMediaPlayer) Shadow.extract(((LocalPlayback) service.sessionController.playback).mediaPlayer)).getDataSource();
        for (MusicPlayer.Track t : service.playbackManager.tracks.values()) {
            if (src(t.metadata.getString("__SOURCE__")).equals(ds)) return t.metadata.getString("__SOURCE__");
        }
        return null;
    }

    /** The file name of a track key: the key encrypted with the database's key and IV, lowercased. */
    static String file(Activity a, String key) {
        MishnaDatabase db = new MishnaDatabase(a);
        String name = "/" + JniHelper.encrypt(key, db.getAesKey(), db.getAesIv()).toLowerCase() + ".mp3";
        db.close();
        return name;
    }

    static PlaybackStateCompat state(Activity a) { return MediaControllerCompat.getMediaController(a).getPlaybackState(); }

    static String playingId(Activity a) { return MediaControllerCompat.getMediaController(a).getMetadata().getDescription().getMediaId(); }

    static void play(MainActivity main) {
        main.playerFragment.playPauseButton.performClick();
        idle(300);
    }

    @Test
    public void playOnTheMainScreenPlaysTheMishnasTrack() throws Exception {
        MainActivity main = start("4_200");
        play(main);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(main).getState());
        assertEquals("199", playingId(main));
        assertTrue(source().endsWith(file(main, "m200")));
    }

    @Test
    public void pauseAndPlayResumeAndSeekingMoves() throws Exception {
        MainActivity main = start(null);
        play(main);
        idle(1000);
        main.playerFragment.playPauseButton.performClick();
        long at = state(main).getPosition();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(main).getState());
        assertTrue(at >= 900);
        idle(1000);
        main.playerFragment.playPauseButton.performClick();
        idle(10);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(main).getState());
        assertEquals(at, state(main).getPosition(), 20);
        SeekBar bar = main.playerFragment.seekBar;
        bar.setProgress(500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(10);
        assertTrue(bar.getProgress() < at);
        assertEquals(bar.getProgress(), state(main).getPosition(), 20);
    }

    @Test
    public void whenATrackEndsTheNextMishnaPlaysAndThePageFollows() throws Exception {
        MainActivity main = start("4_200");
        play(main);
        idle(3000);
        assertEquals("200", playingId(main));
        assertTrue(source().endsWith(file(main, "m201")));
        assertEquals(201, main.getMishna().getId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(main).getState());
    }

    @Test
    public void afterAHakdamaComesItsFirstMishna() throws Exception {
        MainActivity main = start("5_0");
        play(main);
        assertEquals("4721", playingId(main));
        assertTrue(source().endsWith(file(main, "h5")));
        idle(3000);
        int first = new MishnaDatabase(main).loadMishna(5, 1, 1).getId();
        assertEquals(Integer.toString(first - 1), playingId(main));
        assertEquals(first, main.getMishna().getId());
    }

    @Test
    public void afterTheLastMishnaPlaybackStops() throws Exception {
        MainActivity main = start("63_4192");
        play(main);
        assertEquals("4191", playingId(main));
        idle(3000);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(main).getState());
        assertEquals(4192, main.getMishna().getId());
    }

    @Test
    public void thePerekScreenPlaysThePerekAndMovesOn() throws Exception {
        MainActivity main = start("4_200");
        main.bookmarksDrawer.getView().findViewById(R.id.full_perek_layout).performClick();
        PerekActivity perek = Robolectric.buildActivity(PerekActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Launcher.settle();
        int chapter = perek.currentPerek;
        perek.playerFragment.playPauseButton.performClick();
        idle(300);
        assertEquals(Integer.toString(4191 + chapter), playingId(perek));
        assertTrue(source().endsWith(file(perek, "p" + chapter)));
        idle(3000);
        assertEquals(Integer.toString(4192 + chapter), playingId(perek));
        assertEquals(chapter + 1, perek.currentPerek);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(perek).getState());
    }

    @Test
    public void theNotificationShowsAndControlsPlayback() throws Exception {
        MainActivity main = start("4_200");
        play(main);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(4192);
        assertEquals(3, n.actions.length);
        assertEquals(main.getString(R.string.label_previous), n.actions[0].title);
        assertEquals(main.getString(R.string.label_pause), n.actions[1].title);
        assertEquals(main.getString(R.string.label_next), n.actions[2].title);
        n.actions[1].actionIntent.send();
        idle(10);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(main).getState());
        n = shadowOf(nm).getNotification(4192);
        assertEquals(main.getString(R.string.label_play), n.actions[1].title);
        n.actions[1].actionIntent.send();
        idle(10);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(main).getState());
        n.actions[2].actionIntent.send();
        idle(300);
        assertEquals("200", playingId(main));
        assertEquals(201, main.getMishna().getId());
        n.actions[0].actionIntent.send();
        idle(300);
        assertEquals("199", playingId(main));
    }

    @Test
    public void offlineThePlayerSaysThereIsNoConnection() throws Exception {
        MainActivity main = start(null);
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        play(main);
        assertEquals(main.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterAStopTheServiceStopsItselfOnceTheDelayHasPassed() throws Exception {
        MainActivity main = start(null);
        play(main);
        main.stopPlayer();
        idle(29000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(1500);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theQueueSkipsByItsTable() throws Exception {
        MainActivity main = start(null);
        MishnaDatabase db = new MishnaDatabase(main);
        PlaybackQueue q = service.sessionController.queue;
        assertEquals(4192, service.sessionController.findPosition("4192"));
        assertEquals(4780, q.queue.size());
        // a hakdama goes on to its massechet's first mishna
        for (int k = 0; k < 63; k++) {
            q.index = 4717 + k;
            assertTrue(q.skip(1));
            assertEquals(db.loadMishna(k + 1, 1, 1).getId() - 1, q.index);
        }
        // the mishnayot and the prakim each end the queue at their last track
        for (int[] c : new int[][] {{4191, 4191}, {4192, 4193}, {4715, 4716}, {4716, 4716}}) {
            q.index = c[0];
            assertEquals(c[0] != c[1], q.skip(1));
            assertEquals(c[1], q.index);
        }
        // back from the start stays at the start
        q.index = 1;
        assertTrue(q.skip(-3));
        assertEquals(0, q.index);
    }

    @Test
    public void thePageAndTheTrackStayTogether() throws Exception {
        MainActivity main = start("1_56");
        play(main);
        // turning the page while playing plays the new page's track
        main.pager.setCurrentItem(main.pager.getCurrentItem() - 1);
        Launcher.settle();
        assertEquals("56", playingId(main));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(main).getState());
        // after a massechet's last mishna come the next massechet's first mishna and its pages
        idle(3000);
        assertEquals("57", playingId(main));
        assertEquals(58, main.getMishna().getId());
        // a screen that comes back shows what was played meanwhile
        Launcher.main.pause().stop();
        idle(3000);
        assertEquals("58", playingId(main));
        Launcher.main.restart().resume();
        Launcher.settle();
        assertEquals(59, main.getMishna().getId());
    }

    @Test
    public void aTrackThatFailsShowsAnErrorAndPlayTriesAgain() throws Exception {
        MainActivity main = start("4_200");
        String url = service.playbackManager.tracks.get(199).metadata.getString("__SOURCE__");
        ShadowMediaPlayer.getMediaInfo(src(url)).scheduleErrorAtOffset(1000, 1, 0);
        play(main);
        idle(1000);
        assertEquals(PlaybackStateCompat.STATE_ERROR, state(main).getState());
        assertEquals(main.getString(R.string.error_loading_media), ShadowToast.getTextOfLatestToast());
        play(main);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(main).getState());
        assertEquals("199", playingId(main));
    }
}
