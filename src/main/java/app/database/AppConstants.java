package app.database;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the screens know of the text store, and the labels shared by the page builders.
 */
public interface AppConstants
{
    /** closing labels keyed by mishna id, filled by MishnaDatabase */
    Map<Integer, String> perekLabelsByMishna = new HashMap<Integer, String>();
    /** closing labels keyed by perek id, filled by MishnaDatabase */
    Map<Integer, String> perekLabelsByPerek = new HashMap<Integer, String>();
    /** the last mishna of each seder, where the page ends with a hadran */
    List<Integer> sederEndMishnaIds = Arrays.asList(655, 1336, 1914, 2599, 3189, 4192);
}
