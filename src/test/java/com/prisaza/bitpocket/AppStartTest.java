package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import hosts.HostStandIn;

/**
 * Starts the app as the Android host would (the README's start command): launches
 * WelcomeActivity, lets its 2 s countdown end, follows the MainActivity it starts, and prints the
 * URL that MainActivity's WebView loads and the page that the local server serves there. The
 * update file host is the stand-in, serving src/test/hosts.
 */
public class AppStartTest extends AppTest {

    @Test
    public void start() throws Exception {
        HostStandIn standIn = HostStandIn.start(new File("src/test/hosts"));
        try {
            WelcomeActivity welcome = launch(WelcomeActivity.class, new Intent());
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            MainActivity main = follow(welcome, MainActivity.class);
            WebView webView = main.findViewById(R.id.webView);
            String url = shadowOf(webView).getLastLoadedUrl();
            String page = get(url, webView.getSettings().getUserAgentString());
            System.out.println("MainActivity loads " + url + "\n" + page);
            waitFor(() -> !standIn.requests.isEmpty());
            System.out.println("Update check: " + standIn.requests);

            assertTrue(welcome.isFinishing());
            assertEquals("http://localhost:18080/", url);
            assertTrue(page, page.startsWith("200 <!DOCTYPE html>") && page.contains("<title>BitPocket</title>"));
            assertEquals("GET http://www.vendor-site.example/android_version.txt ", standIn.requests.get(0));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            standIn.stop();
        }
    }
}
