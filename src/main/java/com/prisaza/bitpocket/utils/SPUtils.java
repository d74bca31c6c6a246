/*
 * Wraps one private preferences file named "bitpocket" with typed getters and setters. Every write
 * goes through apply, so the new value can be read at once while the file is saved in the
 * background. getInstance builds a new wrapper on each call, but every wrapper reads the same
 * file.
 */
package com.prisaza.bitpocket.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class SPUtils {
    private static final String KEY_UNLOCK_PASSWORD = "unlock_password";
    private static final String KEY_UNLOCK_PASSWORD_ENABLED = "unlock_password_enabled";
    private static final String KEY_WALLET_COUNT = "wallet_count";

    private final SharedPreferences sp;

    private SPUtils(Context context) {
        sp = context.getSharedPreferences("bitpocket", Context.MODE_PRIVATE);
    }

    /**
     * No instance is cached; each call asks the context for the preferences again.
     */
    public static SPUtils getInstance(Context context) {
        return new SPUtils(context);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String getUnlockPassword() {
        // An empty string means no unlock password has been saved.
        return getString(KEY_UNLOCK_PASSWORD, "");
    }

    public void setUnlockPassword(String password) {
        putString(KEY_UNLOCK_PASSWORD, password);
    }

    public boolean getUnlockPasswordEnabled() {
        // Reads false until a value has been set.
        return sp.getBoolean(KEY_UNLOCK_PASSWORD_ENABLED, false);
    }

    public void setUnlockPasswordEnabled(boolean enabled) {
        sp.edit().putBoolean(KEY_UNLOCK_PASSWORD_ENABLED, enabled).apply();
    }

    public void updateWalletCount(int count) {
        sp.edit().putInt(KEY_WALLET_COUNT, count).apply();
    }
}
