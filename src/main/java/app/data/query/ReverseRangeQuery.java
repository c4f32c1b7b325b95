/*
 * Despite its name, lists chapter numbers rather than mishna ids. It runs from the chapter of the
 * tractate's last mishna down to the chapter of its first, and unlike its parent adds no trailing
 * 0.
 */
package app.data.query;

import app.database.AppConstants;
import app.database.MishnaDatabase;

import java.util.ArrayList;

public class ReverseRangeQuery extends RangeQuery
{
    public ReverseRangeQuery(AppConstants constants, int massechetId) {
        super(constants, massechetId);
    }

    @Override
    public ArrayList<Integer> findIds() {
        if (massechetId < 1) return null;
        int firstMishnaId = ((MishnaDatabase)database).getFirstMishnaId(massechetId);
        // Chapter numbers come from the chapters that hold the first and last mishna, so the list
        // is bounded by those two chapters.
        int firstPerekId = ((MishnaDatabase)database).getPerekByMishna(firstMishnaId).getChapterNumber();
        int lastMishnaId = ((MishnaDatabase)database).getLastMishnaId(massechetId);
        int lastPerekId = ((MishnaDatabase)database).getPerekByMishna(lastMishnaId).getChapterNumber();
        // For example, a first chapter of 1 and a last chapter of 3 give [3, 2, 1].
        ArrayList<Integer> array = new ArrayList<Integer>(lastPerekId - firstPerekId + 1);
        for (; lastPerekId >= firstPerekId; lastPerekId--) {
            array.add(lastPerekId);
        }
        return array;
    }
}
