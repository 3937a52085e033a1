/*
 * Parses JSON into a requested class through one shared Gson instance, which SpUtils also uses to
 * write JSON.
 */
package com.scrb.baselib.util;

import com.google.gson.Gson;

public final class JsonUtils {
    static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static <T> T getJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
