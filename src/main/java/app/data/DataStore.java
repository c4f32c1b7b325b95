/*
 * Declares what a screen host must offer: opening text assets, the current id list and mishna
 * container, scroll and range state, showing, hiding and updating the player, reloading the pager,
 * and a callback when the playing media changes. Callers rely only on this contract, so any host
 * that implements it can back the screens.
 */
package app.data;

import com.callavik.kehati.model.MishnaContainer;

import app.database.AppConstants;

import java.io.BufferedReader;
import java.util.ArrayList;

/*
 Defines functionality expected from a DataStore
*/
public interface DataStore
{
    public BufferedReader openAsset(String filename);
    public ArrayList<Integer> getIndexes();
    public AppConstants getDatabase();
    public MishnaContainer getMishna();
    public boolean skipToNext();
    public boolean isRepeating();

    /**
     * Only getScrollPosition takes an id; setScrollPosition takes none.
     */
    public long getScrollPosition(int id);

    public void setPosition(int id);
    public void setScrollPosition(long position);
    public void setRange(Reference range);
    public void setContainer(MishnaContainer mishna);
    public void updatePlayer();
    public void showPlayer();
    public void hidePlayer();
    public void reloadPager(boolean toEnd);

    public Reference getCurrentRange();

    public void onMediaChanged(String mediaId);
    public void setPerek(int perek);
}
