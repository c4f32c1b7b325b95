/*
 * Drives a side drawer with four bookmark slots and a set of menu rows that hand off to the host
 * activity. onCreateView builds the slots and attaches three shared listeners, and each listener
 * finds its slot by comparing the clicked view against the stored views. Bookmarks live in the
 * application's SharedPreferences under each slot's key, as strings built by formatStrid.
 * parseBookmark turns them back into a Location for labels and navigation. setupDrawer stores the
 * DrawerLayout, host and provider that the listeners and updateBookmarkLabels rely on, then fills
 * the labels; with an empty slot map that fill does nothing, so it only has an effect once
 * onCreateView has run.
 */
package com.callavik.kehati.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import common.util.AppUtil;
import app.common.core.BookmarkDialog;
import app.PerekHostActivity;
import app.data.Location;
import app.database.AppConstants;
import app.database.MishnaDatabase;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callavik.kehati.R;
import com.callavik.kehati.model.MishnaContainer;
import com.callavik.kehati.utils.App;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BookmarksDrawerFragment extends Fragment {

	/**
	 * Looked up from the activity in setupDrawer even when no DrawerLayout is given; isDrawerOpen
	 * and openDrawer pass it to the layout.
	 */
	public View drawerView;
	public DrawerLayout drawerLayout;

	/**
	 * Cast to MishnaDatabase in updateBookmarkLabels, so the object handed to setupDrawer must be
	 * one.
	 */
	public AppConstants bookmarkProvider;
    public PerekHostActivity navigator;
    public FirebaseAnalytics analytics;

	/**
	 * Keyed 0 to 3 by onCreateView; the lookup loops rely on the keys running from 0 to size() - 1
	 * with no gaps.
	 */
	public Map<Integer, BookmarkSlot> bookmarkSlots = new HashMap<>();

	/**
	 * Ties one slot's preference key to its caption, save icon and clear icon, so a click on any
	 * of them can be traced back to the key.
	 */
	public class BookmarkSlot {
	    public String key;
		public TextView textView;
		public ImageView iconView;
		public ImageView clearView;
	};

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View contentView = inflater.inflate(R.layout.bookmark_pane, container, false);

		// Each pass wires one slot; the switch picks that slot's view ids and the preference key
		// that updateBookmarkLabels also reads.
		for (Integer i = 0; i < 4; i++) {
		    final BookmarkSlot slotEntry = new BookmarkSlot();

			switch (i) {
			case 0:
				slotEntry.textView = contentView.findViewById(R.id.bookmark1_text);
				slotEntry.iconView = contentView.findViewById(R.id.bookmark1_icon);
				slotEntry.clearView = contentView.findViewById(R.id.bookmark1_clear);
				slotEntry.key = "bookmark1";
				break;
			case 1:
				slotEntry.textView = contentView.findViewById(R.id.bookmark2_text);
				slotEntry.iconView = contentView.findViewById(R.id.bookmark2_icon);
				slotEntry.clearView = contentView.findViewById(R.id.bookmark2_clear);
				slotEntry.key = "bookmark2";
				break;

			case 2:
				slotEntry.textView = contentView.findViewById(R.id.bookmark3_text);
				slotEntry.iconView = contentView.findViewById(R.id.bookmark3_icon);
				slotEntry.clearView = contentView.findViewById(R.id.bookmark3_clear);
				slotEntry.key = "bookmark3";
				break;

			case 3:
				slotEntry.textView = contentView.findViewById(R.id.bookmark4_text);
				slotEntry.iconView = contentView.findViewById(R.id.bookmark4_icon);
				slotEntry.clearView = contentView.findViewById(R.id.bookmark4_clear);
				slotEntry.key = "bookmark4";
				break;
			}

			// All four slots share the same three listeners, which tell slots apart only by which
			// view was clicked.
			slotEntry.textView.setOnClickListener(onBookmarkClick);
			slotEntry.iconView.setOnClickListener(onBookmarkSaveClick);
			slotEntry.clearView.setOnClickListener(onBookmarkClearClick);

			bookmarkSlots.put(i, slotEntry);
		}

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() returns the view built in onCreateView, so the rows below are found in the
		// bookmark pane layout.
		final View contentView = getView();

		// Opens an external store listing through an ACTION_VIEW intent, then closes the drawer.
		contentView.findViewById(R.id.rate_us_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/listing"));
				startActivity(intent);

				closeDrawer();
			}
		});

		contentView.findViewById(R.id.mishna_yomit_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				closeDrawer();
				// This handler and the ones below call navigator, which is set only when
				// setupDrawer ran with a non-null DrawerLayout.
				navigator.openMishnaYomit();
			}
		});

		contentView.findViewById(R.id.perek_yomi_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				closeDrawer();
				navigator.openPerekYomi();
			}
		});

		contentView.findViewById(R.id.search_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				navigator.openSearch();
				closeDrawer();
			}
		});

		contentView.findViewById(R.id.leiliu_nishmat_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				navigator.openLeiluiNishmat();
				closeDrawer();
			}
		});

		contentView.findViewById(R.id.action_about_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				navigator.openAbout();
				closeDrawer();
			}
		});

		contentView.findViewById(R.id.full_perek_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				navigator.openPerek();
				closeDrawer();
			}
		});

		contentView.findViewById(R.id.share_mishna_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				navigator.shareMishna();
				closeDrawer();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

		// Replaces the whole menu with the global one only while the drawer is open; when it is
		// closed the host's menu is left as is.
		if (isDrawerOpen()) {
			menu.clear();

			menuInflater.inflate(R.menu.global, menu);

			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // The helper runs first, then the language chosen from isHebrew() is set as the JVM
	    // default and in the resource configuration, so getString calls in this fragment use it.
	    App.instance.localeHelper.applyLocale(getContext());

        String language = App.instance.isHebrew() ? "iw" : "en";

	    Configuration configuration = getResources().getConfiguration();
	    Locale locale = new Locale(language);

	    Locale.setDefault(locale);

	    configuration.setLocale(locale);
	    getResources().updateConfiguration(configuration,
	            getResources().getDisplayMetrics());

        // Obtained only here; addBookmark and navigateToBookmark skip logging while it is null.
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

	public void setupDrawer(int fragmentId, DrawerLayout drawerLayout, AppConstants bookmarkProvider, PerekHostActivity navigator) {

		drawerView = getActivity().findViewById(fragmentId);
		// Without a layout the method returns before storing navigator and bookmarkProvider,
		// leaving both unset and the labels unfilled.
		if (drawerLayout == null) return;

		this.drawerLayout = drawerLayout;
		this.navigator = navigator;
		this.bookmarkProvider = bookmarkProvider;
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Runs last because it reads bookmarkProvider, which must be assigned first.
		updateBookmarkLabels();
	}

	// handle bookmark icons
	public BookmarkSlot findBookmarkByIcon(ImageView icon) {
		// Matches either icon, so both the save and the clear listener can use this lookup;
		// returns null when the view belongs to no slot.
		for(int i = 0; i < bookmarkSlots.size(); i++){
            BookmarkSlot bookmarkSlot = bookmarkSlots.get(i);
            if (bookmarkSlot.iconView == icon || bookmarkSlot.clearView == icon) return bookmarkSlots.get(i);
        }

		return null;
	}

    // handle bookmark captions
    public BookmarkSlot findBookmarkByText(TextView text) {
        // Identity scan over the slots; returns null if the caption is not one of them.
        for(int i = 0; i < bookmarkSlots.size(); i++){
            if (bookmarkSlots.get(i).textView == text) return bookmarkSlots.get(i);
        }

        return null;
    }

    public String formatStrid(MishnaContainer mishna) {
        // Zero-pads the ids, so ids 5, 3 and 12 give strid-05-0003-0012; Locale.US keeps the
        // digits ASCII whatever default locale onCreate set.
        return String.format(Locale.US, "strid-%02d-%04d-%04d", mishna.getMassechet().getId(), mishna.getPerekNumber(), mishna.getMishnaNumber());
    }

    public View.OnClickListener onBookmarkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Finds the slot that owns the clicked caption and reads its stored string, defaulting
            // to empty when the key or the preferences are missing; navigateToBookmark ignores an
            // empty value.
            BookmarkSlot currentSlot = findBookmarkByText((TextView)v);
            App app = (App)getActivity().getApplication();
            SharedPreferences preferences = app.getPreferences();
            String bookmark = preferences != null ? preferences.getString(currentSlot.key, "") : "";

            navigateToBookmark(bookmark);

			// The drawer closes even when nothing was stored and no navigation happened.
			closeDrawer();
		}
	};

	public View.OnClickListener onBookmarkSaveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

            // The current item is encoded before the slot lookup, so the same value goes either
            // straight into preferences or into the dialog.
            String bookmark = formatStrid(navigator.getCurrentMishna());

            BookmarkSlot currentSlot = findBookmarkByIcon((ImageView)v);
            // An occupied slot asks through BookmarkDialog before overwriting, and
            // onAddDialogDismiss handles the outcome; an empty slot is written at once.
            if (hasBookmark(BookmarksDrawerFragment.this, currentSlot.key)) {
            	BookmarkDialog dialog = new BookmarkDialog(getActivity(), currentSlot.key, bookmark);

            	dialog.setOnDismissListener(onAddDialogDismiss);
                dialog.show();
            } else {
	            addBookmark(BookmarksDrawerFragment.this, currentSlot.key, bookmark);
            }

			// Closes in both branches; the dialog, if shown, stays up on its own.
			closeDrawer();
		}
	};

	public View.OnClickListener onBookmarkClearClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

            // final so the dialog listener below can capture it. Clicks on an empty slot do
            // nothing and, unlike the other two listeners, leave the drawer open.
            final BookmarkSlot currentSlot = findBookmarkByIcon((ImageView)v);
			if (hasBookmark(BookmarksDrawerFragment.this, currentSlot.key)) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        // Removing the key makes hasBookmark false for this slot, and the reload
				        // then shows the unassigned text for it.
				        case DialogInterface.BUTTON_POSITIVE:
				            //Yes button clicked

                            App app = (App)getActivity().getApplication();
                            SharedPreferences preferences = app.getPreferences();
                            if (preferences != null)
	                            preferences.edit().remove(currentSlot.key).apply();

						    reloadBookmarks(BookmarksDrawerFragment.this);
				            break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				// Both buttons share dialogClickListener, which branches on which.
				builder.setMessage(R.string.bookmarks_are_you_sure_dialog).
						setPositiveButton(R.string.yes, dialogClickListener).
						setNegativeButton(R.string.cancel, dialogClickListener).show();
			}
		}
	};

	public DialogInterface.OnDismissListener onAddDialogDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {

			// The dialog carries its own key and value along with the added flag, so this listener
			// needs no state from the click that opened it.
			BookmarkDialog bookmarkDialog = (BookmarkDialog)dialog;
			if (bookmarkDialog.added) {
				addBookmark(BookmarksDrawerFragment.this, bookmarkDialog.key, bookmarkDialog.value);
			} else {
				showInfoMessage(BookmarksDrawerFragment.this, getString(R.string.bookmark_was_not_added));
			}
		}
	};

	public static void showInfoMessage(BookmarksDrawerFragment self, String text) {

		self.showToast(text);
	}

	/**
	 * Returns false when the application has no preferences, so the save listener writes without
	 * asking and the clear listener does nothing.
	 */
	public static boolean hasBookmark(BookmarksDrawerFragment self, String bookmarkKey) {
		App app = (App)self.getActivity().getApplication();
		SharedPreferences preferences = app.getPreferences();
		if (preferences != null) return preferences.contains(bookmarkKey);

		return false;
	}

	public static void addBookmark(BookmarksDrawerFragment self, String bookmarkKey, String bookmarkValue) {

		// apply() updates the in-memory preferences at once, so updateBookmarkLabels below already
		// reads the new value.
		App app = (App)self.getActivity().getApplication();
		SharedPreferences preferences = app.getPreferences();

		if (preferences != null)
		    preferences.edit().putString(bookmarkKey, bookmarkValue).apply();

		self.showToast(self.getString(R.string.bookmark_added));

		self.updateBookmarkLabels();

        // record content selection
        Bundle bookmarkAddBundle = new Bundle();
        bookmarkAddBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Bookmark Added");
        // analytics is only set in onCreate(); until then the event is dropped.
        if (self.analytics != null) self.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bookmarkAddBundle);
	}

	public static void reloadBookmarks(BookmarksDrawerFragment self) {

		self.updateBookmarkLabels();
	}

    public void updateBookmarkLabels() {

        App app = (App)getActivity().getApplication();
        SharedPreferences preferences = app.getPreferences();
        // These keys must match the slot keys set in onCreateView(). The array holds four, so bookmarkSlots
        // must never grow past four entries.
        String bookmarks[] = {
                preferences != null ? preferences.getString("bookmark1", ""):"",
                preferences != null ? preferences.getString("bookmark2", ""):"",
                preferences != null ? preferences.getString("bookmark3", ""):"",
                preferences != null ? preferences.getString("bookmark4", ""):""
        };

        for (int i = 0; i < bookmarkSlots.size(); i++) {
            // Index i pairs slot i with bookmarks[i], so the slot stored under key bookmark1 sits
            // at map key 0.
            TextView bookmarkView = bookmarkSlots.get(i).textView;

            String bookmarkText;
            Location location = parseBookmark(bookmarks[i]);

            // A negative massechetId shows the unassigned text; otherwise the provider supplies
            // the title for the three ids.
            if (location.massechetId < 0) {
                bookmarkText = getResources().getString(R.string.bookmark_slot_is_not_assigned);
            } else {
                bookmarkText = ((MishnaDatabase) bookmarkProvider).getLocationTitle(location.massechetId, location.perekNum, location.mishnaNum);
            }

            bookmarkView.setText(bookmarkText);
        }
    }

    public void navigateToBookmark(String bookmark) {

        // A missing or empty value returns silently, without the unassigned toast below.
        if (bookmark == null || bookmark.equals("")) return;

        Location location = parseBookmark(bookmark);
        // parseBookmark sets this to -1 when it cannot read the value.
        if (location.mishnaNum == -1) { // not assigned
            showToast(getString(R.string.bookmark_slot_is_not_assigned));
        } else {
            // record content selection
            Bundle bookmarkBundle = AppUtil.bundleOf(FirebaseAnalytics.Param.CONTENT_TYPE, "Navigate to Bookmark");
            if (analytics != null) analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bookmarkBundle);

            navigator.openMishnaAt(location.massechetId, location.perekNum, location.mishnaNum);
        }
    }

	public Location parseBookmark(String bookmark) {

	    // For strid-05-0003-0012 the split gives four tokens and parseInt yields 5, 3 and 12;
	    // tokens past the fourth are ignored, and a non-numeric token throws
	    // NumberFormatException.
	    String[] tokens = bookmark.split("-");
	    Location location;

	    if (tokens.length >= 4 && tokens[0].equals("strid")) {
            location = new Location(-1, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
        } else {
            // Any other shape, including a string with no dash, falls back to -1 for every
            // argument.
            location = new Location(-1, -1, -1, -1);
        }

        return location;
	}

	public void showToast(String message) {
	    // Requires the fragment to be attached, since getActivity() is dereferenced.
	    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void closeDrawer() {
		// Null-checked so the click handlers can call it before setupDrawer has stored a layout.
		if (drawerLayout != null) drawerLayout.closeDrawers();
	}

	public boolean isDrawerOpen() {
		// False until setupDrawer stores a layout, which also keeps onCreateOptionsMenu from
		// touching the action bar.
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	public void openDrawer() {
		if (drawerLayout != null) drawerLayout.openDrawer(drawerView);
	}
}
