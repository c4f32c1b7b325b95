/*
 * Builds and refreshes a media-style notification for the session owned by a MusicService, and
 * turns taps on its buttons back into transport commands. The constructor binds a controller to
 * the service's current session token and prepares four broadcast PendingIntents. Each button
 * sends one of them back to onReceive, which forwards it to the controller's TransportControls.
 * controllerCallback keeps playbackState and metadata current and reposts the notification under
 * id 4192 through createNotification, while stopNotification removes it. The started flag decides
 * whether a new controller gets the callback and whether stopNotification does anything.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.callavik.kehati.MainActivity;
import com.callavik.kehati.R;
import com.callavik.kehati.media.MusicService;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public class MediaNotificationReceiver extends BroadcastReceiver {

    public static final String TAG = LogHelper.getTag(MediaNotificationReceiver.class);

    public final MusicService service;
    /**
     * Token, controller and transport controls are replaced together in updateSessionToken;
     * transportControls is what onReceive drives.
     */
    public MediaSessionCompat.Token sessionToken;
    public MediaControllerCompat mediaController;
    public MediaControllerCompat.TransportControls transportControls;

    /**
     * Both are filled only by controllerCallback, and until each has a value createNotification
     * returns null and nothing is posted.
     */
    public PlaybackStateCompat playbackState;
    public MediaMetadataCompat metadata;

    public final NotificationManager notificationManager;

    /**
     * All four use request code 100 but differ in action, so the system keeps them as separate
     * PendingIntents. FLAG_CANCEL_CURRENT replaces any matching one already held, and setPackage
     * limits each broadcast to this app's package.
     */
    public final PendingIntent pauseIntent;
    public final PendingIntent playIntent;
    public final PendingIntent previousIntent;
    public final PendingIntent nextIntent;

    public final int notificationColor;

    public boolean started = false;

    public MediaNotificationReceiver(MusicService service) throws RemoteException {
        this.service = service;

        // Runs before the other final fields are set, so it may rely only on service; any
        // RemoteException from it propagates out of the constructor.
        updateSessionToken();

        notificationColor = Color.DKGRAY;

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkg = service.getPackageName();
        pauseIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.callavik.kehati.media.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        playIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.callavik.kehati.media.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        previousIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.callavik.kehati.media.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        nextIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.callavik.kehati.media.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears every notification this app has posted, including one with id 4192 left from an
        // earlier run.
        notificationManager.cancelAll();
    }

    /**
     * Removes the notification and stops tracking the session. If tracking
     * was not started this has no effect.
     */
    public void stopNotification() {
        // Makes repeated calls harmless, because only the first call after tracking started does
        // the teardown.
        if (!started) {
            return;
        }
        started = false;
        mediaController.unregisterCallback(controllerCallback);
        try {
            // cancel and unregisterReceiver share one try block, so the cancel has already run if
            // unregistering throws; stopForeground below runs in either case.
            notificationManager.cancel(4192);
            service.unregisterReceiver(this);
        } catch (IllegalArgumentException ex) {
            // ignore if the receiver is not registered.
        }
        service.stopForeground(true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Each action matches one of the intents built in the constructor; anything else is logged
        // at WARN and dropped.
        switch (action) {
            case "com.callavik.kehati.media.pause":
                transportControls.pause();
                break;
            case "com.callavik.kehati.media.play":
                transportControls.play();
                break;
            case "com.callavik.kehati.media.next":
                transportControls.skipToNext();
                break;
            case "com.callavik.kehati.media.prev":
                transportControls.skipToPrevious();
                break;
            default:
                LogHelper.log(TAG, Log.WARN, null, "Unknown intent ignored. Action=", action);
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link MediaControllerCompat.Callback#onSessionDestroyed()})
     */
    public final void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        // Acts only when the token really changed: null to non-null, or non-null to a different or
        // null value. The old controller loses the callback first so it stops feeding this object,
        // and a new controller gets it only while started. A null fresh token clears sessionToken
        // but builds no controller.
        if (sessionToken == null && freshToken != null ||
                sessionToken != null && !sessionToken.equals(freshToken)) {
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
            sessionToken = freshToken;
            if (sessionToken != null) {
                mediaController = new MediaControllerCompat(service, sessionToken);
                transportControls = mediaController.getTransportControls();
                if (started) {
                    mediaController.registerCallback(controllerCallback);
                }
            }
        }
    }

    public final Notification createNotification() {
        // The two fields arrive through separate callbacks, so early calls return null and the
        // callers skip notify.
        if (metadata == null || playbackState == null) {
            return null;
        }

        MediaDescriptionCompat description = metadata.getDescription();

        // On Android O and later a notification needs a channel. It is created once with low
        // importance, and later calls find it by the same id string, which must match the one
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("com.callavik.kehati.media.KEHATI_READING_CHANNEL_ID") == null) {
                CharSequence name = service.getString(R.string.notification_channel);
                String description2 = service.getString(R.string.notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel("com.callavik.kehati.media.KEHATI_READING_CHANNEL_ID", name, importance);
                mChannel.setDescription(description2);
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(service, "com.callavik.kehati.media.KEHATI_READING_CHANNEL_ID");

        // index of the play/pause button, shown in the compact view
        int playPauseButtonPosition = 0;
        // The compact view picks the play/pause button by its index among the added actions. With
        // skip-previous allowed the actions are previous, play/pause, next and the index is 1;
        // without it play/pause comes first and the index stays 0.
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp, service.getString(R.string.label_previous), previousIntent);
            playPauseButtonPosition = 1;
        }

        String label;
        int playButtonResId;
        PendingIntent playPauseIntent;
        // While playing the button offers pause, otherwise play, so each tap sends the opposite
        // command through onReceive.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = service.getString(R.string.label_pause);
            playButtonResId = R.drawable.uamp_ic_pause_white_24dp;
            playPauseIntent = pauseIntent;
        } else {
            label = service.getString(R.string.label_play);
            playButtonResId = R.drawable.uamp_ic_play_arrow_white_24dp;
            playPauseIntent = playIntent;
        }
        notificationBuilder.addAction(new NotificationCompat.Action(playButtonResId, label, playPauseIntent));

        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp, service.getString(R.string.label_next), nextIntent);
        }

        MediaStyle mediaStyle = new MediaStyle()
                .setShowActionsInCompactView(playPauseButtonPosition)
                .setShowCancelButton(false)
                .setMediaSession(sessionToken);

        notificationBuilder.setStyle(mediaStyle)
                .setColor(notificationColor)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true);

        Intent openIntent = new Intent(service, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationBuilder.setContentIntent(
                PendingIntent.getActivity(service, 100, openIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        notificationBuilder.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle());

        // The notification is ongoing, so it cannot be swiped away, only while playing. When
        // tracking has not started the service leaves the foreground instead, yet the built
        // notification is still returned.
        if (playbackState != null && started) {
            notificationBuilder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
        } else {
            service.stopForeground(true);
        }

        return notificationBuilder.build();
    }

    public final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            playbackState = state;
            // STOPPED and NONE end the notification. Any other state, such as PAUSED or BUFFERING,
            // rebuilds and reposts it under the same id, so it is replaced rather than duplicated.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                stopNotification();
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    notificationManager.notify(4192, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata1) {
            metadata = metadata1;
            Notification notification = createNotification();
            if (notification != null) {
                notificationManager.notify(4192, notification);
            }
        }

        // When the session goes away the token is read again from the service, so a new session is
        // picked up; a RemoteException is only logged.
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                LogHelper.log(TAG, Log.ERROR, e, "could not connect media controller");
            }
        }
    };
}
