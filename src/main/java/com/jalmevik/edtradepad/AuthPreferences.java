/*
 * Stores and reads a user name, a token and an ads-purchase flag in a private preferences file
 * named "auth".
 */
package com.jalmevik.edtradepad;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthPreferences
{
    private static final String KEY_USER = "user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REMOVEADS = "removeadspurchased";

    private final SharedPreferences preferences;

    AuthPreferences(Context context)
    {
        // Every instance opens the same file, so values written by one are visible to all.
        preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    public void setUser(String user)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER, user);
        editor.apply();
    }

    public void setToken(String token)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    public String getUser()
    {
        // Returns null until a user has been stored; the token getter behaves the same way.
        return preferences.getString(KEY_USER, null);
    }

    public String getToken()

    {
        return preferences.getString(KEY_TOKEN, null);
    }

    void setRemoveAdsToken(boolean isPurchased)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_REMOVEADS, isPurchased);
        editor.apply();
    }

    boolean getRemoveAdsToken()
    {
        // Reads false until a purchase has been recorded.
        return preferences.getBoolean(KEY_REMOVEADS, false);
    }
}
