/*
 * One call that starts an update check from a given screen.
 */
package com.prisaza.bitpocket.xupdate;

import android.app.Activity;

public interface UpdateChecker {
    void checkForUpdates(Activity activity);
}
