package app.data.query;

import app.database.AppConstants;
import app.database.MishnaDatabase;

import java.util.ArrayList;

public class RangeQuery extends Query
{
    public int chapter = 0;

    public RangeQuery(AppConstants constants, int per) {
        super(constants);
        chapter = per;
    }

    /**
     * Lists ids from last down to first, then appends 0. For example, first 10 and last 12 give
     * [12, 11, 10, 0]. The capacity's +2 leaves room for that 0. Chapters below 1 return null.
     */
    public ArrayList<Integer> findIds() {
        if (chapter < 1) return null;
        int currentChapter = ((MishnaDatabase)context).getFirstMishnaId(chapter);
        int lastChapter = ((MishnaDatabase)context).getLastMishnaId(chapter);
        ArrayList<Integer> array = new ArrayList<Integer>(lastChapter - currentChapter + 2);
        for (; lastChapter >= currentChapter; lastChapter--) {
            array.add(lastChapter);
        }
        array.add(0);
        return array;
    }
}
