/*
 * Shows the chapters (perakim) of one tractate in a ViewPager, with a title view above it and a
 * player fragment whose height is animated in and out. The shared state is currentPerek:
 * setPerek() stores it and sets the title, and setupPager() reads it to load the tractate's
 * chapter ids into mishnaIds, build a new adapter, open the matching page and refresh the player
 * queue. So setPerek() must run before setupPager(). Media callbacks turn media ids into chapter
 * numbers and then either switch pages in the current pager or rebuild the pager for another
 * tractate. The database is created on first use in getDatabase() and closed in onStop().
 */
package com.callavik.kehati;

import androidx.core.view.animation.PathInterpolatorCompat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.adapters.PerekPagerAdapter;
import app.data.DataStore;
import app.data.Reference;
import app.data.query.ReverseRangeQuery;
import app.database.AppConstants;
import app.database.MishnaDatabase;
import app.media.LogHelper;

import common.util.AppUtil;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callavik.kehati.fragments.PlayerFragment;
import com.callavik.kehati.model.MishnaContainer;
import com.callavik.kehati.model.Perek;
import com.callavik.kehati.utils.App;

import java.io.BufferedReader;
import java.util.ArrayList;

public class PerekActivity extends AppCompatActivity implements DataStore {
    public static final String TAG = LogHelper.getTag(PerekActivity.class);

    public FirebaseAnalytics analytics;

