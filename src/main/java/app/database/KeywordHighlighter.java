/*
 * Compiles the search words into one regex alternation of quoted literals, longest first, and
 * wraps every match in a red bold font tag.
 */
package app.database;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks the search words in a text, as HTML for Html.fromHtml.
 */
public class KeywordHighlighter
{
    /**
     * Null when no non-empty word was given; highlight then returns the text unchanged.
     */
    public Pattern pattern;

    public KeywordHighlighter(String[] words) {
        StringBuilder alternatives = new StringBuilder();
        // longer words first, so a word is marked whole and not only by a shorter word it starts with
        String[] sorted = words.clone();
        Arrays.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Sorts by length, longest first. Equal lengths keep their input order, because
                // sorting objects is stable.
                return b.length() - a.length();
            }
        });
        for (String word : sorted) {
            // empty pieces come from repeated spaces
            if (!word.isEmpty()) {
                // Pattern.quote makes regex characters inside a word match literally. With words
                // "אב" and "אבות", the pattern lists "אבות" first.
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
        // $0 puts the whole matched text back inside the tags.
        return matcher.replaceAll("<font color=\"#C00000\"><b>$0</b></font>");
    }
}
