package app.data.query;

import app.database.AppConstants;
import app.database.MishnaDatabase;

import java.util.ArrayList;

public class RangeQuery extends Query
{
    public int massechetId = 0;

    public RangeQuery(AppConstants constants, int massechetId) {
        super(constants);
        this.massechetId = massechetId;
    }

    /**
     * Lists ids from last down to first, then appends 0. For example, first 10 and last 12 give
     * [12, 11, 10, 0]. The capacity's +2 leaves room for that 0. Massechet ids below 1 return null.
     */
    public ArrayList<Integer> findIds() {
        if (massechetId < 1) return null;
        int firstMishnaId = ((MishnaDatabase)database).getFirstMishnaId(massechetId);
        int lastMishnaId = ((MishnaDatabase)database).getLastMishnaId(massechetId);
        ArrayList<Integer> array = new ArrayList<Integer>(lastMishnaId - firstMishnaId + 2);
        for (; lastMishnaId >= firstMishnaId; lastMishnaId--) {
            array.add(lastMishnaId);
        }
        array.add(0);
        return array;
    }
}
