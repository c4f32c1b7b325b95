/*
 * Pages through the DataStore's index list. For each position it builds a MishnaContainer and
 * hands it to a new MishnaWebViewFragment as a parcelable argument. When the pager selects a page,
 * the same container is built again and pushed into the store with its id, so the host's range and
 * position follow the swipe. The index list is read fresh on every call, so its size and order
 * must stay in step with what the pager last counted.
 */
package app.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.callavik.kehati.model.MishnaContainer;

import app.data.DataStore;
import app.database.MishnaDatabase;
import app.dialogs.MishnaWebViewFragment;

/**
 * One MishnaWebViewFragment page for each id of the host's index list.
 */
public class MishnaPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
{
    public DataStore store;

    public MishnaPagerAdapter(FragmentManager manager, DataStore store) {
        super(manager);
        this.store = store;
    }

    /**
     * Id 0 is the current massechet's hakdama, a negative id is a page of that id and any other id
     * is that mishna.
     */
    public MishnaContainer loadContainer(int position) {
        // A position is an index into store.getIndexes(), and the id found there picks which kind
        // of page is built below.
        int id = store.getIndexes().get(position);
        MishnaDatabase database = (MishnaDatabase) store.getDatabase();
        if (id == 0) {
            return database.loadHakdama(store.getMishna().getMassechet());
        }
        if (id < 0) {
            // Only the id and the reference title are filled in. There are no massechet, perek or
            // mishna numbers, and the texts are empty.
            return new MishnaContainer(id, null, 0, 0, database.getReferenceTitle(id), "", "");
        }
        return database.loadMishnaById(id);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new MishnaWebViewFragment();
        Bundle args = new Bundle();
        // The container is built when the pager asks for the page, not when the page is shown.
        args.putParcelable("MISHNA_CONTAINER", loadContainer(position));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // A null index list counts as no pages.
        return store.getIndexes() == null ? 0 : store.getIndexes().size();
    }

    @Override
    public void onPageSelected(int position) {
        // the host follows the page: its mishna, title and player
        store.setRange(loadContainer(position));
        // The stored position is the page's id, not its pager index; for example, selecting page 3
        // of [0, 12, 13, 14] stores 14.
        store.setPosition(store.getIndexes().get(position));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
