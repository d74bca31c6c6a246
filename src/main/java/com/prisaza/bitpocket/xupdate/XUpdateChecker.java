/*
 * Fetches the update file through NetworkTools as a generic map, so missing or extra fields cause
 * no parse failure, then compares its VersionCode with the running build on the main thread. A
 * failure is only logged. A newer version shows a dialog whose positive button hands DownloadUrl
 * to whichever app opens it.
 */
package com.prisaza.bitpocket.xupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prisaza.bitpocket.BuildConfig;
import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.utils.NetworkTools;

import java.util.Map;

/**
 * Reads the update file (XUpdate's default JSON: VersionCode, VersionName, ModifyContent,
 * DownloadUrl) and offers a newer version; its update button opens DownloadUrl in the browser.
 */
public class XUpdateChecker implements UpdateChecker {

    @Override
    public void checkForUpdates(Activity activity) {
        NetworkTools.get(Constants.CHECK_UPDATE_URL,
                msg -> Log.w("[XUpdate]", "update check failed: " + msg),
                update -> showUpdate(activity, update),
                new TypeReference<Map<String, Object>>() {
                });
    }

    private void showUpdate(Activity activity, Map<String, Object> update) {
        // A missing or non-numeric VersionCode shows nothing. With a running build of 12, a file
        // that says 12 does nothing and one that says 13 offers the update.
        Object versionCode = update.get("VersionCode");
        // The finishing check is needed because the answer arrives later, when the screen may
        // already be closing and can no longer show a dialog.
        if (!(versionCode instanceof Number) || ((Number) versionCode).intValue() <= BuildConfig.VERSION_CODE
                || activity.isFinishing()) {
            return;
        }
        // A missing DownloadUrl becomes the text "null", since String.valueOf turns null into
        // that.
        Uri downloadUri = Uri.parse(String.valueOf(update.get("DownloadUrl")));
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.xupdate_lab_ready_update, update.get("VersionName")))
                .setMessage(String.valueOf(update.get("ModifyContent")))
                .setPositiveButton(R.string.xupdate_lab_update,
                        (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, downloadUri)))
                .setNegativeButton(R.string.xupdate_lab_ignore, null)
                .show();
    }
}
