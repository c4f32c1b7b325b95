/*
 * Runs audio playback as a media browser service: onCreate wires a MusicPlayer, a PlaybackQueue, a
 * LocalPlayback and a PlaybackController to one MediaSessionCompat, whose callback is the
 * controller's. The controller reports back through the ServiceCallback methods. These set the
 * session's state, extras and active flag, show the foreground notification, and arm or cancel a
 * delayed stop. The delayed stop is a 30 second timer run by DelayedStopHandler, which stops the
 * service if it fires while nothing plays. Starting playback cancels the timer, and stopping
 * playback or any start command re-arms it. Browsing clients get one fixed root and the player's
 * media items.
 */
package com.callavik.kehati.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import app.media.LocalPlayback;
import app.media.LogHelper;
import app.media.MediaNotificationReceiver;
import app.media.MusicPlayer;
import app.media.Playback;
import app.media.PlaybackController;
import app.media.PlaybackQueue;
import app.media.TrackProvider;

import common.util.AppUtil;

import com.callavik.kehati.MainActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class MusicService extends MediaBrowserServiceCompat implements PlaybackController.ServiceCallback {

    public static final String TAG = LogHelper.getTag(MusicService.class);

    /**
     * Delay in milliseconds before DelayedStopHandler checks whether to stop the service, so 30
     * seconds, since Handler delays are in milliseconds.
     */
    private static final int STOP_DELAY = 30000;

    public MediaSessionCompat mediaSession;
    public PlaybackController sessionController;
    public MusicPlayer musicPlayer;
    public MediaNotificationReceiver notificationReceiver;

    public Bundle sessionExtras;

    /**
     * Built with this service, so pending stop messages hold it only weakly;
     * removeCallbacksAndMessages(null) on it cancels every pending stop.
     */
    public final DelayedStopHandler delayedStopHandler = new DelayedStopHandler(this);

    @Override
    public void onLoadChildren(String parentMediaId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Media items are answered at once when the player is INITIALIZED; otherwise the answer
        // waits for a load.
        boolean initialized = (musicPlayer.currentState == MusicPlayer.State.INITIALIZED);
        if (initialized) {
            result.sendResult(musicPlayer.getMediaItems());
        } else {
            // The result is sent once the tracks are read.
            result.detach();
            // detach() comes before returning so the browser waits. The result is sent in onReady
            // whether or not success is true, so a failed load answers with whatever getMediaItems
            // returns then.
            musicPlayer.load(new MusicPlayer.Callback() {
                @Override
                public void onReady(boolean success) {
                    result.sendResult(musicPlayer.getMediaItems());
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        musicPlayer = new MusicPlayer(new TrackProvider());

        // First load, with no callback; onLoadChildren calls load again with a callback if the
        // player is still not INITIALIZED when a client asks.
        musicPlayer.load(null);

        PlaybackQueue queue = new PlaybackQueue(musicPlayer, getResources(), new QueueHost(this));

        LocalPlayback playback = new LocalPlayback(this, musicPlayer);
        sessionController = new PlaybackController(this, getResources(), musicPlayer, queue, playback);
        mediaSession = new MediaSessionCompat(this, "MusicService");
        // The token is set in onCreate, as MediaBrowserServiceCompat needs it before clients
        // connect.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(sessionController.mediaSessionCallback);
        // Asks for media buttons and transport controls to be routed to the controller's session
        // callback.
        mediaSession.setFlags( MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                               MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        // PendingIntent to launch activity.
        PendingIntent pi = PendingIntent.getActivity(context, 99,
                intent,  PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the session in system UI opens MainActivity through this PendingIntent;
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 99 and refreshes its
        // extras.
        mediaSession.setSessionActivity(pi);

        sessionExtras = new Bundle();
        mediaSession.setExtras(sessionExtras);

        // Asks the controller for an initial playback state, with a null argument, before anything
        // plays.
        sessionController.updatePlaybackState(null);
        try {
            notificationReceiver = new MediaNotificationReceiver(this);
        } catch (RemoteException e) {
            // A RemoteException here fails onCreate as a whole instead of leaving
            // notificationReceiver null.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }
    }

    @Override
    public void onNotificationRequired() {
        // Builds and shows the notification only once, because started guards against registering
        // the callback and receiver twice. When createNotification returns null, nothing is
        // registered and started stays false, so a later call tries again.
        MediaNotificationReceiver manager = notificationReceiver;
        if (!manager.started) {
            manager.metadata = manager.mediaController.getMetadata();
            manager.playbackState = manager.mediaController.getPlaybackState();
            Notification notification = manager.createNotification();
            if (notification != null) {
                manager.mediaController.registerCallback(manager.controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.callavik.kehati.media.next");
                filter.addAction("com.callavik.kehati.media.pause");
                filter.addAction("com.callavik.kehati.media.play");
                filter.addAction("com.callavik.kehati.media.prev");
                // The receiver gets the four notification button actions added above, registered
                // on the service the manager holds.
                manager.service.registerReceiver(manager, filter);
                // Puts the service in the foreground with notification id 4192 while playback goes
                // on.
                manager.service.startForeground(4192, notification);
                manager.started = true;
            }
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client, whatever its package or uid, gets the same root id "__ROOT__", which
        // onLoadChildren then receives as parentMediaId without checking it.
        return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        mediaSession.setPlaybackState(state);
    }

    @Override
    public void onSkippingToNext(String mediaId) {
        // Replaces the session's extras with a bundle holding only the next media id under this
        // key, so the sessionExtras set in onCreate are no longer the session's extras.
        Bundle extras = AppUtil.bundleOf("STATE_SKIPPING_TO_NEXT", mediaId);
        mediaSession.setExtras(extras);
    }

    @Override
    public void onPlaybackStop() {
        // Order on stop: mark the session inactive, restart the stop timer from zero, then leave
        // the foreground and remove the notification (true).
        mediaSession.setActive(false);
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
        stopForeground(true);
    }

    @Override
    public void onPlaybackStart() {
        mediaSession.setActive(true);
        // Cancels any pending stop so the timer cannot end the service during playback.
        delayedStopHandler.removeCallbacksAndMessages(null);
        // Starting the service makes it a started service, so it keeps running after browser
        // clients unbind; stopSelf from the timer or from onTaskRemoved ends it.
        startService(new Intent(getApplicationContext(), MusicService.class));
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop playback through the controller, take down the notification, drop
        // pending stop messages, and release the session last.
        sessionController.handleStopRequest(null);
        notificationReceiver.stopNotification();
        delayedStopHandler.removeCallbacksAndMessages(null);
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // The intent is null when the system recreates the sticky service, and then only the timer
        // is re-armed.
        if (startIntent != null) {
            final String action = startIntent.getAction();
            final String command = startIntent.getStringExtra("CMD_NAME");
            // Intents with this action carry a command in the CMD_NAME extra; only CMD_PAUSE is
            // acted on, and any other command is ignored.
            if ("com.example.android.uamp.ACTION_CMD".equals(action)) {
                if ("CMD_PAUSE".equals(command)) {
                    sessionController.handlePauseRequest();
                }
            } else {
                // Any other intent goes to MediaButtonReceiver, which forwards a media button key
                // event inside it to the session's callback.
                MediaButtonReceiver.handleIntent(mediaSession, startIntent);
            }
        }
        // Each start command re-arms the 30 second stop, so a start that leads to no playback ends
        // with the service stopping.
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY);
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service, even during playback.
        stopSelf();
    }

    /**
     * The PlaybackHost that lets PlaybackQueue reach this service's session and controller.
     */
    public static class QueueHost implements PlaybackQueue.PlaybackHost {
        public final MusicService service;

        public QueueHost(MusicService service) {
            this.service = service;
        }
    }

    /**
     * Handles the delayed stop message: once STOP_DELAY has passed, it stops the service unless
     * playback is playing. If playback starts first, onPlaybackStart removes the message.
     */
    public static class DelayedStopHandler extends Handler {
        public final WeakReference<MusicService> serviceRef;

        public DelayedStopHandler(MusicService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // The service may already be gone, and then the message does nothing.
            MusicService service = serviceRef.get();
            if (service != null) {
                Playback playback = service.sessionController.playback;
                // With no Playback object the stop is skipped, and the service keeps running until
                // the timer is armed again.
                if (playback == null) {
                    return;
                }
                boolean playing = playback.isPlaying();
                if (playing) {
                    return;
                }
                // Stops only when nothing plays; a playing service waits for the next
                // onPlaybackStop or start command to re-arm the timer.
                service.stopSelf();
            }
        }
    }
}
