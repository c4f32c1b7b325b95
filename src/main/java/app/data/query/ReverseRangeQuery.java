package app.data.query;

import app.database.AppConstants;
import app.database.MishnaDatabase;

import java.util.ArrayList;

public class ReverseRangeQuery extends RangeQuery
{
    public ReverseRangeQuery(AppConstants constants, int per) {
        super(constants, per);
    }

    @Override
    public ArrayList<Integer> findIds() {
        if (chapter < 1) return null;
        int currentChapter = ((MishnaDatabase)context).getFirstMishnaId(chapter);
        int first = ((MishnaDatabase)context).getPerekByMishna(currentChapter).getChapterNumber();
        int lastChapter = ((MishnaDatabase)context).getLastMishnaId(chapter);
        int start = ((MishnaDatabase)context).getPerekByMishna(lastChapter).getChapterNumber();
        ArrayList<Integer> array = new ArrayList<Integer>(start - first + 1);
        for (; start >= first; start--) {
            array.add(start);
        }
        return array;
    }
}
