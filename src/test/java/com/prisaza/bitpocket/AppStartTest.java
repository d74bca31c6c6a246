package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Starts the app as the Android host would (README: the start command): launches WelcomeActivity,
 * lets its 2 s countdown end, follows the MainActivity it starts, and prints the URL that
 * MainActivity's WebView loads and the page that the local server serves there.
 */
public class AppStartTest extends AppTest {

    @Test
    public void start() throws Exception {
        WelcomeActivity welcome = launch(WelcomeActivity.class, new Intent());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        MainActivity main = follow(welcome, MainActivity.class);
        WebView webView = main.findViewById(R.id.webView);
        String url = org.robolectric.Shadows.shadowOf(webView).getLastLoadedUrl();
        String page = get(url, webView.getSettings().getUserAgentString());
        System.out.println("MainActivity loads " + url + "\n" + page);

        assertTrue(welcome.isFinishing());
        assertEquals("http://localhost:18080/", url);
        assertTrue(page, page.startsWith("200 <!DOCTYPE html>") && page.contains("<title>BitPocket</title>"));
    }
}
