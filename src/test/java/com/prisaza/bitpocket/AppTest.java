package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's screens as Android would: a finished screen is destroyed, and so is every screen
 * when the test ends, so that their EventBus registrations and local server end with them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void destroyScreens() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) {
                controllers.get(i).pause().stop().destroy();
            }
        }
        controllers.clear();
        BaseWebViewActivity.messageCacheList.clear();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Launches the screen that `from` started last, as Android would, and checks its type.
     */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    /**
     * The AndroidInterface that a web screen hands its page.
     */
    protected static BaseWebViewActivity.WebAppInterface page(Activity screen) {
        WebView webView = screen.findViewById(R.id.webView);
        return (BaseWebViewActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    /**
     * Runs what the main looper holds, then destroys the finished screens, as Android does soon
     * after finish().
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Runs the main looper until the condition holds (background work included), for up to 10 s.
     */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        return condition.getAsBoolean();
    }

    protected static String lastJs(WebView webView) {
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Plays the page: hands `value` to the callback of the script evaluated last.
     */
    protected static void answerJs(WebView webView, String value) {
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    /**
     * The file's text, or "" while it can't be read.
     */
    protected static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * GETs a page of the local server with the given user agent; returns "STATUS BODY".
     */
    protected static String get(String url, String userAgent) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", userAgent);
        return conn.getResponseCode() + " " + body(conn);
    }

    /**
     * The response body, from the error stream for an error status.
     */
    protected static String body(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
