/*
 * Reads and writes a few persistent values: the first-run flag, a URL, the signed-in user as JSON,
 * a login flag and the account phone. Every method goes through the same private preferences file
 * named app, so all keys share one store. Each getter supplies its own default when a key was
 * never written. Each setter writes with apply, which updates the in-memory copy at once and saves
 * to disk later, so a read straight after a save already sees the new value.
 */
package com.scrb.baselib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.scrb.baselib.entity.User;

/** What the app remembers between launches. */
public final class SpUtils {
    private SpUtils() {
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /** True until the user has agreed on the first run. */
    public static boolean getFirst(Context context) {
        return sp(context).getBoolean("first", true);
    }

    public static void saveIsFirst(boolean first, Context context) {
        sp(context).edit().putBoolean("first", first).apply();
    }

    public static String getURL(Context context) {
        return sp(context).getString("url", "");
    }

    public static void saveURL(Context context, String url) {
        sp(context).edit().putString("url", url).apply();
    }

    public static User getUserInfo(Context context) {
        // When no user was saved, the default is the empty object {}, so Gson returns a User with
        // default field values rather than null.
        return JsonUtils.getJson(sp(context).getString("user", "{}"), User.class);
    }

    public static void saveUserInfo(Context context, User user) {
        sp(context).edit().putString("user", JsonUtils.GSON.toJson(user)).apply();
    }

    public static boolean getLoginState(Context context) {
        return sp(context).getBoolean("login", false);
    }

    public static void saveLoginState(boolean login, Context context) {
        sp(context).edit().putBoolean("login", login).apply();
    }

    /** The account is the phone the user signed in with. */
    public static void saveAccount(Context context, User user) {
        sp(context).edit().putString("account", user.phone).apply();
    }
}
