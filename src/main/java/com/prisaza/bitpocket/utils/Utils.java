/*
 * Small stateless helpers that take a Context: reading the installed version name, opening the
 * terms page in H5Activity, telling whether the installer was Google Play, and putting plain text
 * on the clipboard.
 */
package com.prisaza.bitpocket.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.prisaza.bitpocket.H5Activity;
import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.config.Constants;

public class Utils {

    /**
     * The installed versionName, or "" when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // Looking up the app's own package normally succeeds; the catch exists because the
            // exception is checked.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void openTermsOfService(Context context) {
        H5Activity.start(context, Constants.TERMS_OF_SERVICE_URL, context.getString(R.string.terms_of_use));
    }

    /**
     * True when the app was installed from Google Play.
     */
    public static boolean isGoogleFlavor(Context context) {
        // Putting the constant first means a null installer, as for sideloaded installs, gives
        // false instead of throwing.
        return "com.android.vending".equals(
                context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever the clipboard held. The label only describes the clip; it is not the
        // text that gets pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
