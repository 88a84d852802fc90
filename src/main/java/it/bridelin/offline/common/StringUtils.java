/*
 * Static string helpers for page text, URLs and SQL. A null input gives null, or true for the
 * tests, rather than an exception, except in normalize, which needs a non-null value.
 */
package it.bridelin.offline.common;

import text.html.entity.decode.TitleDecoder;

public final class StringUtils {
    public static String substringBeforeLast(String text, String separator) {
        if (text == null) {
            return null;
        }
        // Cuts at the last occurrence, so ("a#b#c", "#") gives "a#b". With no separator the whole
        // text is returned.
        int i = text.lastIndexOf(separator);
        return i >= 0 ? text.substring(0, i) : text;

    }

    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        // Whitespace-only text counts as blank, so "  " is blank but not empty.
        return s.trim().length() == 0;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * An attribute value as written in the page, trimmed and with its "&amp;" turned back into '&'.
     */
    public static String normalize(String s) {
        return s.trim().replace("&amp;", "&");
    }

    /**
     * Doubles each quote, so the value can stand inside a quoted SQL literal.
     */
    public static String escapeSql(String s) {
        // For example, O'Brien becomes O''Brien.
        return s == null ? null : s.replace("'", "''");
    }

    public static boolean isWhitespace(char c) {
        // Only space, tab, CR and LF count; other Unicode spaces don't.
        return c == 0x20 || c == 0x9 || c == 0xD || c == 0xA;
    }

    public static boolean isNullOrZero(Long l) {
        if (l == null) {
            return true;
        }
        return l == 0;
    }

    public static String removeQuotes(String s) {
        if (s == null) {
            return null;
        }

        return s.replace("'", "");
    }

    public static String decodeTitle(String title) {
        if (title == null) {
            return null;
        }
        return TitleDecoder.decode(title);
    }

}
