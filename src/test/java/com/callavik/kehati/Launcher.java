/*
 * Drives the app's real startup under Robolectric so that tests begin where a user would. splash()
 * runs the splash screen and polls until it forwards an intent. start() then binds the media
 * service and builds the main screen from that intent. settle() runs the main looper's delayed
 * work. The controller of the last started main screen is kept in the static main field, so each
 * call to start() replaces it, and later lifecycle steps act on that newest screen.
 */
package com.callavik.kehati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.media.MediaBrowserServiceCompat;

import com.callavik.kehati.media.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Starts the app as Android does: the launcher's splash screen, then the screen it opens.
 */
public class Launcher
{
    /** The main screen that start() opened, to drive its lifecycle. */
    public static ActivityController<MainActivity> main;

    /** Starts the splash screen with the given intent and returns the intent it forwards to. */
    public static Intent splash(Intent intent) throws InterruptedException {
        // setup() carries the splash screen through create, start and resume, so its background
        // copy begins before the loop below.
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        Intent next = null;
        // the database is copied on a background thread, then the main screen is started
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash.get()).getNextStartedActivity();
            // The sleep runs only while nothing has been started yet, which gives the background
            // thread real time to finish, since it does not run on the paused main looper.
            if (next == null) Thread.sleep(10);
        }
        return next;
    }

    /** Runs the media service and binds the players' media browsers to it, as Android does. */
    public static MusicService bindMusicService() {
        Application app = RuntimeEnvironment.getApplication();
        MusicService service = Robolectric.setupService(MusicService.class);
        // Registers the service's binder for the MusicService component, so that a later
        // bindService for that component connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** Starts the app from the launcher through to the main screen. */
    public static MainActivity start(Intent intent) throws InterruptedException {
        Intent next = splash(intent);
        // the service starts once the database is there, when the player first connects
        bindMusicService();
        // Built from the intent that the splash screen forwarded, so the main screen receives
        // whatever that intent carries.
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        return main.get();
    }

    /**
     * Starts the app with a plain ACTION_MAIN intent, as a tap on the launcher icon does.
     */
    public static MainActivity start() throws InterruptedException {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the delayed work that the screens post (pages are built 150 ms after a change). */
    public static void settle() {
        // Moves the paused main looper 1200 ms ahead and runs everything that falls due, which is
        // well past the 150 ms page build. Work posted further ahead stays queued.
        ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The HTML that the current page of the pager loaded. */
    public static String pageHtml(MainActivity activity) {
        // Asks the adapter for the fragment at the pager's current position; the page's WebView
        // sits under android.R.id.text1 in that fragment's view.
        Fragment page = (Fragment) activity.pagerAdapter.instantiateItem(activity.pager, activity.pager.getCurrentItem());
        WebView webView = page.getView().findViewById(android.R.id.text1);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
