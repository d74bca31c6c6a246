/*
 * Calls MainActivity's web page interface directly and checks what each call leaves behind: stored
 * settings, script sent back to the WebView, values reported to the page, and screens started or
 * finished. The screens these calls open are reached through AppTest's follow helper.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prisaza.bitpocket.discover.DiscoverActivity;
import com.prisaza.bitpocket.utils.SPUtils;

import org.junit.Test;

/**
 * The wallet page's settings and navigation calls on AndroidInterface.
 */
public class WalletPageTest extends AppTest {

    /**
     * The toolbar's navigation icon is an ImageButton child without a view id, so this clicks
     * every ImageButton child in order to press it.
     */
    static void clickNavigation(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void settingsCalls() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        BaseWebViewActivity.WebAppInterface page = page(main);
        SPUtils settings = SPUtils.getInstance(main);

        // The "enabled" flag is stored through SPUtils; switching it off must also send
        // clearH5Password() to the page, which lastJs reads as the last script evaluated.
        page.setUnlockPasswordEnabledToApp("{\"enabled\":true}");
        assertTrue(settings.getUnlockPasswordEnabled());
        page.setUnlockPasswordEnabledToApp("{\"enabled\":false}");
        assertFalse(settings.getUnlockPasswordEnabled());
        assertEquals("clearH5Password()", lastJs(main.findViewById(R.id.webView)));
        // The count lands in the "bitpocket" preferences under "wallet_count"; the default 0 makes
        // a missing write fail the assertion against 3.
        page.updateWalletCount("{\"count\":3}");
        assertEquals(3, main.getSharedPreferences("bitpocket", 0).getInt("wallet_count", 0));

        assertEquals("1.3.20-debug", page.getAppVersion());
        assertEquals(1, page.getNetWorkType());
        assertEquals("http://app-regtest.example", page.getNetWorkUrl());
        assertEquals("Android", page.getAppChannel());
        // The channel follows the installer: "Android" when none is recorded, and "Android-google"
        // once the installer is set to com.android.vending.
        main.getPackageManager().setInstallerPackageName(main.getPackageName(), "com.android.vending");
        assertEquals("Android-google", page.getAppChannel());
    }

    @Test
    public void setAppLocaleRestartsAppInThatLanguage() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // Choosing "zh" finishes the current screen, and the restarted WelcomeActivity must show
        // its terms line in Chinese, which shows the language took effect.
        page(main).setAppLocale("{\"lang\":\"zh\"}");
        assertTrue(main.isFinishing());

        WelcomeActivity welcome = follow(main, WelcomeActivity.class);
        assertEquals("进入 BitPocket 即表示您同意使用条款",
                ((TextView) welcome.findViewById(R.id.terms_container)).getText().toString());
    }

    @Test
    public void navigationCalls() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        BaseWebViewActivity.WebAppInterface page = page(main);

        // Without open_in_sys_browser, the call opens H5Activity with the given title and URL, and
        // the toolbar's navigation button closes it again.
        page.openWebView("{\"url\":\"https://docs.example/help\",\"title\":\"Help\"}");
        H5Activity h5 = follow(main, H5Activity.class);
        assertEquals("Help", ((TextView) h5.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("https://docs.example/help", shadowOf((WebView) h5.findViewById(R.id.webView)).getLastLoadedUrl());
        clickNavigation(h5.findViewById(R.id.webview_toolbar));
        assertTrue(h5.isFinishing());

        // With open_in_sys_browser set to true, the same URL goes out as a view intent instead of
        // opening H5Activity.
        page.openWebView("{\"url\":\"https://docs.example/help\",\"title\":\"Help\",\"open_in_sys_browser\":true}");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://docs.example/help"), browser.getData());

        // openDiscover starts DiscoverActivity and passes the URL as the "url" extra.
        page.openDiscover("{\"url\":\"https://dapp.example/\",\"title\":\"DApp\"}");
        Intent discover = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscoverActivity.class.getName(), discover.getComponent().getClassName());
        assertEquals("https://dapp.example/", discover.getStringExtra("url"));

        // switchWallet finishes the SwitchWalletActivity that hosts the page, while
        // closeCurrentPage with an empty argument finishes MainActivity.
        SwitchWalletActivity switcher = launch(SwitchWalletActivity.class, new Intent());
        page(switcher).switchWallet("wallet-2");
        assertTrue(switcher.isFinishing());
        page.closeCurrentPage("");
        assertTrue(main.isFinishing());
    }
}