    public AppConstants store;
    /**
     * Chapter values for the pager's pages, in adapter order, so indexOf() maps a chapter to its
     * page index; null until setupPager() first runs and replaced on each rebuild.
     */
    public ArrayList<Integer> mishnaIds;
    public TextView titleView;
    public PlayerFragment playerFragment;
    public ViewPager pager;
    /**
     * Chapter currently shown; setupPager(), updatePlayer(), onBackPressed() and getCurrentRange()
     * all read it.
     */
    public int currentPerek = 1;
    /**
     * Lets only one player height animation run at a time. It is cleared 1500 ms after an
     * animation ends, so showPlayer() or hidePlayer() calls in that window are ignored.
     */
    public boolean animating = false;


    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeHelper.applyLocale(base));
    }

    @Override
    public void onMediaChanged(String perekId) {
        // Media ids are chapter ids shifted by 4192 - 1: "4192" gives 1 and "4716" gives 525; a
        // non-numeric id makes parseInt throw NumberFormatException.
        int chapter = Integer.parseInt(perekId) - 4192 + 1;

        // Outside 1..525 playback stops and the pager is left as it is.
        if(chapter < 1 || chapter > 525) {
            if(playerFragment != null) {
                playerFragment.stopPlayback();
            }
            return;
        }
        Perek perek = ((MishnaDatabase) getDatabase()).getPerekById(chapter);
        // A chapter already in this pager's list only moves to its page without a scroll
        // animation; any other chapter belongs to another tractate, so the title and pager are
        // rebuilt around it and the player is shown.
        if(mishnaIds.contains(perek.getChapterNumber())) {
            currentPerek = perek.getChapterNumber();
            pager.setCurrentItem(mishnaIds.indexOf(perek.getChapterNumber()), false);
        } else {
            setPerek(chapter);
            setupPager(false);
            showPlayer();
        }
    }

    @Override
    public boolean skipToNext() {
        // At chapter 525 or above there is no next chapter, so playback stops and false tells the
        // caller nothing was skipped to.
        if(currentPerek >= 525) {
            if(playerFragment != null) {
                playerFragment.stopPlayback();
            }
            return false;
        }
        MishnaDatabase database = (MishnaDatabase) getDatabase();
        Perek perek = database.getPerekById(currentPerek);
        int chapter = currentPerek + 1;
        // Inside a tractate the next chapter is already a page, so only the page changes; false is
        // returned if it is missing from mishnaIds. After a tractate's last chapter, e.g.
        // currentPerek 10, chapter 11 opens a new tractate and the pager is rebuilt around it.
        if(!database.isLastPerek(perek)) {
            Perek next = ((MishnaDatabase) getDatabase()).getPerekById(chapter);
            if(mishnaIds.contains(next.getChapterNumber())) {
                currentPerek = next.getChapterNumber();
                pager.setCurrentItem(mishnaIds.indexOf(next.getChapterNumber()), false);
                return true;
            }
            return false;
        }
        setPerek(chapter);
        setupPager(false);
        showPlayer();

        return true;
    }

    /**
     * Stops the media session only when it is playing, buffering or paused, and returns quietly if
     * there is no controller, transport controls or playback state.
     */
    public void stopPlayer() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null) {
            return;
        }
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        if (controls == null) {
            return;
        }
        PlaybackStateCompat state = controller.getPlaybackState();
        if (state == null) {
            return;
        }
        boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                state.getState() == PlaybackStateCompat.STATE_BUFFERING ||
                state.getState() == PlaybackStateCompat.STATE_PAUSED;

        if(playing) {
            controls.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate() so that it applies to every view inflated
        // afterwards.
        setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        if(analytics != null) {
            Bundle bundle = AppUtil.bundleOf(
                    FirebaseAnalytics.Param.CONTENT_TYPE, "PerekActivity");
            if(analytics != null) {
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
        setContentView(R.layout.activity_perek);
        App.instance.localeHelper.applyLocale(PerekActivity.this);

        // The player is found through the framework fragment manager, while the pager's adapter
        // uses the support manager in setupPager().
        playerFragment = (PlayerFragment)
                getFragmentManager().findFragmentById(R.id.player_perek_fragment);

        titleView = findViewById(R.id.perek_title);
        Typeface face = Typeface.createFromAsset(getAssets(), "GuttmanDrogolin.ttf");
        titleView.setTypeface(face);
        titleView.setTextSize(App.instance.getFontSize());
        titleView.setTextColor(Color.BLACK);

        pager = findViewById(R.id.webViewPerekPager);
        pager.setAddStatesFromChildren(false);
        // ViewPager raises limits below 1 to 1, so one neighbouring page is still kept on each
        // side.
        pager.setOffscreenPageLimit(0);

        // The chapter is taken from the intent's PEREK_ID extra, then from a saved PEREK_ID, and
        // otherwise is 1; an extra of 0 counts as missing.
        currentPerek = getIntent().getIntExtra("PEREK_ID", 0);
        if(currentPerek == 0) {
            if(savedInstanceState != null) {
                currentPerek = savedInstanceState.getInt("PEREK_ID", 1);
            } else {
                currentPerek = 1;
            }
        }

        // With audio off, the player takes no height and stays INVISIBLE. hidePlayer() returns early on
        // an INVISIBLE player.
        if(!App.instance.isReadingAudio()) {
            View v = findViewById(R.id.player_perek_fragment);
            if (v != null) {
                v.getLayoutParams().height = 0;
                v.setVisibility(View.INVISIBLE);
                v.requestLayout();
            }
        }

        // Keeping the screen on and locking portrait follow the app settings and are read only
        // here, when the activity is created.
        if (App.instance.isScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (App.instance.isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // setPerek() must come first because setupPager() uses currentPerek to pick the tractate
        // and the starting page.
        setPerek(currentPerek);
        setupPager(false);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The flag is set by preference changes. The activity recreates itself so the new settings
        // apply. The new intent carries the current chapter as PEREK_ID.
        if(App.instance.getFlag()) {
            App.instance.setFlag(false);
            startActivity(new Intent(PerekActivity.this, PerekActivity.class).putExtra("PEREK_ID", currentPerek));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped before the result is built, so the audio does not outlive the
        // screen.
        stopPlayer();
        // Returns the current perek's first mishna id to the caller under the "mishnaId" key.
        int mishnaId = ((MishnaDatabase) getDatabase()).getPerekById(currentPerek).getFromMishna();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("mishnaId", mishnaId);
        setResult(RESULT_OK, returnIntent);

        super.onBackPressed();
    }

    @Override
    public void onStop() {
        ((MishnaDatabase) getDatabase()).close();
        super.onStop();
    }

    @Override
    public BufferedReader openAsset(String path) {
        return null;
    }

    @Override
    public void setPosition(int position) {

    }

    @Override
    public void setScrollPosition(long value) {

    }

    @Override
    public long getScrollPosition(int id) {
        return 0;
    }

    @Override
    public void setRange(Reference ref) {
        // Start ids are a perek id plus 4192 - 1, e.g. a start of 4200 gives 9.
        currentPerek = ref.getStart() - 4192 + 1;
    }

    @Override
    public void setContainer(MishnaContainer mishnaContainer) {

    }

    @Override
    public void reloadPager(boolean toEnd) {
        // toEnd is not passed on: the pager always reopens on currentPerek.
        setPerek(currentPerek);
        setupPager(false);
    }

    @Override
    public MishnaContainer getMishna() {
        return null;
    }

    /**
     * Looks up the tractate of currentPerek, queries its chapter ids and replaces the adapter.
     * With last the final page opens; otherwise the page of currentPerek opens, and an indexOf()
     * result of -1 is clamped by ViewPager to the first page.
     */
    public void setupPager(boolean last) {
        MishnaDatabase database = (MishnaDatabase) getDatabase();
        int id = database.getMassechetByPerek(currentPerek).getId();
        mishnaIds = new ReverseRangeQuery(database, id).findIds();

        // With a null query result the old adapter stays in place and the player queue is not
        // refreshed.
        if (mishnaIds != null) {
            PerekPagerAdapter pagerAdapter = new PerekPagerAdapter(getSupportFragmentManager(), this);

            // Old listeners are removed first so that a replaced adapter stops getting page-change
            // calls.
            pager.clearOnPageChangeListeners();
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(pagerAdapter);
            pager.setCurrentItem(last ? (mishnaIds.size() - 1) : mishnaIds.indexOf(currentPerek), false);
            updatePlayer();
        }
    }

    @Override
    public void setPerek(int chapter) {
        // Only the state and the title change; the pager is rebuilt separately through
        // setupPager().
        currentPerek = chapter;

        titleView.setText(((MishnaDatabase) getDatabase()).getPerekTitle(currentPerek));
    }

    @Override
    public AppConstants getDatabase() {
        // The database is created on first use and shared by every later call.
        if (store == null) {
            store = new MishnaDatabase(getApplicationContext());
        }
        return store;
    }

    @Override
    public ArrayList<Integer> getIndexes() {
        return mishnaIds;
    }

    @Override
    public void updatePlayer() {
        PlayerFragment playerFragment = (PlayerFragment)
                getFragmentManager().findFragmentById(R.id.player_perek_fragment);

        if(playerFragment != null) {
            // The player queue is reloaded with the Perek for currentPerek, so it must run after
            // currentPerek has changed.
            playerFragment.refreshQueue(((MishnaDatabase) getDatabase()).getPerekById(currentPerek));
        }
    }

    @Override
    public void showPlayer() {
        // The work is posted to the UI thread because it measures and resizes views.
        runOnUiThread(new Runnable() {
            public void run() {
                if(animating) {
                    return;
                }
                final View perekPlayer = PerekActivity.this.findViewById(R.id.player_perek_fragment);
                if(perekPlayer == null) return;
                // The player is measured at its parent's exact width with an unbounded height. If
                // its layout height already equals player_height it is treated as shown, and
                // nothing is animated.
                final int targetHeight = (int) getResources().getDimension(R.dimen.player_height);
                Interpolator interpolator = PathInterpolatorCompat.create(0.77f, 0, 0.175f, 1);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(((View)perekPlayer.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                perekPlayer.measure(widthSpec, heightSpec);

                if(perekPlayer.getLayoutParams().height == targetHeight) {
                    return;
                }
                animating = true;
                // The animation grows towards the measured height, but the final frame sets the
                // height to player_height.
                final int finalHeight = perekPlayer.getMeasuredHeight();

                // Duration grows with the player height in dp
                int durationMs = (int) (finalHeight * 2 / perekPlayer.getContext().getResources().getDisplayMetrics().density);

                Animation a = new Animation() {
                    @Override
                    public void applyTransformation(float interpolatedTime, Transformation t) {
                        // Each frame makes the view visible; the height of 1 is overwritten later
                        // in the same call.
                        perekPlayer.getLayoutParams().height = 1;
                        perekPlayer.setVisibility((View.VISIBLE));

                        // On the last frame the height becomes player_height, and animating is
                        // cleared 1500 ms later by a Handler on the UI thread's looper.
                        if (interpolatedTime == 1) {
                            perekPlayer.getLayoutParams().height = targetHeight;
                            new Handler().postDelayed(new Runnable() {
                                @Override public void run() {
                                    animating = false;
                                }
                            }, 1500);
                        } else {
                            // For example, with finalHeight 200 and interpolatedTime 0.5 the
                            // height is 100.
                            perekPlayer.getLayoutParams().height = (int) (finalHeight * interpolatedTime);
                        }
                        perekPlayer.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setInterpolator(interpolator);
                a.setDuration(durationMs);
                perekPlayer.startAnimation(a);
            }
        });
    }

    @Override
    public void hidePlayer() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(animating) {
                    return;
                }
                final View perekPlayer = PerekActivity.this.findViewById(R.id.player_perek_fragment);
                if(perekPlayer == null) return;
                // An INVISIBLE player, such as one hidden in onCreate() with audio off, has
                // nothing left to hide.
                if(perekPlayer.getVisibility() == View.INVISIBLE) {
                    return;
                }

                // The flag is set before measuring here; in showPlayer() it is set only after the
                // same-height check.
                animating = true;
                Interpolator interpolator = PathInterpolatorCompat.create(0.77f, 0, 0.175f, 1);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(((View)perekPlayer.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                perekPlayer.measure(widthSpec, heightSpec);
                final int finalHeight = perekPlayer.getMeasuredHeight();

                // Duration grows with the player height in dp
                int durationMs = (int) (finalHeight * 2 / perekPlayer.getContext().getResources().getDisplayMetrics().density);

                Animation a = new Animation() {
                    @Override
                    public void applyTransformation(float interpolatedTime, Transformation t) {
                        // On the last frame the height keeps its previous frame's value and the
                        // view becomes INVISIBLE. Because that height is not player_height, a
                        // later showPlayer() call is not skipped.
                        if (interpolatedTime == 1) {
                            perekPlayer.setVisibility((View.INVISIBLE));
                            new Handler().postDelayed(new Runnable() {
                                @Override public void run() {
                                    animating = false;
                                }
                            }, 1500);
                        } else {
                            // Shrinks from the measured height: with 200 px at interpolatedTime
                            // 0.25 the height is 150.
                            perekPlayer.getLayoutParams().height = finalHeight - (int) (finalHeight * interpolatedTime);
                        }
                        perekPlayer.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                a.setInterpolator(interpolator);
                a.setDuration(durationMs);
                perekPlayer.startAnimation(a);
            }
        });
    }

    @Override
    public Reference getCurrentRange() {
        // The current Perek is returned as the Reference for the range being played.
        return ((MishnaDatabase) getDatabase()).getPerekById(currentPerek);
    }

    @Override
    public boolean isRepeating() {
        return false;
    }
}
