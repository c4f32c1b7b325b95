package com.callavik.kehati.fragments;

import androidx.appcompat.app.ActionBarDrawerToggle;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.data.listener.TextListener;
import app.database.MishnaDatabase;
import app.dialogs.NavigationChildClickListener;
import app.dialogs.NavigationGroupClickListener;

import com.callavik.kehati.MainActivity;
import com.callavik.kehati.R;
import com.callavik.kehati.model.Item;
import com.callavik.kehati.model.ItemCollection;
import com.callavik.kehati.model.Seder;
import com.callavik.kehati.model.ShasStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    public ShasStructure shasStructure;
    public int selectedPosition = 0;
    /**
     * Persisted as "navigation_drawer_learned". While it is false, setUp opens the drawer by
     * itself.
     */
    public boolean drawerLearned;
    /**
     * True only when onCreate() received saved state. It suppresses the automatic first-run open.
     */
    public boolean restoredState;

    public DrawerLayout drawerLayout;
    public View drawerView;
    public ExpandableListView booksList;
    public ActionBarDrawerToggle drawerToggle;

    public TextListener navigationCallbacks;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // drawerToggle is created only by setUp with a non-null DrawerLayout, and stays null
        // without one.
        super.onConfigurationChanged(newConfig);
        // Update the drawer toggle.
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent, which matches the field default.
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            restoredState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the global menu on top of the existing items without clearing them, and only while
        // the drawer is open.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be MainActivity, and its getDatabase() must return a MishnaDatabase, or
        // the cast throws.
        shasStructure = ((MishnaDatabase)((MainActivity)getActivity()).getDatabase()).getShasStructure();

        final View view = inflater.inflate(R.layout.side_panel, container, false);
        booksList = view.findViewById(R.id.books_list);

        final Activity activity = getActivity();

        // Set up the data source
        // create a data source for the group view
        final List<Map<String, String>> groupInfo = new ArrayList<>();
        // Group i here and child list i below come from the same getItems() order. The adapter
        // pairs them by index, so both loops must iterate alike.
        for (Seder seder : shasStructure.getItems()) {

            Map<String, String> seders = new HashMap<String, String>();
            // "Group Item" and "Sub Item" must match groupItemFrom and childItemFrom, or the rows
            // bind empty.
            seders.put("Group Item", seder.toString());
            groupInfo.add(seders);
        }

        String[] groupItemFrom = new String[] { "Group Item" };
        int[] groupItemTo = new int[] { android.R.id.text1 };

        // create a data source for the child view
        List<List<Map<String, String>>> massechets = new ArrayList<>();
        for (Seder seder: shasStructure.getItems()) {
            // create massechets of the current seder
            List<Map<String, String>> singleSederMassechets = new ArrayList<>();
            for (Item massechetItem : seder.getItems()) {
                Map<String, String> massechetMap = new HashMap<String, String>();
                massechetMap.put( "Sub Item", massechetItem.toString());

                singleSederMassechets.add(massechetMap);
            }

            massechets.add(singleSederMassechets);
        }

        String[] childItemFrom = new String[] { "Sub Item"};
        int[] childItemTo = new int[] { android.R.id.text1 };

        // Set up the adapter
        SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
                activity,
                groupInfo,
                R.layout.expandable_list_item,
                R.layout.expandable_list_item,
                groupItemFrom,
                groupItemTo,
                massechets,
                android.R.layout.simple_list_item_1,
                android.R.layout.simple_list_item_1,
                childItemFrom,
                childItemTo);

        // Attach the adapter to the list, and get notified of user actions
        booksList.setAdapter(mAdapter);

        booksList.setOnGroupClickListener(new NavigationGroupClickListener(this));
        booksList.setOnChildClickListener(new NavigationChildClickListener(this));

        //setting listview height according to its content
        final int toggledGroup = 1;
        fitListViewHeight(booksList, toggledGroup);

        return view;
    }

    /**
     * Sets the list's layout height to the summed measured height of its rows. An adapter must
     * already be set.
     */
    public static void fitListViewHeight(final ExpandableListView listView, int toggledGroup) {
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();

        int totalHeight = 0;
        // Before layout getWidth() is 0, so the rows are measured against an AT_MOST 0 width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.AT_MOST);
        int listExpandableHeight = 5; // extra height added per group

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View groupItem = adapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight() + listExpandableHeight;

            // Children count only for expanded groups. The exception is group toggledGroup,
            // which counts them when collapsed and not when expanded.
            if (((listView.isGroupExpanded(i)) && (i != toggledGroup))
                    || ((!listView.isGroupExpanded(i)) && (i == toggledGroup))) {
                for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                    View listItem = adapter.getChildView(i, j, false, null, listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += listItem.getMeasuredHeight();

                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: 6 collapsed groups of 48 px with 2 px dividers give 6 × (48 + 5) + 6 × 2 = 330.
        // A height below 10, as with no groups, falls back to 200.
        int height = totalHeight + (listView.getDividerHeight() * adapter.getGroupCount());
        if(height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param toolbar      The Toolbar of the activity.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {

        // drawerView is stored before the null check. With no DrawerLayout nothing else is set,
        // including drawerToggle.
        drawerView = getActivity().findViewById(fragmentId);
        if (drawerLayout == null) return;

        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,         /* DrawerLayout object */
                toolbar,                  /* Toolbar */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // Set once, in memory and in preferences, on the first open; later opens skip the
                // write.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Open the drawer on first run unless the state was restored.
        if (!drawerLearned && !restoredState) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // Sync the toggle once the layout is ready.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // setDrawerListener keeps a single listener, replacing any set before.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    public void closeDrawer() {
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }

    public ActionBar getActionBar() {
	    return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            navigationCallbacks = (TextListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // drawerToggle is null until setUp, and until then items fall through to super.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
