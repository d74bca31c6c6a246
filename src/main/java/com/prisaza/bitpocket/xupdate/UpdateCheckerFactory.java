package com.prisaza.bitpocket.xupdate;

import android.util.Log;

public class UpdateCheckerFactory {
    public static UpdateChecker create() {
        // Load the XUpdate checker by reflection; fall back to a no-op checker when it is unavailable
        try {
            Class<?> clazz = Class.forName("com.prisaza.bitpocket.xupdate.XUpdateChecker");
            return (UpdateChecker) clazz.newInstance();
        } catch (Exception e) {
            // Any failure is only logged, so callers always get a non-null checker.
            Log.i("[XUpdate]", e.toString());
            return new NoOpUpdateChecker();
        }
    }
}
