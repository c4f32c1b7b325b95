/*
 * Runs the main reading screen: a ViewPager showing one massechet's mishnayot, a title view that
 * opens a perek and mishna chooser, a navigation drawer, a bookmarks drawer and a collapsible
 * audio player panel. Navigation from deep-link extras, drawers, dialogs, search and perek
 * results, daily study and audio track changes reaches setContainer, which replaces currentMishna,
 * rebuilds the title and refreshes the player queue. showMishna then either moves the pager inside
 * the massechet already loaded, or rebuilds it through refreshPager. The position (title,
 * massechet, mishna id, scroll) is written under the same keys to the instance bundle and to
 * SharedPreferences, and read back on start. The player panel grows and shrinks with height
 * animations that share the animating flag.
 */
package com.callavik.kehati;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.PerekHostActivity;
import app.types.ListType;
import app.adapters.MishnaPagerAdapter;
import app.dialogs.ChoosePerekMishnaDialog;
import app.dialogs.ItemPickerFragment;
import app.media.LogHelper;
import app.data.DataException;
import app.data.DataStore;
import app.data.Reference;
import app.data.listener.TextListener;
import app.data.query.RangeQuery;
import app.database.AppConstants;
import app.database.MishnaDatabase;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callavik.kehati.fragments.BookmarksDrawerFragment;
import com.callavik.kehati.fragments.NavigationDrawerFragment;
import com.callavik.kehati.fragments.PlayerFragment;
import com.callavik.kehati.model.Item;
import com.callavik.kehati.model.Massechet;
import com.callavik.kehati.model.MishnaContainer;
import com.callavik.kehati.utils.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MainActivity extends AppCompatActivity
        implements TextListener, PerekHostActivity, DataStore{

    public static final String TAG = LogHelper.getTag(MainActivity.class);
    /**
     * Request code for the settings screen; its result recreates the activity whatever the result
     * code is.
     */
    private static final int OPEN_SETTINGS = 0xF001;
    /**
     * Request code for the search screen; on RESULT_OK the "mishnaId" extra of the result is
     * opened.
     */
    public static final int OPEN_SEARCH_RESULT = 0xF002;
    public static final int OPEN_LEILUI_NISHMAT = 0xF003;
    /**
     * Request code for the perek screen, handled in onActivityResult the same way as
     * OPEN_SEARCH_RESULT.
     */
    private static final int OPEN_PEREK = 0xF004;

    public String title;
    /**
     * Set by setContainer, and lazily by getMishna; many methods read it without a null check, so
     * it must hold a value before they run.
     */
    public MishnaContainer currentMishna;
    /**
     * Ids of the pager pages for the loaded massechet, built by refreshPager; a page index is
     * found with indexOf(id). Stays null until refreshPager first runs.
     */
    public ArrayList<Integer> mishnaIds;
    public MishnaPagerAdapter pagerAdapter;
    public ViewPager pager;
    public View playerView;

    // Persist scroll position
    public long scrollPosition = 0;
    /**
     * Created on first use by getDatabase and closed in onDestroy; each caller casts it to
     * MishnaDatabase.
     */
    public AppConstants dataProvider;
    public NavigationDrawerFragment navigationDrawer;
    public BookmarksDrawerFragment bookmarksDrawer;
    public DrawerLayout drawerLayout;
    public TextView titleView;
    public PlayerFragment playerFragment;
    public ActionBarDrawerToggle drawerToggle;
    public FirebaseAnalytics analytics;
    // true while the player view is being shown or hidden
    public boolean animating = false;

    @Override
    public void attachBaseContext(Context newBase) {
        // Runs before onCreate, so resources loaded later are read through the context returned by
        // applyLocale.
        super.attachBaseContext(App.localeHelper.applyLocale(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning screen closes the bookmarks drawer first, whatever the request code.
        if (bookmarksDrawer.isDrawerOpen())
            bookmarksDrawer.closeDrawer();

        if (requestCode == OPEN_SETTINGS){
            // Rebuilds the activity so changed settings (theme, font size, player options) are
            // read again in onCreate.
            recreate();
        }
        else if ((requestCode == OPEN_SEARCH_RESULT || requestCode == OPEN_PEREK)
                && resultCode == Activity.RESULT_OK) {
            // A missing extra gives 0, and any id of 0 or less leaves the current mishna shown.
            int mishnaId = data.getIntExtra("mishnaId", 0);
            if (mishnaId > 0)
                showMishna(((MishnaDatabase) getDatabase()).loadMishnaById(mishnaId), false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView, or the views are
        // inflated with the theme from the manifest.
        setTheme(R.style.AppBaseTheme);

        super.onCreate(savedInstanceState);
        App.localeHelper.applyLocale(this);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle eventBundleAppStart = new Bundle();  //Bundle adds custom attributes
        eventBundleAppStart.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"MainActivity");
        if (analytics != null)
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventBundleAppStart);

        // Reading the database here creates it once, so the later casts to MishnaDatabase share
        // one instance.
        AppConstants db = getDatabase();

        setContentView(R.layout.activity_main);
        pager = findViewById(R.id.pager);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        bookmarksDrawer = (BookmarksDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.bookmarks_drawer);
        titleView = findViewById(R.id.main_title);
        titleView.setTypeface(Typeface.createFromAsset(getAssets(), "GuttmanDrogolin.ttf"));
        titleView.setTextSize(App.instance.getFontSize());
        titleView.setOnClickListener(titleClickListener);

        // The player is looked up in the platform fragment manager, while both drawers are looked
        // up in the support one.
        playerFragment = (PlayerFragment) getFragmentManager()
                .findFragmentById(R.id.player_fragment);

        // hide the player fragment when the app settings ask for it
        if (App.instance.isHidePlayer() && playerFragment != null) {
            View view = playerFragment.getView();
            if (view != null) {
                view.getLayoutParams().height = 0;
                view.setVisibility(View.INVISIBLE);
                view.requestLayout();
            }
        }

        int mishnaId = 0;
        int tractId = 0;
        boolean useSettings = true;
        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String navigateTo = bundle.getString("NAVIGATETO", null);
                if (navigateTo != null && !navigateTo.isEmpty()) {
                    // Expected form is "<massechet>_<mishna>", the same form used in shared links.
                    // For example, "5_123" gives tractId 5 and mishnaId 123. A part that is not a
                    // number stays 0, and input with no "_" is ignored.
                    String[] array = navigateTo.split("_");
                    if (array.length > 1) {
                        try {
                            tractId = Integer.parseInt(array[0]);
                        } catch (NumberFormatException ignore) {
                        }
                        try {
                            mishnaId = Integer.parseInt(array[1]);
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
            }
        }

        // A valid mishna id takes priority over the massechet. For example "5_0" fails this test
        // and opens the hakdama of massechet 5, while "0_0" falls through to the saved settings.
        if (mishnaId > 0 && mishnaId <= 4192) {
            useSettings = false;
            setContainer(((MishnaDatabase) db).loadMishnaById(mishnaId));
        } else if (tractId > 0 && tractId <= 63) {
            useSettings = false;
            Massechet massechet = ((MishnaDatabase) db).getMassechet(tractId);
            setContainer(((MishnaDatabase) db).loadHakdama(massechet));
        }

        if (useSettings) {
            // A fresh start reads the position from SharedPreferences; a recreation reads it from
            // the bundle and rebuilds the pager at once.
            if (savedInstanceState == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                restoreState(
                        prefs.getString("TITLE", ""),
                        prefs.getInt("MASSECHET", 0),
                        prefs.getInt("MISHNA_ID", 0)
                );
                scrollPosition = prefs.getLong("CURRENT_SCROLL", 0);
            } else {
                restoreState(
                        savedInstanceState.getString("TITLE", ""),
                        savedInstanceState.getInt("MASSECHET", 0),
                        savedInstanceState.getInt("MISHNA_ID", 0)
                );
                scrollPosition = savedInstanceState.getLong("CURRENT_SCROLL", 0);
                refreshPager(false);
            }
        }

        // restoreState and setContainer already fill title through updateTitle; this covers the
        // case where neither ran.
        if (TextUtils.isEmpty(title)) {
            updateTitle();
        }
        titleView.setText(title);

        // title colors follow the night mode
        boolean isNightMode = App.instance.isNightMode();
        int color = isNightMode?R.color.bookmark_marine_blue:R.color.bookmark_blue;
        titleView.setTextColor(isNightMode?Color.WHITE:Color.BLACK);
        titleView.setBackgroundColor(ContextCompat.getColor(this, color));

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        // toolbar colors follow the night mode as well
        toolbar.setBackgroundColor(ContextCompat.getColor(this, isNightMode ? R.color.dark_gray : R.color.light_gray));
        setSupportActionBar(toolbar);

        // Keeps the display awake only while this window is shown, as set in the app settings.
        if (App.instance.isScreenOn()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Locks to portrait only when the setting asks; otherwise the orientation follows the
        // device.
        if (App.instance.isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set up the drawer.
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        configureActionBar();

        bookmarksDrawer.setupDrawer(R.id.bookmarks_drawer,
                                        drawerLayout,
                                        getDatabase(),
                                        this
                                   );

        // Kept in a field so onConfigurationChanged and onOptionsItemSelected can pass events to
        // it.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        // The adapter exists only from here on, which is why the first full pager build is posted
        // below.
        pagerAdapter = new MishnaPagerAdapter(getSupportFragmentManager(), this);

        // hide the player while audio reading is off
        if (!App.instance.isReadingAudio()) {
            if (playerView == null) {
                playerView = findViewById(R.id.player_fragment);
            }
            playerView.getLayoutParams().height = 0;
            playerView.setVisibility(View.INVISIBLE);
            playerView.requestLayout();
        }
        // show the current mishna after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showMishna(currentMishna, true);
            }
        }, 150);

        // Asks the user once for consent to collect usage statistics
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Both buttons store userAgreed as true, so the dialog appears until the user
                // answers once, whatever the answer. send_stats_key records the answer itself.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                Resources res = getResources();

                final String userAgreed = res.getString(R.string.user_agreed_privacy_policy_key);

                boolean userAlreadyAgreed = prefs.getBoolean(userAgreed, false);

                if (!userAlreadyAgreed) {
                    AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
                            .create();

                    alert.setTitle(res.getString(R.string.privacy_policy));

                    TextView text = new TextView(MainActivity.this);
                    text.setText(Html.fromHtml(res.getString(R.string.privacy_policy_message)));
                    text.setMovementMethod(LinkMovementMethod.getInstance());
                    text.setClickable(true);
                    text.setPadding(10, 0, 10, 5);
                    alert.setView(text);

                    String positiveText = res.getString(R.string.i_agree);
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, positiveText,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (analytics != null)
                                        analytics.setAnalyticsCollectionEnabled(true);
                                    prefs.edit().putBoolean(getString(R.string.send_stats_key), true).apply();
                                    prefs.edit().putBoolean(userAgreed, true).apply();
                                    dialog.dismiss();
                                }
                            });

                    String negativeText = res.getString(R.string.no_thanks);
                    alert.setButton(Dialog.BUTTON_NEGATIVE, negativeText,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (analytics != null)
                                        analytics.setAnalyticsCollectionEnabled(false);
                                    prefs.edit().putBoolean(getString(R.string.send_stats_key), false).apply();
                                    prefs.edit().putBoolean(userAgreed, true).apply();
                                    dialog.dismiss();
                                }
                            });

                    alert.show();
                } else {
                    // Already answered: collection is turned on again only when the stored answer
                    // was yes.
                    if (analytics != null && prefs.getBoolean(getString(R.string.send_stats_key), false))
                        analytics.setAnalyticsCollectionEnabled(true);
                }
            }
        }, 1000); // 1000 ms delay time
    }

    @Override
    public void onRestart (){
        super.onRestart();
        // Coming back to the activity always closes the bookmarks drawer.
        if (bookmarksDrawer.isDrawerOpen())
            bookmarksDrawer.closeDrawer();

        // The flag is set by preference changes: it is cleared and the activity is replaced by a
        // new instance, so the new settings apply.
        if (App.instance.getFlag()) {
            App.instance.setFlag(false);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Returns true when a following mishna was shown. Ids from 1 to 4192 are positions; any other
     * id, such as 0 for a hakdama, starts its massechet at perek 1, mishna 1. When the current id
     * is the massechet's last, the next id is opened through showMishna, which rebuilds the pager.
     * For example, if 57 is the last id, 58 is shown that way; at 4192 nothing follows, so
     * playback stops and false is returned. Inside the massechet the pager moves only when the
     * next id is among its pages.
     */
    @Override
    public boolean skipToNext() {

        AppConstants db = getDatabase();
        Massechet massechet = this.currentMishna.getMassechet();
        int currPos = this.currentMishna.getId();
        boolean isPos = currPos >= 1 && currPos <= 4192;
        int lastPos;

        // A container may hold no massechet; it is then looked up from the mishna id.
        if (massechet == null && isPos) {
            massechet = ((MishnaDatabase) db).getMassechetByMishna(currPos);
        }
        if (massechet != null) {
            if (!isPos) {
                // not on a mishna: start the massechet from its first mishna
                setScrollPosition(0);
                showMishna(((MishnaDatabase) getDatabase()).loadMishna(massechet.getId(), 1, 1), false);
                return true;
            }
            lastPos = ((MishnaDatabase) db).getLastMishnaId(massechet.getId());
        } else {
            lastPos = 0;
        }

        int newPos = currPos + 1;
        // Not at the last id of the massechet: stay inside the pages already loaded.
        if (isPos && currPos != lastPos) {
            MishnaContainer nextMishna = ((MishnaDatabase) getDatabase()).loadMishnaById(newPos);
            if (mishnaIds.contains(newPos)) {
                setContainer(nextMishna);
                // Moving the pager directly avoids rebuilding the adapter; setContainer has
                // already replaced currentMishna and refreshed the queue.
                pager.setCurrentItem(mishnaIds.indexOf(newPos), false);
                showPlayer();
                return true;
            }
        } else {
            if (newPos <= 4192) {
                setScrollPosition(0);
                showMishna(((MishnaDatabase) db).loadMishnaById(newPos), false);
                return true;
            }
            if (playerFragment != null) {
                playerFragment.stopPlayback();
            }
        }
        return false;
    }

    /**
     * mediaId must be a decimal int, since Integer.parseInt throws otherwise. Ids below 4192 go on
     * to the next id. Larger ids are mapped to a massechet: for example 4721 gives 4721 - 4192 -
     * 525 + 1 = 5, so the hakdama of massechet 5 follows. An id of 4192 gives -524, and any result
     * outside 1 to 63 stops playback.
     */
    @Override
    public void onMediaChanged(String mediaId) {
        AppConstants db = getDatabase();
        int id = Integer.parseInt(mediaId);
        MishnaContainer next;
        if (id < 4192) {
            id++;
            next = ((MishnaDatabase) db).loadMishnaById(id);
        } else {
            // past the mishnayot: move on to the next massechet's hakdama
            int tractId = id - 4192 - 525 + 1;
            if (tractId <= 0 || tractId > 63) {
                if (playerFragment != null) {
                    playerFragment.stopPlayback();
                }
                return;
            }
            Massechet massechet = ((MishnaDatabase) db).getMassechet(tractId);
            next = ((MishnaDatabase) db).loadHakdama(massechet);
        }
        // A next item in the same pager only moves the page; otherwise showMishna loads the
        // massechet it belongs to.
        if (mishnaIds.contains(next.getId())) {
            setContainer(next);
            pager.setCurrentItem(mishnaIds.indexOf(next.getId()), false);
        } else {
            showMishna(next, false);
        }
    }

    /**
     * Always closes the drawer, but reloads only when the chosen massechet differs from the
     * current one or the current container has none. The new massechet opens at perek 1, mishna 1,
     * from the top.
     */
    public void selectMassechet(Massechet massechet) {
        navigationDrawer.closeDrawer();
        if (this.currentMishna.getMassechet() == null || this.currentMishna.getMassechet().getId() != massechet.getId()) {
            setScrollPosition(0);
            configureActionBar();
            AppConstants db = getDatabase();
            showMishna(((MishnaDatabase) db).loadMishna(massechet.getId(), 1, 1), false);
        }
    }

    @Override
    public void openMishnaAt(int massechetId, int perekNum, int mishnaNum) {
        showMishna(((MishnaDatabase) getDatabase()).loadMishna(massechetId, perekNum, mishnaNum), false);
    }

    @Override
    public void onRangeChanged(int massechetId, int perekNum, int mishnaNum) {
        setScrollPosition(0);
        if (perekNum != 0 && mishnaNum != 0) {
            openMishnaAt(massechetId, perekNum, mishnaNum);
        } else {
            MishnaContainer mishna;
            if (massechetId == 0) {
                mishna = ((MishnaDatabase) getDatabase()).loadMishnaById(1);
            } else {
                AppConstants db = getDatabase();
                Massechet massechet = ((MishnaDatabase) getDatabase()).getMassechet(massechetId);
                mishna = ((MishnaDatabase) db).loadHakdama(massechet);
            }
            showMishna(mishna, false);
        }
    }

    /**
     * The title passed in is shown at once, but setContainer below recomputes title through
     * updateTitle, so the stored text is replaced right away.
     */
    public final void restoreState(String title, int tractId, int mishnaId) {
        this.title = title;
        titleView.setText(this.title);

        MishnaContainer mishna;
        AppConstants db = getDatabase();
        // mishnaId 0 with tractId 0 means nothing was saved, so mishna 1 is opened. mishnaId 0 with a
        // massechet means its hakdama.
        if (mishnaId == 0) {
            if (tractId == 0) {
                mishna = ((MishnaDatabase) db).loadMishnaById(1);
            } else {
                Massechet massechet = ((MishnaDatabase) getDatabase()).getMassechet(tractId);
                mishna = ((MishnaDatabase) db).loadHakdama(massechet);
            }
        } else {
            mishna = ((MishnaDatabase) db).loadMishnaById(mishnaId);
        }
        setContainer(mishna);
    }

    @Override
    public void onItemSelected(ListType type, int position) {
        setScrollPosition(0);
        if (position == 0) {
            openMishnaAt(this.currentMishna.getMassechet().getId(), 1, 0);
        } else if (type == ListType.MISHNA_NUM) {
            openMishnaAt(this.currentMishna.getMassechet().getId(),
                    this.currentMishna.getPerekNumber(), position);
        } else if (type == ListType.PEREK_NUM) {
            openMishnaAt(this.currentMishna.getMassechet().getId(), position, 1);
        }
    }

    @Override
    public void setRange(Reference range) {
        if (range instanceof MishnaContainer) {
            setContainer((MishnaContainer) range);
        }
    }

    @Override
    public void onTractateSelected(Massechet massechet) {
        selectMassechet(massechet);
    }

    public View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showMishnaPerekDialog(MainActivity.this);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("TITLE", title);
        Item massechet = this.currentMishna.getMassechet();
        if (massechet != null) {
            outState.putInt("MASSECHET", massechet.getId());
        }
        outState.putInt("MISHNA_ID", this.currentMishna.getId());
        outState.putLong("CURRENT_SCROLL", scrollPosition);
        super.onSaveInstanceState(outState);
        savePreferences();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so on recreation restoreState has already run once from the same
        // bundle; this call sets the same state again.
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(
                savedInstanceState.getString("TITLE", ""),
                savedInstanceState.getInt("MASSECHET", 0),
                savedInstanceState.getInt("MISHNA_ID", 0)
        );
        scrollPosition = savedInstanceState.getLong("CURRENT_SCROLL", 0);
    }

    /**
     * Reads the asset as UTF-8 text. Returns null when the asset cannot be opened, so callers must
     * check the result.
     */
    @Override
    public BufferedReader openAsset(String fileName) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName), "UTF-8"));
        } catch (IOException ignore) {
        }
        return reader;
    }

    @Override
    public void setPosition(int mishnaId) {
        setScrollPosition(0);
    }

    @Override
    public void setScrollPosition(long position) {
        this.scrollPosition = position;
    }

    @Override
    public void setPerek(int perek) {
    }

    @Override
    public void reloadPager(boolean toEnd) {
        refreshPager(false);
    }

    @Override
    public AppConstants getDatabase() {
        if (dataProvider == null) {
            // Built on the application context, so the instance is not bound to one activity's
            // context.
            dataProvider = new MishnaDatabase(getApplicationContext());
        }
        return dataProvider;
    }

    @Override
    public boolean isRepeating() {
        return false;
    }

    @Override
    public long getScrollPosition(int mishnaId) {
        if (mishnaId == getMishna().getId()) {
            return scrollPosition;
        }
        return 0;
    }

    @Override
    public Reference getCurrentRange() {
        return currentMishna;
    }

    @Override
    public ArrayList<Integer> getIndexes() {
        return mishnaIds;
    }

    @Override
    public MishnaContainer getCurrentMishna() {
        return currentMishna;
    }

    @Override
    public MishnaContainer getMishna() {
        // Falls back to massechet 1, perek 1, mishna 1 when nothing has been set yet.
        if (this.currentMishna == null) {
            this.currentMishna = ((MishnaDatabase) getDatabase()).loadMishna(1, 1, 1);
        }
        return this.currentMishna;
    }

    @Override
    public void openAbout() {
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target activity in the task
        // instead of stacking a second one; the same applies to the screens opened below.
        Intent intent = new Intent(this, SimpleWebViewActivity.class);
        intent.putExtra("ASSET_URL", "file:///android_asset/about.html");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void openLeiluiNishmat() {
        Intent intent = new Intent(this, LeiluiNishmatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The result comes back with OPEN_LEILUI_NISHMAT; onActivityResult then only closes the
        // bookmarks drawer.
        startActivityForResult(intent, OPEN_LEILUI_NISHMAT);
    }


    @Override
    public void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, OPEN_SEARCH_RESULT);
    }

    public void openSettings() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, OPEN_SETTINGS);
    }

    public void configureActionBar() {
        // The built-in title is hidden because titleView shows the mishna title instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void openPerek() {
        // Audio is stopped before leaving, so the perek screen does not start over a running
        // track.
        stopPlayer();
        Intent intent = new Intent(this, PerekActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int mishnaId = getMishna().getId();
        AppConstants db = getDatabase();
        int perekId = 1;

        // get current mishna according its position
        if (mishnaId >= 1 && mishnaId <= 4192){
            perekId = ((MishnaDatabase) db).getPerekByMishna(mishnaId).getChapterNumber();
        } else {
            Massechet massechet = this.currentMishna.getMassechet();
            if (massechet != null) {
                mishnaId = ((MishnaDatabase) db).loadMishna(massechet.getId(), 1, 1).getId();
                perekId = ((MishnaDatabase) db).getPerekByMishna(mishnaId).getChapterNumber();
            }
        }
        intent.putExtra("PEREK_ID", perekId);
        startActivityForResult(intent, OPEN_PEREK);
    }

    @Override
    public void shareMishna() {
        String sendToFriend = getResources().getString(R.string.sent_you_mishna);
        int massechet = currentMishna.getMassechet().getId();
        int mishna = currentMishna.getId();
        String gPlayLink = getResources().getString(R.string.google_play_link);
        // The shared text carries massechet and mishna joined by "_", the same form onCreate reads
        // from NAVIGATETO; for example massechet 5 and id 123 end in "5_123". The current
        // container must hold a massechet.
        ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setChooserTitle("Share URL")
                .setText(sendToFriend
                        + "\n"
                        // link format: {host}/{tractate_id}_{mishna_id}
                        + "https://share.example/"
                        + massechet
                        + "_"
                        + mishna
                        + "\n\n"
                        + gPlayLink)
                .startChooser();
    }

    @Override
    public void openMishnaYomit() {
        setScrollPosition(0);

        Bundle mishnaYomit = new Bundle();
        mishnaYomit.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Mishna Yomit");
        if (analytics != null)
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, mishnaYomit);

        // The daily mishna is chosen by the database; scroll was reset above, so it opens at the
        // top.
        showMishna(((MishnaDatabase) getDatabase()).getDailyMishna(), false);
    }

    @Override
    public void openPerekYomi() {
        setScrollPosition(0);

        Bundle perekYomi = new Bundle();
        perekYomi.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"Perek Yomi");
        if (analytics != null)
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, perekYomi);

        final int CYCLE_LENGTH = 525;
        final DateTime startDate = new DateTime(2015, 1, 17, 0, 0);
        MishnaDatabase db = (MishnaDatabase) getDatabase();
        // Row i of the query result is stored as the perek count of massechet i + 1; the loop
        // below depends on that order.
        int prakCount[] = new int[63];

        // number of prakim in every massechet
        Cursor c = db.database.rawQuery(db.queries.get(MishnaDatabase.QueryKey.qAllPrakimInShas), null);
        if (c != null) {
            if (c.moveToFirst()) {
                int i = 0;
                while (!c.isAfterLast()) {
                    prakCount[i] = c.getInt(0);
                    i++;
                    c.moveToNext();
                }
            }
            c.close();
        }

        // day of the current cycle, counted from 1
        int day = (int) (MishnaDatabase.daysBetween(startDate, MishnaDatabase.now()) % CYCLE_LENGTH + 1);

        int massechetNum = 0;
        int perekNum = 1;

        // Subtracts each massechet's perek count until the day falls inside one. For example, with
        // counts 4 and 8 and day 7: 7 - 4 = 3, then 3 - 8 = -5, so massechetNum = 2 and perekNum =
        // -5 + 8 = 3. If the day is never reached, massechetNum stays 0 and perekNum stays 1.
        for (int i = 0; i < 63; i++) {
            day -= prakCount[i];
            if (day <= 0) {
                massechetNum = i + 1;
                perekNum = day + prakCount[i];    // perek number
                break;
            }
        }

        // The chosen perek opens at its first mishna. If no massechet was reached, massechetNum
        // stays 0.
        MishnaContainer result = db.loadMishna(massechetNum, perekNum, 1);

        showMishna(result, false);
    }

    /**
     * forceInit true always rebuilds the pager. Otherwise, when old and new item share a massechet
     * and a pager exists, only the page changes. moveWithinPager must be computed before
     * setContainer, which replaces currentMishna. A new id of 0 selects the last page. The player
     * is asked to expand in both cases.
     */
    public final void showMishna(MishnaContainer result, boolean forceInit) {
        boolean moveWithinPager = !forceInit
                && result.getMassechet() != null
                && currentMishna.getMassechet() != null
                && result.getMassechet().getId() == currentMishna.getMassechet().getId()
                && mishnaIds != null
                && pager != null;

        setContainer(result);
        titleView.setText(title);

        if (moveWithinPager) {
            if (currentMishna.getId() == 0)
                pager.setCurrentItem(mishnaIds.size() - 1, false);
            else
                pager.setCurrentItem(mishnaIds.indexOf(currentMishna.getId()), false);
            updatePlayer();
        } else {
            refreshPager(false);
        }
        showPlayer();
    }

    public final void savePreferences() {
        // Uses the same keys as onSaveInstanceState, so onCreate can read either source with one
        // restoreState call. apply() writes in the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("TITLE", title);
        Item tractate = this.currentMishna.getMassechet();
        if (tractate != null) {
            editor.putInt("MASSECHET", tractate.getId());
        }
        editor.putInt("MISHNA_ID", this.currentMishna.getId());
        editor.putLong("CURRENT_SCROLL", scrollPosition);
        editor.apply();
    }

    @Override
    public void onDestroy() {
        ((MishnaDatabase) getDatabase()).close();
        savePreferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // pass any configuration change to the toggle
        if (drawerToggle != null)
            drawerToggle.syncState();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //**************************************************
        // Inflates the Action Bar menu
        // Will not inflate the menu items if the drawer is open
        //**************************************************
        if (!navigationDrawer.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            Massechet tractate = this.currentMishna.getMassechet();
            // The massechet is given the database if it has none, so later number lookups on it
            // can query.
            if (tractate != null && tractate.getDatabase() == null) {
                tractate.setDatabase(getDatabase());
            }
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle first,
        // if it returns true, then it has handled the app icon touch event.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;
        if (item == null)
            return false;

        int id = item.getItemId();
        switch (id) {
            case R.id.show_bookmark_pane:
                // The bookmarks item toggles its drawer each time it is pressed.
                if (!bookmarksDrawer.isDrawerOpen())
                    bookmarksDrawer.openDrawer();
                else
                    bookmarksDrawer.closeDrawer();
                return true;
            case R.id.choose_mishna:
                showNumberDialog(ListType.MISHNA_NUM);
                return true;
            case R.id.choose_perek:
                showNumberDialog(ListType.PEREK_NUM);
                return true;
            case R.id.action_settings:
                openSettings();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A container with no massechet uses massechet 1. Listeners are cleared before the adapter is
     * set, so setting the page fires no old listener. toEnd selects the second-to-last page, for
     * example page 8 of 10. Nothing changes when the query returns null.
     */
    public void refreshPager(boolean toEnd) {
        // set the buffer range
        Item tract = currentMishna.getMassechet();
        int tractId = (tract != null) ? tract.getId() : 1;
        mishnaIds = new RangeQuery(getDatabase(), tractId).findIds();
        if (mishnaIds != null) {
            this.pager.clearOnPageChangeListeners();
            this.pager.setAdapter(pagerAdapter);
            if (toEnd) {
                this.pager.setCurrentItem(mishnaIds.size() - 2, false);
            } else {
                this.pager.setCurrentItem(mishnaIds.indexOf(currentMishna.getId()), false);
            }
            // added after the page is selected: selecting it is no page change, so the restored
            // scroll position is kept
            this.pager.addOnPageChangeListener(pagerAdapter);
            updatePlayer();
        }
    }

    @Override
    public void setContainer(MishnaContainer result) {
        this.currentMishna = result;
        updateTitle();  // add the mishna title
        titleView.setText(title);
        updatePlayer();
    }

    /**
     * Builds the list of mishna numbers of the current perek, or perek numbers of the massechet,
     * and shows it in a picker. On DataException the container is given the database again and the
     * lookup is tried once more. An earlier "dialog" fragment is removed, so only one picker is
     * shown at a time.
     */
    public final void showNumberDialog(ListType type) {
        AppConstants db = getDatabase();
        Massechet massechet = this.currentMishna.getMassechet();
        if (massechet == null) {
            massechet = ((MishnaDatabase) db).getMassechetByMishna(this.currentMishna.getId());
        }
        List<Integer> itemNums = null;
        if (type == ListType.MISHNA_NUM) {
            try {
                itemNums = massechet.getMishnaNumbers(this.currentMishna.getPerekNumber());
            } catch (DataException e) {
                // needs to reset its database reference
                this.currentMishna.setDatabase(getDatabase());
                try {
                    itemNums = massechet.getMishnaNumbers(this.currentMishna.getPerekNumber());
                } catch (DataException f) {
                    f.printStackTrace();
                }
            }
        } else if (type == ListType.PEREK_NUM) {
            try {
                itemNums = massechet.getPrakimNumbers();
            } catch (DataException e) {
                // needs to reset its database reference
                this.currentMishna.setDatabase(getDatabase());
                try {
                    itemNums = massechet.getPrakimNumbers();
                } catch (DataException f) {
                    f.printStackTrace();
                }
            }
        }

        DialogFragment newFragment = new ItemPickerFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("itemsNums", new ArrayList<>(itemNums));
        args.putSerializable("listType", type);
        newFragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        newFragment.setShowsDialog(true);
        newFragment.show(ft, "dialog");
        // Runs the show transaction now, so getDialog below returns the created dialog.
        fragmentManager.executePendingTransactions();

        // Must set the dialog size after the fragment is shown
        Dialog dialog = newFragment.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            if (window != null) {
                // Must set the attributes after the dialog is created
                WindowManager.LayoutParams lp = window.getAttributes();

                // The picker sits on the right edge in Hebrew and on the left otherwise.
                lp.gravity = App.instance.isHebrew() ? Gravity.RIGHT : Gravity.LEFT;

                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                // 150 dp in pixels: at density 2 this is 300 px, at full screen height.
                lp.width = (int) (outMetrics.density * 150);
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.horizontalMargin = 0;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Static, reading the activity's fields. Fills both lists with the same retry on DataException
     * as showNumberDialog, then shows ChoosePerekMishnaDialog with the current mishna and perek
     * numbers and the massechet id, replacing any fragment tagged "dialog".
     */
    public static void showMishnaPerekDialog(MainActivity activity){
        AppConstants db = activity.getDatabase();
        Massechet massechet = activity.currentMishna.getMassechet();
        if (massechet == null) {
            massechet = ((MishnaDatabase) db).getMassechetByMishna(activity.currentMishna.getId());
        }

        List<Integer> mishnaNums;
        try {
            mishnaNums = massechet.getMishnaNumbers(activity.currentMishna.getPerekNumber());
        } catch (DataException e) {
            // needs to reset its database reference
            activity.currentMishna.setDatabase(activity.getDatabase());
            try {
                mishnaNums = massechet.getMishnaNumbers(activity.currentMishna.getPerekNumber());
            } catch (DataException f) {
                f.printStackTrace();
                mishnaNums = null;
            }
        }

        List<Integer> perekNums;
        try {
            perekNums = massechet.getPrakimNumbers();
        } catch (DataException e) {
            activity.currentMishna.setDatabase(activity.getDatabase());
            try {
                perekNums = massechet.getPrakimNumbers();
            } catch (DataException f) {
                f.printStackTrace();
                perekNums = null;
            }
        }

        int mishnaPosition = activity.currentMishna.getMishnaNumber();
        int perekPosition = activity.currentMishna.getPerekNumber();
        int massechetId = massechet.getId();

        DialogFragment newFragment = new ChoosePerekMishnaDialog();
        Bundle args = new Bundle();
        args.putIntegerArrayList("mishnaNums", new ArrayList<>(mishnaNums));
        args.putInt("mishnaPosition", mishnaPosition);
        args.putIntegerArrayList("perekNums", new ArrayList<>(perekNums));
        args.putInt("perekPosition", perekPosition);
        args.putInt("massechetId", massechetId);
        newFragment.setArguments(args);

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        newFragment.setShowsDialog(true);
        newFragment.show(ft, "dialog");
    }

    public final void updateTitle() {
        String mishnaTitle;
        // Id 0 is read as a hakdama: the title comes from massechet, perek and mishna numbers. Any
        // other id takes its reference title. The massechet must be present in the first case.
        if (this.currentMishna.getId() == 0) {
            // hakdama of the massechet
            AppConstants db = getDatabase();
            mishnaTitle = ((MishnaDatabase) db).getLocationTitle(this.currentMishna.getMassechet().getId(),
                    this.currentMishna.getPerekNumber(),
                    this.currentMishna.getMishnaNumber());
        } else {
            AppConstants db = getDatabase();
            mishnaTitle = ((MishnaDatabase) db).getReferenceTitle(this.currentMishna.getId());
        }
        title = mishnaTitle;
        // a down arrow after the title
        String arrow = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml("&nbsp;&#x25BC;", Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml("&nbsp;&#x25BC;")).toString();
        title = title + arrow;
    }

    @Override
    public void hidePlayer() {
        // Views may only be changed on the UI thread, so the work is posted there and the method
        // can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (animating)
                    return;
                final View view = getPlayerView(MainActivity.this);
                if (view == null)
                    return;
                if (view.getVisibility() == View.INVISIBLE) {
                    // already hidden
                    return;
                }
                // Stays true until 1500 ms after the collapse finishes. showPlayer() and hidePlayer() both
                // return early while it is set.
                animating = true;
                final Interpolator interpolator = PathInterpolatorCompat.create(0.77f, 0, 0.175f, 1);
                // Measures at the parent's exact width with no height limit, giving the panel's
                // natural height to shrink from.
                view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                final int targetHeight = view.getMeasuredHeight();
                // Twice the height in dp, in milliseconds: 180 px at density 3 gives 180 * 2 / 3 =
                // 120 ms.
                int duration = (int) (targetHeight * 2 / view.getContext().getResources().getDisplayMetrics().density);
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // At the last frame the panel is made invisible; earlier frames shrink the
                        // height toward 0 along the eased time.
                        if (interpolatedTime == 1) {
                            view.setVisibility(View.INVISIBLE);
                            // allow the next animation only after a short pause
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    animating = false;
                                }
                            }, 1500);
                        } else {
                            view.getLayoutParams().height = targetHeight - (int) (targetHeight * interpolatedTime);
                        }
                        view.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        // true tells the animation framework that the view's size changes, so
                        // layout is done on each frame.
                        return true;
                    }
                };
                a.setInterpolator(interpolator);
                a.setDuration(duration);
                view.startAnimation(a);
            }
        });
    }

    /**
     * Looks the view up once and keeps it in playerView for later calls.
     */
    public static View getPlayerView(MainActivity activity) {
        if (activity.playerView == null) {
            activity.playerView = activity.findViewById(R.id.player_fragment);
        }
        return activity.playerView;
    }

    @Override
    public void showPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (animating)
                    return;
                // When the settings hide the player or turn reading audio off, it is never expanded.
                if (App.instance.isHidePlayer() || !App.instance.isReadingAudio())
                    return;
                final View view = getPlayerView(MainActivity.this);
                if (view == null)
                    return;

                // The expanded height comes from the player_height dimension, not from the
                // measured height.
                final int targetHeight = (int) getResources().getDimension(R.dimen.player_height);
                Interpolator interpolator = PathInterpolatorCompat.create(0.77f, 0, 0.175f, 1);
                view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                if (view.getLayoutParams().height == targetHeight) {
                    // already at full height
                    return;
                }
                // animating blocks hidePlayer() and any other showPlayer() until 1500 ms after this
                // animation ends, so show and hide animations never overlap.
                animating = true;
                final int height = view.getMeasuredHeight();
                // Same timing rule as in hidePlayer(): twice the measured height in dp, in
                // milliseconds.
                int duration = (int) (height * 2 / view.getContext().getResources().getDisplayMetrics().density);
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Each frame first makes the panel visible; the height set here is then
                        // replaced in both branches below.
                        view.getLayoutParams().height = 1;
                        view.setVisibility(View.VISIBLE);

                        if (interpolatedTime == 1) {
                            view.getLayoutParams().height = targetHeight;
                            // allow the next animation only after a short pause
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    animating = false;
                                }
                            }, 1500);
                        } else {
                            // Grows from 0 to the measured height; the last frame then snaps to
                            // targetHeight.
                            view.getLayoutParams().height = (int) (height * interpolatedTime);
                        }
                        view.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                a.setInterpolator(interpolator);
                a.setDuration(duration);
                view.startAnimation(a);
            }
        });
    }

    /**
     * Stops only a playing, buffering or paused track; a missing controller, transport controls or
     * playback state makes it return without action.
     */
    public void stopPlayer() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null) {
            return;
        }
        MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();
        if (controls == null) {
            return;
        }
        PlaybackStateCompat playbackState = mediaController.getPlaybackState();
        if (playbackState == null) {
            return;
        }
        int state = playbackState.getState();
        if (state == PlaybackStateCompat.STATE_PLAYING
                || state == PlaybackStateCompat.STATE_BUFFERING
                || state == PlaybackStateCompat.STATE_PAUSED) {
            controls.stop();
        }
    }

    @Override
    public void updatePlayer() {
        // Hands the current item to the player so its queue matches the page shown.
        if (playerFragment != null) {
            playerFragment.refreshQueue(currentMishna);
        }
    }

    @Override
    public void onBackPressed() {
        // When a drawer at the left edge is open, every drawer is closed; otherwise the activity
        // finishes.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else {
            finish();
        }
    }
}
