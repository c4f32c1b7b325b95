/*
 * Turns a typed string into a list of Hebrew letters and, for each letter, picks one random
 * matching id. The constructor cleans and normalizes the input once. findIds then runs either a
 * NeshamaQuery (with the neshama flag off) or a LetterQuery for every letter, so a word such as a
 * name becomes a sequence of mishna ids.
 */
package app.data.query;

import app.database.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HebrewLetterQuery extends Query
{
    /**
     * Holds only letters in the range U+05D0 to U+05EA, in typed order, with final forms swapped
     * for their regular forms; duplicates stay, one entry per occurrence.
     */
    public List<String> letters;
    public Map<String, String> replacements;
    public boolean useNeshama;
    public Random random;

    public HebrewLetterQuery(AppConstants constants, String letterString, boolean neshama) {
        super(constants);
        useNeshama = neshama;
        random = new Random();
        // Final forms of Hebrew letters need to be replaced with normal forms
        replacements = new HashMap<String, String>(5);
        replacements.put("\\u05DA", "\\u05DB");
        replacements.put("\\u05DD", "\\u05DE");
        replacements.put("\\u05DF", "\\u05E0");
        replacements.put("\\u05E3", "\\u05E4");
        replacements.put("\\u05E5", "\\u05E6");
        replacements.put("ך", "כ");
        replacements.put("ם", "מ");
        replacements.put("ן", "נ");
        replacements.put("ף", "פ");
        replacements.put("ץ", "צ");
        // Spaces, digits and Latin text are all dropped by the next step, so an input with no
        // Hebrew letters yields an empty letters list, and findIds then returns an empty list.
        String stripped = letterString.trim();
        // Remove all characters outside the Hebrew alphabet
        stripped = Pattern.compile("[^\\u05D0-\\u05EA]").matcher(stripped).replaceAll("");
        List<String> result = new ArrayList<String>();
        Pattern pattern = Pattern.compile("[\\u05D0-\\u05EA]");
        Matcher matcher = pattern.matcher(stripped);
        while (matcher.find()) {
            result.add(matcher.group());
        }
        letters = result;
        // Final forms fall inside the matched range, so they must be mapped here. For example, a
        // trailing final mem becomes a regular mem before any lookup.
        for (int i = 0; i < letters.size(); i++) {
            String l = letters.get(i);
            if (replacements.containsKey(l)) {
                letters.set(i, replacements.get(l));
            }
        }
    }

    /**
     * Picks one random id per letter. A letter with no matches adds nothing, so the result can be
     * shorter than letters. A repeated letter draws again and may repeat an id.
     */
    public ArrayList<Integer> findIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>(letters.size());
        ArrayList<Integer> matches;
        for (String letter : letters) {
            if (useNeshama) {
                matches = new NeshamaQuery(database, letter, false).findIds();
            } else {
                matches = new LetterQuery(database, letter).findIds();
            }
            if (matches.size() > 0) {
                ids.add(matches.get(random.nextInt(matches.size())));
            }
        }
        return ids;
    }
}
