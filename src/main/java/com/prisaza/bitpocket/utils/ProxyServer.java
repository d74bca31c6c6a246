/*
 * Runs a local HTTP server on port 18080 that serves the bundled web app to the app's own WebView
 * and relays its API calls to a remote backend. serve screens each request by its User-Agent. A
 * request whose agent contains BitPocket is either forwarded, for paths under /wallet-api/, /api/,
 * /stat/ or /h5/, or answered with a file from the dist folder in the assets. Every other client
 * gets the fixed 404 page. forwardRequest rebuilds the request with HttpURLConnection, buffers the
 * whole upstream reply and rewrites its headers and CORS fields. It logs each attempt that passes
 * the network check through writeProxyLog, which appends a redacted summary via LogFileUtil.
 * Instances come only from createServer, which also starts them.
 */
package com.prisaza.bitpocket.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.prisaza.bitpocket.App;
import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.config.Constants;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyServer extends NanoHTTPD {
    /**
     * Base URL for every forwarded path; forwardRequest appends the full request URI and query, so
     * /api/x?a=1 goes to /api/x?a=1 on this host.
     */
    private static final String WALLET_API_TARGET = "https://app-regtest.vendor-site.example";
    private Context context;
    /**
     * The constructor always overwrites this with the port passed to super.
     */
    private int port = PORT;

    private static final String BITBOOM_TARGET = "http://app-regtest.vendor-site.example";
    private static final int PORT = 18080; // 默认端口

    /**
     * Private, so instances come only from createServer. super(port) only records the port;
     * binding happens later in start, which is where a busy port raises IOException.
     */
    private ProxyServer(Context context, int port) throws IOException {
        // 调用父类构造方法，指定端口
        super(port);
        this.context = context;
        this.port = port;
    }

    /**
     * Tries ports from 18080 upward, one step per IOException, for at most maxAttempts tries. With
     * maxAttempts at 1 only 18080 is tried, and a busy port ends in the IOException below.
     * start(120000, false) gives each client socket a two-minute read timeout and runs the
     * listener on a non-daemon thread.
     */
    public static ProxyServer createServer(Context context) throws IOException {
        int currentPort = PORT;
        int maxAttempts = 1;
        int attempts = 0;

        while (attempts < maxAttempts) {
            try {
                ProxyServer server = new ProxyServer(context, currentPort);
                server.start(120000, false);
                System.out.println("服务器已启动，监听端口：" + currentPort);
                return server;
            } catch (IOException e) {
                currentPort++;
                System.out.println("端口 " + (currentPort - 1) + " 被占用，尝试端口：" + currentPort);
                attempts++;
            }
        }

        throw new IOException("尝试了" + maxAttempts + "个端口后，仍无法启动服务器");
    }

    /**
     * Besides returning the bound port, this copies it into the static App.port, so that field
     * holds the value only once some caller has invoked getPort.
     */
    public int getPort() {
        App.port = this.port;
        return port;
    }

    /**
     * Dispatch order matters. The root path is first rewritten to /index.html, and the API
     * prefixes are checked before any asset lookup, so a file under dist/api/ can never be served.
     * Example: /css/main.css loads assets/dist/css/main.css as text/css, and a missing file yields
     * a plain-text 404.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String userAgent = session.getHeaders().get("user-agent");
        // NanoHTTPD stores header names in lower case, hence the lower-case key. A request with no
        // User-Agent at all counts as a foreign client and falls through to the 404 page.
        if (userAgent != null && userAgent.contains("BitPocket")) {
            // 适用于android apk webview 加载静态资源以及接口请求
            String uri = session.getUri(); // 请求的路径，如 /index.html 或 /api/users

            // 默认访问 index.html
            if (uri.equals("/")) {
                uri = "/index.html";
            }

            // 处理 API 请求
            if (uri.startsWith("/wallet-api/")) {
                return forwardRequest(session, WALLET_API_TARGET);
            }
            // These prefixes go to the same backend as /wallet-api/; the whole URI, prefix
            // included, is appended to the target base.
            if (uri.startsWith("/api/") || uri.startsWith("/stat/") || uri.startsWith("/h5/")) {
                return forwardRequest(session, WALLET_API_TARGET);
            }
            // 处理静态资源响应
            try {
                AssetManager assetManager = context.getAssets();
                String assetPath = "dist" + uri;
                InputStream inputStream = assetManager.open(assetPath);
                String mimeType = getMimeTypeForFile(uri);
                // Sent chunked because the asset's length is not read beforehand.
                return newChunkedResponse(Response.Status.OK, mimeType, inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT,
                        "文件未找到");
            }
        }

        // 非app userAgent 返回 404 页面
        Log.w("ProxyServer", "Error User-Agent: " + userAgent);
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html; charset=UTF-8",
                Constants.HTML_404
        );
    }

    /**
     * Returns HTTP 200 with a JSON body carrying code -1 and succ false for each failure it
     * catches itself: offline device, no reply stream, or any exception. The page must therefore
     * read succ rather than the status. Upstream status codes reach the page only when a reply
     * stream exists.
     */
    private Response forwardRequest(IHTTPSession session, String baseUrl) {
        // The offline case returns before startTime is set and writes no log entry.
        if (!isNetworkAvailable()) {
            // 网络不可用，返回错误提示
            // JSON格式
            String jsonResponse = String.format("{\"code\":\"-1\",\"message\":\"%s\",\"succ\":false}",
                    context.getString(R.string.network_is_offline));
            return newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json; charset=UTF-8",
                    jsonResponse
            );
        }

        Map<String, String> header = session.getHeaders();
        HttpURLConnection conn = null;
        // The logged duration covers URL building, the upload and the full read of the reply.
        long startTime = System.currentTimeMillis();
        String requestBody = "";

        try {
            // 构建目标 URL（带参数）
            String targetUrl = baseUrl + session.getUri();
            // 带上请求的 query string（任何请求方法）。NanoHTTPD 在同一连接的下一个请求里保留上一个
            // 请求的 query string，所以本请求没有参数时不带 query
            String queryString = session.getParameters().isEmpty() ? null : session.getQueryParameterString();
            if (queryString != null && !queryString.isBlank()) {
                targetUrl += "?" + queryString;
            }
            Log.i("ProxyServer", "forwardRequest to: " + targetUrl);
            URL url = new URL(targetUrl);

            // 建立连接
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(session.getMethod().name());
            // Redirects are not followed, so a 3xx reply and its Location header reach the page as
            // they are, apart from 300, which is remapped below.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            // Limits of 15000 ms for connecting and for reading; a timeout throws and ends in the
            // network_error JSON of the catch block.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            // 转发请求头（排除不该转发的）
            for (Map.Entry<String, String> entry : header.entrySet()) {
                // Lower-casing is only for the comparison; the header goes out under its original
                // key. Host would name the local server, Connection is forced to close below, and
                // Content-Length is dropped because the body written below is rebuilt and can
                // differ in size from what the page sent.
                String key = entry.getKey().toLowerCase();
                if (!key.equals("host") && !key.equals("connection")
                        && !key.equals("content-length") && !key.equals("expect")) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // 强制设置关键请求头
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "Android/AssetsServer");
            conn.setRequestProperty("Accept-Encoding", "identity"); // 确保后端不返回压缩

            // 处理跨域相关请求头
            String origin = header.get("origin");
            if (origin != null) {
                conn.setRequestProperty("Origin", origin);
            }

            // 处理 OPTIONS 请求的特殊头
            if (session.getMethod() == Method.OPTIONS) {
                conn.setRequestProperty("Access-Control-Request-Method",
                        header.getOrDefault("access-control-request-method", ""));
                conn.setRequestProperty("Access-Control-Request-Headers",
                        header.getOrDefault("access-control-request-headers", ""));
            }

            // 处理 POST/PUT/PATCH body
            if (session.getMethod() == Method.POST ||
                    session.getMethod() == Method.PUT ||
                    session.getMethod() == Method.PATCH) {
                conn.setDoOutput(true);
                Map<String, String> files = new HashMap<>();
                Map<String, String> parms = new HashMap<>();

                // 解析请求体
                try {
                    if (session.getMethod() == Method.POST) {
                        // For POST, parseBody either fills the parameters from a url-encoded body
                        // or, for other content such as JSON, stores the body text under the files
                        // key postData. getParms also holds the query parameters, which the next
                        // step strips. Example: POST /api/login?lang=en with body user=a leaves
                        // parms holding only user=a.
                        session.parseBody(files);
                        parms = session.getParms();
                        // query 参数已在 URL 里转发，不再混入请求体
                        parms.keySet().removeAll(decodeParameters(queryString).keySet());
                    } else {
                        // parseBody 把 PUT 的请求体存成临时文件、不读 PATCH 的请求体：直接读原始请求体
                        byte[] rawBody = new byte[Integer.parseInt(header.getOrDefault("content-length", "0"))];
                        // readFully blocks until exactly content-length bytes arrive and throws if
                        // the stream ends first. In that case no postData is stored and nothing is
                        // written. A missing header gives a zero-length array, so an empty body is
                        // sent.
                        new DataInputStream(session.getInputStream()).readFully(rawBody);
                        files.put("postData", new String(rawBody, StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    // Parse errors are only printed; the request still goes out with whatever body
                    // the maps hold, possibly none.
                    System.err.println("解析请求体时出错: " + e.getMessage());
                }

                // 写入请求体
                if (files.containsKey("postData")) {
                    // The raw text is re-encoded as UTF-8. requestBody keeps a copy only so the
                    // log can record its length.
                    String body = files.get("postData");
                    requestBody = body;
                    byte[] bodyBytes = body.getBytes("UTF-8");
                    conn.getOutputStream().write(bodyBytes);
                } else if (!parms.isEmpty()) {
                    // 从 URL 编码的参数构建请求体
                    StringBuilder requestBodyBuilder = new StringBuilder();
                    boolean first = true;
                    // Rebuilds an application/x-www-form-urlencoded body from the decoded map in
                    // the map's iteration order, so field order can differ from the page's. For
                    // example, user=a b becomes user=a+b.
                    for (Map.Entry<String, String> param : parms.entrySet()) {
                        if (!first) {
                            requestBodyBuilder.append("&");
                        }
                        requestBodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                        first = false;
                    }
                    byte[] bodyBytes = requestBodyBuilder.toString().getBytes("UTF-8");
                    requestBody = requestBodyBuilder.toString();
                    // 设置正确的 Content-Length 头
                    conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
                    conn.getOutputStream().write(bodyBytes);
                }
            }

            // 获取响应
            int statusCode = conn.getResponseCode();
            Map<String, List<String>> responseHeaders = conn.getHeaderFields();
            String contentType = conn.getContentType();
            if (contentType == null) {
                // A reply without Content-Type is labelled as UTF-8 JSON.
                contentType = "application/json; charset=UTF-8";
            }
            // lookup maps the code to NanoHTTPD's enum and yields null when the enum has no entry,
            // which the block below handles. A 300 reply is turned into 403 Forbidden before that
            // check.
            Response.IStatus status = Response.Status.lookup(statusCode);
            if(statusCode == HttpURLConnection.HTTP_MULT_CHOICE){
                status = Response.Status.FORBIDDEN;
            }
            // 处理状态码：NanoHTTPD 没有的状态码（如 402、422、502）原样交给页面
            if (status == null) {
                String description = statusCode + " " + conn.getResponseMessage();
                // NanoHTTPD writes the description right after HTTP/1.1 in the status line, so it
                // must contain the code. For example, 422 with message Unprocessable Entity gives
                // 422 Unprocessable Entity.
                status = new Response.IStatus() {
                    @Override
                    public String getDescription() {
                        return description;
                    }

                    @Override
                    public int getRequestStatus() {
                        return statusCode;
                    }
                };
            }

            InputStream inputStream;
            // For codes of 400 and up, HttpURLConnection's getInputStream throws, so those bodies
            // come from getErrorStream, which can return null when there is no body.
            if (statusCode >= 400) {
                inputStream = conn.getErrorStream();
            } else {
                inputStream = conn.getInputStream();
            }

            // Without a body the page gets HTTP 200 and a fixed failure JSON instead of the
            // upstream status, still labelled with the upstream Content-Type.
            if (inputStream == null) {
                // 记录响应日志
                long duration = System.currentTimeMillis() - startTime;
                writeProxyLog(session.getMethod().name(), targetUrl, statusCode, duration, requestBody, "", header);

                // JSON格式
                String jsonResponse = "{\"code\":\"-1\",\"message\":\"No response data\",\"succ\":false}";
                return newFixedLengthResponse(
                        Response.Status.OK,
                        contentType,
                        jsonResponse
                );
            }

            // 读取所有响应体数据
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            // The whole reply is read into memory so it can be logged and served with an exact
            // length; the connection is released in finally only after this.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();

            byte[] responseBody = byteArrayStream.toByteArray();
            byteArrayStream.close();

            // 转换为字符串用于日志
            String responseBodyString;
            try {
                responseBodyString = new String(responseBody, StandardCharsets.UTF_8);
            } catch (Exception e) {
                responseBodyString = "[Binary data, length: " + responseBody.length + " bytes]";
            }

            // 使用字节数组创建 ByteArrayInputStream 作为响应体
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responseBody);
            // Served with a fixed length from the buffered bytes, which is why the upstream
            // Content-Length and Transfer-Encoding headers are left out of the copy below.
            Response response = newFixedLengthResponse(status, contentType, byteArrayInputStream, responseBody.length);
            // 转发响应头（排除部分）
            for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
                // HttpURLConnection reports the status line under a null key, which the null check
                // skips. The backend's Allow-Origin and Allow-Credentials headers are dropped so
                // that only the block below sets them.
                String key = e.getKey();
                if (key != null &&
                        !key.equalsIgnoreCase("content-length") &&
                        !key.equalsIgnoreCase("connection") &&
                        !key.equalsIgnoreCase("transfer-encoding") &&
                        !key.equalsIgnoreCase("access-control-allow-origin") &&
                        !key.equalsIgnoreCase("access-control-allow-credentials")) {
                    for (String value : e.getValue()) {
                        response.addHeader(key, value);
                    }
                }
            }

            // 添加跨域支持（仅限本服务自身的来源）
            if (origin == null || isLocalOrigin(origin, header.get("host"))) {
                response.addHeader("Access-Control-Allow-Origin", origin != null ? origin : "*");
                response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, PATCH");
                response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization, X-Requested-With, Accept, Origin, Referer, User-Agent");
                response.addHeader("Access-Control-Allow-Credentials", "true");
                response.addHeader("Access-Control-Max-Age", "3600");
            }

            // 记录成功的请求响应日志
            long duration = System.currentTimeMillis() - startTime;
            writeProxyLog(session.getMethod().name(), targetUrl, statusCode, duration, requestBody, responseBodyString, header);

            return response;

        } catch (Exception e) {
            // Any exception from URL building through body copying lands here. The log records
            // status 500 and the URL without its query, while the page receives HTTP 200 with the
            // network_error message.
            e.printStackTrace();
            // 记录错误日志
            long duration = System.currentTimeMillis() - startTime;
            String errorMessage = "Error: " + e.getMessage();
            writeProxyLog(session.getMethod().name(), baseUrl + session.getUri(), 500, duration, requestBody, errorMessage, header);

            // JSON格式
            String jsonResponse = String.format("{\"code\":\"-1\",\"message\":\"%s\",\"succ\":false}",
                    context.getString(R.string.network_error));
            return newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json; charset=UTF-8",
                    jsonResponse
            );
        } finally {
            // Runs on every path once a connection was opened, including the early return for a
            // missing reply stream.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static boolean isLocalOrigin(String origin, String host) {
        return host != null && !host.isEmpty() && origin.equalsIgnoreCase("http://" + host);
    }

    /**
     * Looks only at the text after the last dot of the whole path, lower-cased: /img/Logo.PNG
     * gives image/png. By contrast, /v1.2/readme yields .2/readme and /favicon has no extension,
     * so both end in application/octet-stream. The table is rebuilt on every call.
     */
    public static String getMimeTypeForFile(String filePath) {
        Map<String, String> mimeTypes = new HashMap<>();
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".htm", "text/html");
        mimeTypes.put(".css", "text/css");
        mimeTypes.put(".js", "application/javascript");
        mimeTypes.put(".json", "application/json");
        mimeTypes.put(".png", "image/png");
        mimeTypes.put(".jpg", "image/jpeg");
        mimeTypes.put(".jpeg", "image/jpeg");
        mimeTypes.put(".gif", "image/gif");
        mimeTypes.put(".svg", "image/svg+xml");
        mimeTypes.put(".ico", "image/x-icon");

        int dotIndex = filePath.lastIndexOf('.');
        String extension = dotIndex >= 0 ? filePath.substring(dotIndex) : "";
        return mimeTypes.getOrDefault(extension.toLowerCase(), "application/octet-stream");
    }

    /**
     * 写入代理请求/响应日志
     */
    private void writeProxyLog(String method, String url, int statusCode, long duration,
                               String requestBody, String responseBody, Map<String, String> headers) {
        // Builds a one-line JSON-style record by string concatenation: method, url, statusCode and
        // a duration such as 842ms, then the optional headers, request size and response text. Any
        // exception is logged to Logcat and swallowed, so a logging failure does not reach
        // forwardRequest.
        try {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("{");
            logBuilder.append("\"method\":\"").append(method).append("\",");
            logBuilder.append("\"url\":\"").append(url).append("\",");
            logBuilder.append("\"statusCode\":").append(statusCode).append(",");
            logBuilder.append("\"duration\":\"").append(duration).append("ms\"");
            if(headers != null && !headers.isEmpty()){

                // 检查是否有指定的关键 header
                StringBuilder headersBuilder = new StringBuilder();
                boolean hasHeaders = false;

                for (Map.Entry<String,String> e:headers.entrySet()){
                    // Keys are compared in lower case but written under their original spelling,
                    // and quotes inside values are escaped.
                    String key = e.getKey().toLowerCase();
                    // 只记录指定的关键 header 字段
                    if (key.equals("content-type") ||
                            key.equals("authorization") ||
                            key.equals("user-agent") ||
                            key.equals("origin")) {
                        if (hasHeaders) {
                            headersBuilder.append(",");
                        }
                        // 授权信息不写入日志
                        String value = key.equals("authorization") ? "***" : e.getValue();
                        headersBuilder.append("\"").append(e.getKey()).append("\":\"")
                                .append(value.replace("\"", "\\\"")).append("\"");
                        hasHeaders = true;
                    }
                }

                // 如果有关键 header，则拼接到日志中
                if (hasHeaders) {
                    logBuilder.append(",\"headers\":{")
                            .append(headersBuilder).append("}");
                }
            }
            if (requestBody != null && !requestBody.isEmpty()) {
                // 请求体可能含登录信息等机密，只记录其长度
                logBuilder.append(",\"requestBody\":\"").append(requestBody.length()).append(" chars\"");
            }

            if (responseBody != null && !responseBody.isEmpty()) {
                // 限制响应体长度避免日志过大
                String truncatedResponseBody = responseBody.length() > 1000 ?
                        responseBody.substring(0, 1000) + "...(truncated)" : responseBody;
                // 转义特殊字符
                String escapedResponseBody = truncatedResponseBody.replace("\"", "\\\"").replace("\n", "\\n");
                logBuilder.append(",\"responseBody\":\"").append(escapedResponseBody).append("\"");
            }

            logBuilder.append("}");

            // writeLog only queues the line; the file write happens later on LogFileUtil's single
            // background thread.
            LogFileUtil.writeLog(context, logBuilder.toString(), LogFileUtil.TYPE_PROXY);
        } catch (Exception e) {
            Log.e("ProxyServer", "构建代理日志失败", e);
        }
    }

    /**
     * 检查网络是否可用
     * @return true-网络可用，false-网络不可用
     */
    private boolean isNetworkAvailable() {
        // A null ConnectivityManager or no active network counts as offline. A connected network
        // does not mean the backend answers; that case ends in forwardRequest's catch block.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }
}
