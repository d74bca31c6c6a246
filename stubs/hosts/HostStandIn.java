/*
 * Stand-in for the outside hosts that the app names and that can't be reached here: the wallet
 * API host behind ProxyServer, https://mempool.space and the update file host. It answers a
 * request for http(s)://HOST/PATH with the file ROOT/HOST/PATH of the folder it is given, 403 when
 * that is a folder (no listings), or 404 when there is none. start() points this JVM at it: http.proxyHost/http.proxyPort for plain
 * http, and a URL handler that sends https requests to it as plain http. The app's URLs stay.
 */
package hosts;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostStandIn extends NanoHTTPD {
    private final File root;
    /**
     * Every request as "METHOD URL BODY", for a test to read.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private HostStandIn(File root) {
        super("127.0.0.1", 0);
        this.root = root;
    }

    public static HostStandIn start(File root) throws IOException {
        HostStandIn server = new HostStandIn(root);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getListeningPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // A JVM takes one factory; an earlier start set this same routing.
        }
        return server;
    }

    @Override
    public void stop() {
        super.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The body as it was sent, whatever the method and content type.
        String body;
        try {
            byte[] raw = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
            new DataInputStream(session.getInputStream()).readFully(raw);
            body = new String(raw, StandardCharsets.UTF_8);
        } catch (IOException e) {
            body = "unreadable body: " + e;
        }
        // Through a proxy the request line holds the whole URL; the path starts at its third '/'.
        String path = session.getUri();
        if (!path.startsWith("/")) {
            path = path.substring(path.indexOf('/', path.indexOf("//") + 2));
        }
        String host = session.getHeaders().get("host").replaceFirst(":.*", "");
        String query = session.getQueryParameterString();
        requests.add(session.getMethod() + " http://" + host + path + (query == null ? "" : "?" + query)
                + " " + body);

        File file = new File(root, host + path);
        if (file.isDirectory()) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "no listing for " + host + path);
        }
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no file for " + host + path);
        }
        // A path without an extension is an API answer, served as JSON.
        String mimeType = file.getName().contains(".") ? getMimeTypeForFile(file.getName()) : "application/json";
        try {
            return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }
}
