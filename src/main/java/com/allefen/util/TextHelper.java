package com.allefen.util;

/**
 * Text helpers.
 */
public final class TextHelper {

    private TextHelper() {
    }

    /** The text without the given character at either end ("|a|b|" and '|' give "a|b"). */
    public static String trim(String text, char c) {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == c) start++;
        while (end > start && text.charAt(end - 1) == c) end--;
        return text.substring(start, end);
    }
}
