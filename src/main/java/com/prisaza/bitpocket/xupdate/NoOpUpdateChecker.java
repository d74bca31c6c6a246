package com.prisaza.bitpocket.xupdate;

import android.app.Activity;

/**
 * The factory's fallback when XUpdateChecker can't be loaded: it checks nothing.
 */
public class NoOpUpdateChecker implements UpdateChecker {
    @Override
    public void checkForUpdates(Activity activity) {
    }
}
