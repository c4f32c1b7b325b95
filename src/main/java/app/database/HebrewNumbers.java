package app.database;

/**
 * Hebrew numerals, such as א for 1 and קכג for 123.
 */
public class HebrewNumbers
{
    public static final String[] HUNDREDS = {"", "ק", "ר", "ש", "ת"};
    public static final String[] TENS = {"", "י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ"};
    public static final String[] ONES = {"", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט"};

    public static String toHebrewNumeral(int number) {
        StringBuilder numeral = new StringBuilder();
        // hundreds past 400 are written with repeated ת
        int hundreds = number / 100;
        while (hundreds > 4) {
            numeral.append("ת");
            hundreds -= 4;
        }
        numeral.append(HUNDREDS[hundreds]);
        int rest = number % 100;
        // 15 and 16 are written טו and טז, not as parts of the divine name
        if (rest == 15 || rest == 16) {
            return numeral.append("ט").append(ONES[rest - 9]).toString();
        }
        return numeral.append(TENS[rest / 10]).append(ONES[rest % 10]).toString();
    }
}
