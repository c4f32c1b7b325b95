/*
 * Pages through the DataStore's list of perek ids, giving each page a new PerekWebViewFragment
 * whose only argument is the id under "PEREK_ID". When a page is selected, the store takes the
 * database's perek record as its range, then the perek id, then refreshes the player.
 */
package app.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.data.DataStore;
import app.database.MishnaDatabase;
import app.dialogs.PerekWebViewFragment;

/**
 * One PerekWebViewFragment page for each perek id of the host's index list.
 */
public class PerekPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
{
    public DataStore store;

    public PerekPagerAdapter(FragmentManager manager, DataStore store) {
        super(manager);
        this.store = store;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new PerekWebViewFragment();
        Bundle args = new Bundle();
        args.putInt("PEREK_ID", store.getIndexes().get(position));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // A null index list shows no pages.
        return store.getIndexes() == null ? 0 : store.getIndexes().size();
    }

    @Override
    public void onPageSelected(int position) {
        // the selected perek becomes current, with its title and the player's queue
        int perekId = store.getIndexes().get(position);
        // The database must be a MishnaDatabase. The range is set before the perek, so
        // updatePlayer runs after both have changed.
        store.setRange(((MishnaDatabase) store.getDatabase()).getPerekById(perekId));
        store.setPerek(perekId);
        store.updatePlayer();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
