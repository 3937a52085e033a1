/*
 * Converts between string lists and the JSON array text stored in House and Contract fields.
 */
package com.lorvivan.com.base;

import com.google.gson.Gson;

import java.util.List;

/** Lists of strings (picture paths, fitting flags) as one stored string: a JSON array. */
public final class ArrayUtil {
    private static final Gson GSON = new Gson();

    private ArrayUtil() {
    }

    public static String[] stringToArray(String text) {
        return GSON.fromJson(text, String[].class);
    }

    public static String arrayToString(String[] array) {
        return GSON.toJson(array);
    }

    /**
     * Writes the same JSON as arrayToString, so stringToArray reads either back: the list a, b
     * becomes ["a","b"].
     */
    public static String arrayListToString(List<String> list) {
        return GSON.toJson(list);
    }
}
