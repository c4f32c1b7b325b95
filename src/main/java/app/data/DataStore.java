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
    public AppConstants getSettings();
    public MishnaContainer getMishna();
    public boolean isPlaying();
    public boolean isRepeating();

    /**
     * Only getTimestamp takes an id; setTimestamp takes none.
     */
    public long getTimestamp(int id);

    /**
     * Mutators return nothing, so callers get no success or failure result from them.
     */
    public void setPosition(int id);
    public void setTimestamp(long millis);
    public void setRange(Reference range);
    public void setContainer(MishnaContainer mishna);
    public void play();
    public void pause();
    public void reset();
    public void setRepeat(boolean repeat);

    public Reference getCurrentRange();

    public void setLanguage(String language);
    public void setLetter(int perek);
}
