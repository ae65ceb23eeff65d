package com.velteno.libterms.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, empty or white space only.
     */
    public static boolean isBlank(String text) {
        // trim() drops every char up to U+0020, so control characters also count as blank.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
