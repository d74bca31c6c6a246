/*
 * Sends real HTTP requests to the server MainActivity runs on localhost port 18080. It covers the
 * page the server serves itself and the API calls it forwards to the wallet API host, which
 * HostStandIn answers from files under a temporary folder and records. Before each test,
 * HostStandIn is started on that folder and the wallet screen is launched; after each test,
 * HostStandIn is stopped. Requests carry the WebView's user agent, because the server refuses its
 * page to other agents.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.utils.LogFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import hosts.HostStandIn;

/**
 * MainActivity's local server: the app's own page, and the API calls it forwards to the wallet
 * API host (here the host stand-in).
 */
public class ProxyServerTest extends AppTest {
    @Rule
    public TemporaryFolder hosts = new TemporaryFolder();
    private HostStandIn standIn;
    private MainActivity main;
    private String appAgent;

    @Before
    public void startApp() throws Exception {
        standIn = HostStandIn.start(hosts.getRoot());
        main = launch(MainActivity.class, new Intent());
        appAgent = ((WebView) main.findViewById(R.id.webView)).getSettings().getUserAgentString();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /**
     * Builds a request but does not send it, since the request only goes out on getResponseCode or
     * on writing a body. This lets callers still add headers when there is no body. A body
     * starting with { is sent as JSON and any other body as form data. Content-Type is set before
     * getOutputStream because that call connects.
     */
    private HttpURLConnection send(String method, String path, String origin, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:18080" + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("User-Agent", appAgent);
        if (origin != null) {
            conn.setRequestProperty("Origin", origin);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    @Test
    public void servesItsPageOnlyToTheApp() throws Exception {
        assertTrue(get("http://localhost:18080/", appAgent).contains("<title>BitPocket</title>"));
        assertEquals("404 文件未找到", get("http://localhost:18080/missing.js", appAgent));
        assertEquals("404 " + Constants.HTML_404, get("http://localhost:18080/", "Mozilla/5.0 Chrome"));

        // A second wallet screen finds the port taken: it says so and shows no page.
        MainActivity second = launch(MainActivity.class, new Intent());
        // The toast reports that one port was tried, so the server does not move on to another
        // port when 18080 is taken.
        assertEquals("服务器启动失败：尝试了1个端口后，仍无法启动服务器", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) second.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void forwardsApiCallsAndLogsThem() throws Exception {
        // HostStandIn answers a path from the file at host/path under the temporary folder. The
        // query string is not part of the file name, so id=7 below still reads this file.
        File answer = new File(hosts.getRoot(), "app-regtest.vendor-site.example/api/wallet/info");
        answer.getParentFile().mkdirs();
        Files.writeString(answer.toPath(), "{\"succ\":true}");

        HttpURLConnection get = send("GET", "/api/wallet/info?id=7", "http://localhost:18080", null);
        // This header is set after send returned, which works only because a GET without a body
        // has not connected yet.
        get.setRequestProperty("Authorization", "Bearer token-7");
        assertEquals(200, get.getResponseCode());
        assertEquals("{\"succ\":true}", body(get));
        assertEquals("application/json", get.getContentType());
        // The localhost origin is echoed back in Access-Control-Allow-Origin, while the other
        // origin on the POST gets no such header.
        assertEquals("http://localhost:18080", get.getHeaderField("Access-Control-Allow-Origin"));

        HttpURLConnection post = send("POST", "/wallet-api/tx/send", "https://other.example", "{\"psbt\":\"cHNidP8B\"}");
        assertEquals(404, post.getResponseCode());
        assertEquals("no file for app-regtest.vendor-site.example/wallet-api/tx/send", body(post));
        assertNull(post.getHeaderField("Access-Control-Allow-Origin"));
        // The host's own refusal reaches the page with its status.
        HttpURLConnection folder = send("GET", "/api/wallet", null, null);
        assertEquals(403, folder.getResponseCode());
        assertEquals("no listing for app-regtest.vendor-site.example/api/wallet", body(folder));
        send("PUT", "/api/wallet/name?id=7", null, "{\"name\":\"Main\"}").getResponseCode();
        send("POST", "/api/login?lang=en", null, "memo=a%26b+c").getResponseCode();

        // Each forwarded request is recorded as method, URL and body joined by spaces, so a GET
        // with no body ends in a space.
        assertTrue(standIn.requests.contains("GET http://app-regtest.vendor-site.example/api/wallet/info?id=7 "));
        assertTrue(standIn.requests.contains(
                "POST http://app-regtest.vendor-site.example/wallet-api/tx/send {\"psbt\":\"cHNidP8B\"}"));
        assertTrue(standIn.requests.contains("PUT http://app-regtest.vendor-site.example/api/wallet/name?id=7 {\"name\":\"Main\"}"));
        assertTrue(standIn.requests.contains("POST http://app-regtest.vendor-site.example/api/login?lang=en memo=a%26b+c"));
        File log = LogFileUtil.getLogFile(main);
        // Waits for the entry of the last request sent, then reads the earlier entries from the
        // same file.
        assertTrue(waitFor(() -> read(log).contains("/api/login?lang=en\",\"statusCode\":404")));
        assertTrue(read(log).contains("[PROXY] {\"method\":\"GET\",\"url\":\"https://app-regtest.vendor-site.example/api/wallet/info?id=7\",\"statusCode\":200"));
        // Secrets stay out of the log: the authorization is masked and a body is logged by its length.
        assertTrue(read(log).contains("\"authorization\":\"***\""));
        // 19 is the length of the POST body {"psbt":"cHNidP8B"}: 1 for the opening brace, 6 for
        // the quoted key, 1 for the colon, 10 for the quoted value and 1 for the closing brace.
        assertTrue(read(log).contains("\"requestBody\":\"19 chars\""));
        assertFalse(read(log).contains("token-7") || read(log).contains("cHNidP8B"));
    }

    @Test
    public void answersOfflineAndUnreachableWithErrorJson() throws Exception {
        // With HostStandIn stopped, the host cannot be reached while the network still counts as
        // up. Clearing the active network afterwards gives the offline message instead.
        standIn.stop();
        assertEquals("{\"code\":\"-1\",\"message\":\"Network error, please try again later\",\"succ\":false}",
                body(send("GET", "/h5/config", null, null)));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("{\"code\":\"-1\",\"message\":\"The network is offline\",\"succ\":false}",
                body(send("GET", "/stat/visit", null, null)));
    }
}
