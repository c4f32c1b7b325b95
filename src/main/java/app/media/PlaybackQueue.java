/*
 * Keeps the media session's play queue and the position within it, moves that position, and
 * publishes the current track's metadata. skip changes only the index field, and publishMetadata
 * reads it through currentItem and pushes the matching track's metadata to the host service's
 * media session. The host passed in must be a MusicService.QueueHost, because publishMetadata
 * casts it to that type.
 */
package app.media;

import android.content.res.Resources;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.callavik.kehati.R;
import com.callavik.kehati.media.MusicService;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackQueue {
    public static final String TAG = LogHelper.getTag(PlaybackQueue.class);
    public MusicPlayer dataSource;
    /**
     * Position in queue; changed only by skip, and only when the new value passes the validity
     * check.
     */
    public int index;
    public List<MediaSessionCompat.QueueItem> queue;
    public PlaybackHost host;

    /**
     * Marker type with no methods; publishMetadata casts the host to MusicService.QueueHost to
     * reach the service.
     */
    public interface PlaybackHost {
    }

    public PlaybackQueue(MusicPlayer source, Resources res, PlaybackHost host) {
        dataSource = source;
        this.host = host;
        // Each single call on this list runs under the list's lock.
        queue = Collections.synchronizedList(new ArrayList<MediaSessionCompat.QueueItem>());
        index = 0;
    }

    /**
     * Returns null instead of throwing when the index is outside what QueueUtils.isValidIndex
     * accepts, for example on an empty queue.
     */
    public MediaSessionCompat.QueueItem currentItem() {
        if (!QueueUtils.isValidIndex(index, queue)) {
            return null;
        }
        return queue.get(index);
    }

    /**
     * Returns true and moves the index on success. On failure it returns false and the current
     * index stays as it was.
     */
    public boolean skip(int amount) {
        // This local shadows the field, which is written only at the end, so any early return
        // leaves the field untouched.
        int index = this.index + amount;
        if (amount == 1) {
            // A single step follows a fixed track order: some positions jump to set targets, others end the queue
            if (this.index >= 0 && this.index < 4191) {
                index = this.index + 1;
            } else if (this.index == 4191) {
                index = -1;
            } else if (this.index >= 4192 && this.index < 4716) {
                index = this.index + 1;
            } else if (this.index == 4716) {
                index = -1;
            } else if (this.index >= 4717 && this.index <= 4779) {
                // Each position here maps to a fixed target, for example 4717 goes to 0 and 4718
                // to 57, and the target then goes through the wrap step below.
                switch (this.index) {
                    case 4717: index = 0; break;
                    case 4718: index = 57; break;
                    case 4719: index = 126; break;
                    case 4720: index = 179; break;
                    case 4721: index = 256; break;
                    case 4722: index = 345; break;
                    case 4723: index = 446; break;
                    case 4724: index = 486; break;
                    case 4725: index = 543; break;
                    case 4726: index = 581; break;
                    case 4727: index = 616; break;
                    case 4728: index = 655; break;
                    case 4729: index = 794; break;
                    case 4730: index = 890; break;
                    case 4731: index = 979; break;
                    case 4732: index = 1031; break;
                    case 4733: index = 1092; break;
                    case 4734: index = 1145; break;
                    case 4735: index = 1187; break;
                    case 4736: index = 1222; break;
                    case 4737: index = 1256; break;
                    case 4738: index = 1289; break;
                    case 4739: index = 1313; break;
                    case 4740: index = 1336; break;
                    case 4741: index = 1464; break;
                    case 4742: index = 1575; break;
                    case 4743: index = 1665; break;
                    case 4744: index = 1725; break;
                    case 4745: index = 1792; break;
                    case 4746: index = 1867; break;
                    case 4747: index = 1914; break;
                    case 4748: index = 1993; break;
                    case 4749: index = 2094; break;
                    case 4750: index = 2180; break;
                    case 4751: index = 2251; break;
                    case 4752: index = 2285; break;
                    case 4753: index = 2347; break;
                    case 4754: index = 2421; break;
                    case 4755: index = 2471; break;
                    case 4756: index = 2579; break;
                    case 4757: index = 2599; break;
                    case 4758: index = 2700; break;
                    case 4759: index = 2793; break;
                    case 4760: index = 2867; break;
                    case 4761: index = 2940; break;
                    case 4762: index = 2990; break;
                    case 4763: index = 3025; break;
                    case 4764: index = 3068; break;
                    case 4765: index = 3106; break;
                    case 4766: index = 3140; break;
                    case 4767: index = 3174; break;
                    case 4768: index = 3189; break;
                    case 4769: index = 3443; break;
                    case 4770: index = 3577; break;
                    case 4771: index = 3692; break;
                    case 4772: index = 3788; break;
                    case 4773: index = 3880; break;
                    case 4774: index = 3951; break;
                    case 4775: index = 4030; break;
                    case 4776: index = 4084; break;
                    case 4777: index = 4116; break;
                    case 4778: index = 4142; break;
                    case 4779: index = 4164; break;
                }
            } else {
                // A negative position, or one past 4779, also ends the sequence for a single step.
                index = -1;
            }
            // -1 marks an end of the sequence; it returns before the clamping below could turn it
            // into 0.
            if (index == -1) {
                return false;
            }
        }
        // Negative results clamp to the start instead of wrapping, e.g. index 1 with amount -3
        // gives -2, which becomes 0. Others wrap, e.g. index 5 with amount 3 and 4 items gives 8 %
        // 4 = 0. Table targets wrap the same way. An empty queue has no valid index.
        if (index < 0) {
            index = 0;
        } else if (!queue.isEmpty()) {
            index %= queue.size();
        }
        // Reached for example when the queue is empty, where a non-negative index is neither
        // wrapped nor valid.
        if (!QueueUtils.isValidIndex(index, queue)) {
            LogHelper.logError(TAG, "Cannot increment queue index by ", amount,
                    ". Current=", this.index, " queue length=", queue.size());
            return false;
        }
        this.index = index;
        return true;
    }

    /**
     * Shows the no-metadata error on the host service when there is no current item. Otherwise the
     * item's media id is parsed as an int and used to look up the track in dataSource.tracks, and
     * that track's metadata goes to the session.
     */
    public void publishMetadata() {
        MediaSessionCompat.QueueItem qi = currentItem();
        if (qi == null) {
            MusicService service = ((MusicService.QueueHost)host).service;
            service.sessionController.showError(service.getString(R.string.error_no_metadata));
            return;
        } else {
            String mediaId = qi.getDescription().getMediaId();
            // A media id that is not numeric makes parseInt throw NumberFormatException before the
            // lookup happens.
            MediaMetadataCompat metadata = dataSource.tracks.get(Integer.parseInt(mediaId)).metadata;
            // A track without metadata is treated as a bad id and throws, so the session is never
            // given null.
            if (metadata == null) {
                throw new IllegalArgumentException("Invalid musicId " + mediaId);
            }
            ((MusicService.QueueHost)host).service.mediaSession.setMetadata(metadata);
        }
    }
}
