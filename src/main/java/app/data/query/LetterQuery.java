/*
 * Looks up chapter ids by letter, with the letter given directly or read from a mishna id.
 */
package app.data.query;

import app.database.AppConstants;
import app.database.MishnaDatabase;

import java.util.ArrayList;

public class LetterQuery extends Query
{
    public String letter = null;

    public LetterQuery(AppConstants constants, int mishnaId) {
        super(constants);
        // An id of zero or less leaves letter null, so findIds returns null instead of a list.
        if (mishnaId > 0) {
            letter = ((MishnaDatabase)database).getLetter(mishnaId);
        }
    }

    public LetterQuery(AppConstants constants, String letterString) {
        super(constants);
        letter = letterString;
    }

    public ArrayList<Integer> findIds() {
        // The database result is copied into a new ArrayList, so callers may change it freely.
        if (letter == null) return null;
        return new ArrayList<Integer>(
                ((MishnaDatabase)database).getPerekIdsByLetter(letter));
    }
}
