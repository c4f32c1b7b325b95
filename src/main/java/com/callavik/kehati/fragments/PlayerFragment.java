/*
 * Drives a media player screen: a play/pause button, a seek bar with elapsed and total time, and a
 * spinner shown while buffering. The screen talks to MusicService through a MediaBrowserCompat and
 * a MediaControllerCompat that it sets on the hosting activity. The media id is always the decimal
 * start of the activity's current range, so the host must implement DataStore. The lifecycle sets
 * the order of calls: onCreateView builds the browser, onStart connects it, onConnected installs
 * the controller and then subscribes, and onStop and onDestroy undo this. While playing, a
 * single-thread scheduler posts a progress refresh to the main handler once a second.
 */
package com.callavik.kehati.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.data.DataStore;
import app.data.Reference;
import app.media.LogHelper;
import app.media.PlaybackListener;

import common.net.NetworkUtils;

import com.callavik.kehati.R;
import com.callavik.kehati.media.MusicService;
import com.callavik.kehati.utils.App;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Player */
public class PlayerFragment extends Fragment implements PlaybackListener {
    /**
     * Log tag passed to every LogHelper call in this class.
     */
    public static final String TAG = LogHelper.getTag(PlayerFragment.class);
    /**
     * Built in onCreateView, connected in onStart and disconnected in onStop; connectionCallback
     * fires once it connects.
     */
    public MediaBrowserCompat mediaBrowser;
    /**
     * Last non-null state given to updatePlaybackState; updateProgress estimates the current
     * position from it and does nothing while it is null.
     */
    public PlaybackStateCompat playbackState;
    public Drawable pauseIcon;
    public Drawable playIcon;
    /**
     * Media id last subscribed to or sent to playFromMediaId; onStop unsubscribes it, and
     * connectivityReceiver ignores broadcasts while it is null.
     */
    public String mediaId;
    public ImageView playPauseButton;
    public TextView startText;
    public TextView endText;
    public SeekBar seekBar;
    /**
     * Takes the play/pause button's place while the session is buffering.
     */
    public ProgressBar progressBar;
    /**
     * Bound to the Looper of the thread that constructs the fragment, so progress updates posted
     * here touch the views on that thread, not on the executor thread.
     */
    public final Handler handler = new Handler();
    /**
     * A single instance that every scheduled tick reuses, posting it to handler.
     */
    public final Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Runs only the periodic position ticks; once onDestroy shuts it down, startPositionUpdates no
     * longer schedules anything.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the one active periodic tick, replaced by each startPositionUpdates call and
     * cancelled by cancelPositionUpdates.
     */
    public ScheduledFuture<?> positionUpdateFuture;

    /**
     * Sets the seek bar range from end in milliseconds, then switches the session to the current
     * range if it is on another item, for example 185000 gives a max of 185000 and "03:05".
     */
    public void refreshPlayer(int end) {
        // Set the range of the seekBar to the duration of the track.
        seekBar.setMax(end);
        // Set the duration of the track in the UI in minutes and seconds.
        // FormatElapsedTime expects time in seconds, so we divide
        // our millisecond time (end) by 1000 to make it correct.
        endText.setText(DateUtils.formatElapsedTime(end / 1000));

        // Get the active media controller, if there is one.
        MediaControllerCompat mediaControllerCompat;
        // If the controller lookup throws a NullPointerException, the method returns with only the
        // seek bar and end text updated.
        try {
            mediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());
        } catch (NullPointerException e){
            return;
        }

        if (mediaControllerCompat == null) {
            return;
        }
        MediaControllerCompat.TransportControls controls = mediaControllerCompat.getTransportControls();
        if (controls == null) {
            return;
        }
        PlaybackStateCompat state = mediaControllerCompat.getPlaybackState();
        if (state == null) {
            return;
        }
        // Buffering counts as playing, so a buffering session also resumes on the new item.
        boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING;

        // Only a playing, buffering or paused track is replaced.
        if (!isPlaying && state.getState() != PlaybackStateCompat.STATE_PAUSED) {
            return;
        }

