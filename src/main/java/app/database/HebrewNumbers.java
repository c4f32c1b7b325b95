/*
 * Builds a Hebrew numeral from one tens letter and one ones letter, covering 1 to 99.
 */
package app.database;

/**
 * Hebrew numerals of perek and mishna numbers, such as א for 1 and כג for 23.
 */
public class HebrewNumbers
{
    public static final String[] TENS = {"", "י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ"};
    public static final String[] ONES = {"", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט"};

    public static String toHebrewNumeral(int number) {
        // 15 and 16 are written טו and טז, not as parts of the divine name
        if (number == 15 || number == 16) {
            // ONES[number - 9] picks ONES[6] for 15 and ONES[7] for 16.
            return "ט" + ONES[number - 9];
        }
        // For example, 23 gives TENS[2] כ followed by ONES[3] ג, which is כג.
        return TENS[number / 10] + ONES[number % 10];
    }
}
