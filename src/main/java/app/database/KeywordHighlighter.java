package app.database;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks the search words in a text, as HTML for Html.fromHtml.
 */
public class KeywordHighlighter
{
    public Pattern pattern;

    public KeywordHighlighter(String[] words) {
        StringBuilder alternatives = new StringBuilder();
        for (String word : words) {
            // empty pieces come from repeated spaces
            if (!word.isEmpty()) {
                alternatives.append(alternatives.length() > 0 ? "|" : "").append(Pattern.quote(word));
            }
        }
        pattern = alternatives.length() > 0 ? Pattern.compile(alternatives.toString()) : null;
    }

    public String highlight(String text) {
        if (pattern == null) {
            return text;
        }
        Matcher matcher = pattern.matcher(text);
        return matcher.replaceAll("<font color=\"#C00000\"><b>$0</b></font>");
    }
}
