/*
 * Gives every screen two shared behaviours. attachBaseContext runs before onCreate, so the locale
 * it swaps in is the one every layout and string inflated later uses. showLoading and hideLoading
 * manage one loading dialog per screen, created lazily.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.prisaza.bitpocket.components.LoadingDialog;
import com.prisaza.bitpocket.utils.SPUtils;

import java.util.Locale;

/**
 * Base of every screen: applies the language saved under "app_language" (set by the wallet page
 * through setAppLocale) and shows or hides the loading dialog.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Stays null until the first showLoading and is reused after that; hideLoading copes with the
     * null.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // An empty or missing tag leaves the system locale in place.
        String lang = SPUtils.getInstance(newBase).getString("app_language", "");
        if (!TextUtils.isEmpty(lang)) {
            // The configuration is copied so the base context's own configuration stays unchanged;
            // a newly saved language reaches only screens attached after it is saved.
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            config.setLocale(Locale.forLanguageTag(lang));
            newBase = newBase.createConfigurationContext(config);
        }
        super.attachBaseContext(newBase);
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