        MediaMetadataCompat metadata = mediaControllerCompat.getMetadata();
        if (metadata == null) {
            return;
        }
        MediaDescriptionCompat mediaDescriptionCompat = metadata.getDescription();
        if (mediaDescriptionCompat == null) {
            return;
        }
        // The session's item id is compared with the id derived from the current range's start.
        String newMediaId = mediaDescriptionCompat.getMediaId();
        String currentMediaId = getCurrentMediaId();
        if (newMediaId == null || currentMediaId == null) {
            return;
        }
        if (!currentMediaId.equals(newMediaId)) {
            // The active track changed, so reset the
            // position and update the playback state.
            controls.stop();
            // state was read before stop(), so a playing state passed on here shows the pause icon
            // again; the later stopped state reaches the UI through controllerCallback.
            cancelPositionUpdates();
            updatePlaybackState(state);
            seekBar.setProgress(0);
            // Remember the id of the media that is now selected.
            mediaId = getCurrentMediaId();
            // When the app is not reading audio, the session stays stopped on the new id.
            if (!App.instance.isReadingAudio()) {
                return;
            }
            // A paused session is stopped and left on the new id without playing.
            if (isPlaying) {
                // resume playing with the new media id
                controls.playFromMediaId(mediaId, null);
            }
        }
    }

    /**
     * Casts the hosting activity to DataStore; any other host throws ClassCastException.
     */
    public final Reference getCurrentRange() {
        return ((DataStore) getActivity()).getCurrentRange();
    }

    /**
     * Takes the duration from metadata when it holds a non-zero one and otherwise from the current
     * range's end, for example 90500 ms gives a max of 90500 and "01:30".
     */
    public final void updateDuration(MediaMetadataCompat metadata) {
        if (metadata == null) {
            updateDurationFromRange(getCurrentRange());
            return;
        }

        int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        if (duration == 0) {
            updateDurationFromRange(getCurrentRange());
        } else {
            // Set the range of the seekBar to the duration of the track.
            seekBar.setMax(duration);
            // Set the duration of the track in the UI in minutes and seconds.
            // FormatElapsedTime expects time in seconds, so we divide
            // our millisecond time (duration) by 1000 to make it correct.
            endText.setText(DateUtils.formatElapsedTime(duration / 1000));
        }
    }

    /**
     * Maps the session state onto the button, the spinner and the position ticks; a null state is
     * ignored and the previous playbackState is kept.
     */
    public final void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        // The state is stored before the switch so that updateProgress extrapolates from the
        // newest position.
        playbackState = state;
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                progressBar.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(pauseIcon);
                startPositionUpdates();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                progressBar.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(playIcon);
                cancelPositionUpdates();
                break;
            // A track that is not started, is stopped or failed shows the play icon and resets the
            // bar to 0.
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_ERROR:
                progressBar.setVisibility(View.INVISIBLE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageDrawable(playIcon);
                cancelPositionUpdates();
                seekBar.setProgress(0);
                break;
            // The spinner replaces the button and the ticks stop, so the bar holds still until
            // playing resumes.
            case PlaybackStateCompat.STATE_BUFFERING:
                playPauseButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                cancelPositionUpdates();
                break;
            // Other states leave the views as they are, but playbackState has already been
            // replaced.
            default:
                break;
        }
    }

    /**
     * The range end is read as a length in milliseconds; r must be non-null.
     */
    public final void updateDurationFromRange(Reference r) {
        int end = r.getEnd();
        // Set the range of the seekBar to the duration of the track.
        seekBar.setMax(end);
        // Set the duration of the track in the UI in minutes and seconds.
        // FormatElapsedTime expects time in seconds, so we divide
        // our millisecond time (end) by 1000 to make it correct.
        endText.setText(DateUtils.formatElapsedTime(end / 1000));
    }

    /**
     * The id is the range start written in decimal, so a range starting at 42 gives "42".
     */
    public String getCurrentMediaId() {
        return Integer.toString(this.getCurrentRange().getStart());
    }

    /**
     * A null range is ignored. Otherwise its end sets the player's range.
     */
    public void refreshQueue(Reference r) {
        if (r == null) {
            return;
        }
        // refreshPlayer also switches the session's item if the range now starts elsewhere.
        refreshPlayer(r.getEnd());
    }

    /**
     * Subscribes the browser to the current media id and hooks trackStateCallback to the
     * activity's controller; returns early when the fragment is detached.
     */
    public void subscribeToMedia() {
        if (isDetached()) {
            return;
        }
        mediaId = getCurrentMediaId();
        if (mediaId == null) {
            mediaId = mediaBrowser.getRoot();
        }
        // Unsubscribing first keeps a second call, from onStart and then from onConnected, from
        // stacking subscriptions on the same id.
        mediaBrowser.unsubscribe(mediaId);
        mediaBrowser.subscribe(mediaId, subscriptionCallback);

        // The controller exists only after connectController has set it on the activity, so before
        // that no state callback is added.
        MediaControllerCompat mediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());
        if (mediaControllerCompat != null) {
            mediaControllerCompat.registerCallback(trackStateCallback);
        }
    }

    /**
     * Creates a controller from the session token and stores it on the activity, where every later
     * getMediaController lookup finds it, then shows the session's current state; the constructor
     * can throw RemoteException.
     */
    public static void connectController(PlayerFragment fragment, MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaControllerCompat = new MediaControllerCompat(fragment.getActivity(), token);
        MediaControllerCompat.setMediaController(fragment.getActivity(), mediaControllerCompat);
        mediaControllerCompat.registerCallback(fragment.controllerCallback);

        // Display the initial state
        PlaybackStateCompat state = mediaControllerCompat.getPlaybackState();
        fragment.updatePlaybackState(state);
        MediaMetadataCompat metadata = mediaControllerCompat.getMetadata();
        if (metadata != null) {
            fragment.updateDuration(metadata);
        }
        // Runs after updatePlaybackState so that it reads the state just stored.
        fragment.updateProgress();
        // startPositionUpdates cancels first, so for PLAYING it replaces the task already started;
        // for BUFFERING it restarts the ticks that updatePlaybackState cancelled.
        if (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
            fragment.startPositionUpdates();
        }
    }

    /**
     * Keeps the UI in step with the session once connectController has registered it.
     */
    public final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updatePlaybackState(state);
        }

        @Override
        public void onExtrasChanged(Bundle extras) {
            super.onExtrasChanged(extras);
            // The session marks a skip with this extras key, and the hosting activity then moves
            // to the next range.
            if (extras.getString("STATE_SKIPPING_TO_NEXT") != null) {
                ((DataStore) getActivity()).skipToNext();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata != null) {
                updateDuration(metadata);
            }
        }
    };

    /**
     * Once the browser connects, the controller is installed before subscribing, because
     * subscribeToMedia looks up that controller to register trackStateCallback.
     */
    public final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                connectController(PlayerFragment.this, mediaBrowser.getSessionToken());
                // Subscribing loads the tracks and registers the error toasts.
                subscribeToMedia();
            } catch (RemoteException e) {
                // A failed controller setup is only logged, so the screen stays without a
                // controller and subscription.
                LogHelper.log(TAG, Log.ERROR, e, "could not connect media controller");
            }
        }
    };

    /**
     * An empty child list counts as a load failure and may raise the generic error toast; any
     * Throwable here is logged, not rethrown.
     */
    public final MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId , List<MediaBrowserCompat.MediaItem> children) {
            try {
                showErrorToast(PlayerFragment.this, children.isEmpty());
                for (MediaBrowserCompat.MediaItem song: children) {
                }
            } catch (Throwable t) {
                LogHelper.log(TAG, Log.ERROR, t, "Error on childrenloaded");
            }
        }

        @Override
        public void onError(String id) {
            // Shows the generic loading error, then lets showErrorToast add a no-connection or
            // session error message if one applies.
            LogHelper.logError(TAG, "browse fragment subscription onError, id=", id);
            Toast.makeText(getActivity(), R.string.error_loading_media, Toast.LENGTH_LONG).show();
            showErrorToast(PlayerFragment.this, false);
        }
    };

    /**
     * Each playback state change checks again whether an offline or session error toast is due.
     */
    public final MediaControllerCompat.Callback trackStateCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            if (metadata == null) {
                return;
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            PlayerFragment.showErrorToast(PlayerFragment.this, false);
        }
    };

    /**
     * Shows at most one toast, by priority: no connection when offline, then the session's own
     * error message when it is in STATE_ERROR with metadata, then the generic loading error only
     * when show is true.
     */
    public static void showErrorToast(PlayerFragment fragment, boolean show) {
        Toast toast = null;
        if (!NetworkUtils.isOnline(fragment.getActivity())) {
            toast = Toast.makeText(fragment.getActivity(), R.string.error_no_connection, Toast.LENGTH_LONG);
        } else {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(fragment.getActivity());
            if (controller != null && controller.getMetadata() != null
                    && controller.getPlaybackState() != null
                    && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR
                    && controller.getPlaybackState().getErrorMessage() != null) {
                toast = Toast.makeText(fragment.getActivity(), controller.getPlaybackState().getErrorMessage(), Toast.LENGTH_LONG);
            } else if (show) {
                toast = Toast.makeText(fragment.getActivity(), R.string.error_loading_media, Toast.LENGTH_LONG);
            }
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * Toasts only when connectivity flips; connected starts false, so the first broadcast received
     * while online counts as a change.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public boolean connected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mediaId != null) {
                boolean isConnected = NetworkUtils.isOnline(context);
                if (isConnected != connected) {
                    connected = isConnected;
                    showErrorToast(PlayerFragment.this, false);
                }
            }
        }
    };

    /**
     * Inflates the layout, caches the icons and views, wires the listeners and builds the browser,
     * which onStart connects later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        pauseIcon = ContextCompat.getDrawable(getActivity(), R.drawable.uamp_ic_pause_white_48dp);
        playIcon = ContextCompat.getDrawable(getActivity(), R.drawable.uamp_ic_play_arrow_white_48dp);
        playPauseButton = view.findViewById(R.id.player_play_pause);
        startText = view.findViewById(R.id.player_startText);
        endText = view.findViewById(R.id.player_endText);
        seekBar = view.findViewById(R.id.player_seekBar1);
        progressBar = view.findViewById(R.id.player_progressBar1);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaControllerCompat mediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());
                if (mediaControllerCompat == null) {
                    return;
                }
                PlaybackStateCompat pbState = mediaControllerCompat.getPlaybackState();
                if (pbState == null) {
                    return;
                }
                MediaControllerCompat.TransportControls controls = mediaControllerCompat.getTransportControls();
                if (controls == null) {
                    return;
                }
                // The click acts on the session's state as it is now, not on the icon shown.
                switch (pbState.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING: // fall through
                    case PlaybackStateCompat.STATE_BUFFERING:
                        controls.pause();
                        cancelPositionUpdates();
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        controls.play();
                        startPositionUpdates();
                        break;
                    // After an error, e.g. offline, play tries the track again.
                    case PlaybackStateCompat.STATE_ERROR:
                    case PlaybackStateCompat.STATE_STOPPED:
                        mediaId = getCurrentMediaId();
                        controls.playFromMediaId(mediaId, null);
                        startPositionUpdates();
                        break;
                    // No ticks start here; they begin when the PLAYING state arrives through
                    // controllerCallback.
                    case PlaybackStateCompat.STATE_NONE:
                        mediaId = getCurrentMediaId();
                        controls.playFromMediaId(mediaId, null);
                        break;
                    default:
                        break;
                }
            }
        });
        // The seek bar works in milliseconds, the same unit as the durations and positions.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Set the current progress to the appropriate textView and
                // convert to minutes:seconds by dividing progress by 1000
                startText.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stopping the ticks keeps the estimated position from overwriting the thumb while
                // the user drags it.
                cancelPositionUpdates();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MediaControllerCompat mediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());
                if (mediaControllerCompat == null) {
                    return;
                }
                MediaControllerCompat.TransportControls controls = mediaControllerCompat.getTransportControls();
                if (controls == null) {
                    return;
                }
                // Progress is already in milliseconds, the unit seekTo takes.
                controls.seekTo(seekBar.getProgress());
                startPositionUpdates();
            }
        });
        // The browser is bound to MusicService with no root hints, and connectionCallback handles
        // the connection.
        mediaBrowser = new MediaBrowserCompat(getActivity(),
                new ComponentName(getActivity(), MusicService.class), connectionCallback, null);
        return view;
    }

    /**
     * Stops playback through the activity's controller; does nothing if there is no controller or
     * no transport controls.
     */
    public void stopPlayback() {
        MediaControllerCompat mediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());
        if (mediaControllerCompat == null) {
            return;
        }
        MediaControllerCompat.TransportControls controls = mediaControllerCompat.getTransportControls();
        if (controls == null) {
            return;
        }
        controls.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are going away, so the ticks stop; the executor stays alive until onDestroy.
        cancelPositionUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After shutdown, startPositionUpdates checks isShutdown and schedules nothing.
        executor.shutdown();
    }

    /**
     * Connects, listens for connectivity and, when the session is already playing another item,
     * makes the activity follow the session.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mediaBrowser != null) {
            mediaBrowser.connect();
        }
        // If the browser is already connected, subscribe now; otherwise onConnected subscribes
        // later.
        if (mediaBrowser.isConnected()) {
            subscribeToMedia();
        }
        // Paired with the unregisterReceiver call in onStop.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        MediaControllerCompat mediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());
        if (mediaControllerCompat == null) {
            return;
        }

        PlaybackStateCompat state = mediaControllerCompat.getPlaybackState();
        if (state == null) {
            return;
        }
        boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING;
        if (isPlaying) {
            MediaMetadataCompat metadata = mediaControllerCompat.getMetadata();
            if (metadata == null) {
                return;

            }
            MediaDescriptionCompat mediaDescriptionCompat = metadata.getDescription();
            if (mediaDescriptionCompat == null) {
                return;
            }
            String newMediaId = mediaDescriptionCompat.getMediaId();
            String currentMediaId = getCurrentMediaId();
            if (newMediaId == null || currentMediaId == null) {
                return;
            }
            // The direction here is the reverse of refreshPlayer: the activity adopts the
            // session's item instead of the session being switched to the range.
            if (!currentMediaId.equals(newMediaId)) {
                ((DataStore) getActivity()).onMediaChanged(newMediaId);
            }
        }
    }

    /**
     * Undoes onStart: drops the subscription, both controller callbacks and the receiver, then
     * disconnects the browser.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mediaBrowser != null && mediaBrowser.isConnected() && mediaId != null) {
            mediaBrowser.unsubscribe(mediaId);
        }
        MediaControllerCompat mediaControllerCompat = MediaControllerCompat.getMediaController(getActivity());
        if (mediaControllerCompat != null) {
            mediaControllerCompat.unregisterCallback(trackStateCallback);
            mediaControllerCompat.unregisterCallback(controllerCallback);
        }
        getActivity().unregisterReceiver(connectivityReceiver);

        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
    }

    /**
     * Keeps at most one tick: the old one is cancelled, and the new one first fires after 100 ms
     * and then every 1000 ms, only posting to handler.
     */
    public final void startPositionUpdates() {
        cancelPositionUpdates();
        // The executor is shut down in onDestroy, and scheduling on it after that would throw
        // RejectedExecutionException. After shutdown this method does nothing.
        if (!executor.isShutdown()) {
            positionUpdateFuture = executor.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            handler.post(updateProgressTask);
                        }
                    }, 100, 1000, TimeUnit.MILLISECONDS
            );
        }
    }

    public final void cancelPositionUpdates() {
        if (positionUpdateFuture != null) {
            // cancel(false) does not interrupt a tick already running, so one posted refresh may
            // still run after this call.
            positionUpdateFuture.cancel(false);
        }
    }

    /**
     * Estimates the position from the last state instead of asking the controller, for example
     * position 30000, last update 2500 ms ago and speed 1.0 give 32500.
     */
    public final void updateProgress() {
        if (playbackState == null) {
            return;
        }
        long currentPosition = playbackState.getPosition();
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // Calculate the elapsed time between the last position update and now
            // and unless paused, we can assume (delta * speed) + current position
            // is approximately the latest position. This ensure that we do not repeatedly
            // call the getPlaybackState() on MediaControllerCompat.
            long timeDelta = SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime();
            // timeDelta is cast to int before being multiplied by the float speed, and the
            // compound assignment narrows the sum back to long.
            currentPosition += (int) timeDelta * playbackState.getPlaybackSpeed();
        }
        // A paused or buffering state shows its stored position unchanged.
        seekBar.setProgress((int) currentPosition);
    }
}
