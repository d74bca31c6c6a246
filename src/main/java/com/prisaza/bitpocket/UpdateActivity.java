/*
 * Runs the update check as soon as the activity is created, using the checker from
 * UpdateCheckerFactory with this activity as context.
 */
package com.prisaza.bitpocket;

import android.os.Bundle;

import com.prisaza.bitpocket.xupdate.UpdateChecker;
import com.prisaza.bitpocket.xupdate.UpdateCheckerFactory;

public class UpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UpdateChecker updateChecker = UpdateCheckerFactory.create();
        updateChecker.checkForUpdates(this);
    }
}
