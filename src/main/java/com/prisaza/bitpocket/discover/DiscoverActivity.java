/*
 * Hosts a WebView that loads a DApp page and runs an asset script after each page load. It also
 * exposes a JavaScript interface whose methods each take a callback id and a JSON argument string.
 * A bridge call records the id in pendingCallbacks under a method-prefixed key, then posts an
 * android.os.Message on EventBus. That Message usually has a main-looper Handler as its target,
 * and the handler turns the reply into a _resolveCallback or _rejectCallback script; the first
 * reply removes the key, so each callback settles at most once. Signing calls first fetch an
 * address, then ask the user to confirm, and only then post the signing event. Per-domain
 * connection flags and wallet types (BTC, LN) live in two synchronized maps that are saved through
 * SPUtils as JSON. LN calls check these maps, and the toolbar icons show which types the current
 * domain has connected.
 */
package com.prisaza.bitpocket.discover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.prisaza.bitpocket.App;
import com.prisaza.bitpocket.BaseActivity;
import com.prisaza.bitpocket.BuildConfig;
import com.prisaza.bitpocket.LnSwitchWalletActivity;
import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.SwitchWalletActivity;
import com.prisaza.bitpocket.components.ConnectionConfirmDialog;
import com.prisaza.bitpocket.components.MoreMenuDialog;
import com.prisaza.bitpocket.components.PasswordConfirmDialog;
import com.prisaza.bitpocket.components.SignDetailsDialog;
import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.utils.JsonUtil;
import com.prisaza.bitpocket.utils.NetworkTools;
import com.prisaza.bitpocket.utils.SPUtils;
import com.prisaza.bitpocket.utils.Utils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects "url" and "title" extras, as set by start(); onCreate reads both before loading the
 * page.
 */
public class DiscoverActivity extends BaseActivity {
    private String url = "";
    private String title = "";
    private Toolbar toolbar;
    private TextView txtTitle;
    private WebView webView;
    private ImageButton btnBack, btnForward, btnRefresh, btnMore;
    private static final String TEST_URL = "https://h5.example/h5/wx.html";
    private final static String TAG = "BitPocketJSBridge";
    /**
     * Maps a key (method name plus callback id, or a fixed name for getNetwork, switchNetwork and
     * lnDisconnect) to the page's callback id. Bridge methods run on the WebView's background
     * thread, while replies arrive on the main thread, so the map is synchronized. Insertion order
     * matters because the EVENT_BUS_FINISH_H5_ACTIVITY case picks the most recently added send
     * entry. Re-putting an existing key does not move it.
     */
    private Map<String, String> pendingCallbacks = Collections.synchronizedMap(new LinkedHashMap<>());
    private ImageView ivLnSwitch, ivBtcSwitch;
    /**
     * Stored as a JSON object of domain to boolean, for example {"app.example":true}.
     */
    private static final String PREF_DAPP_CONNECTION_MAP = "dapp_connected_map"; // 使用SharedPreferences存储DApp连接状态映射
    /**
     * Saved as a JSON object of domain to array, for example {"app.example":["BTC","LN"]}. The
     * loader also accepts a single string in place of the array.
     */
    private static final String PREF_DAPP_WALLET_TYPE_MAP = "dapp_wallet_type_map"; // 存储DApp网址与钱包类型的映射关系（BTC/LN）
    
    // 存储DApp连接状态：网址 -> 是否已连接
    private Map<String, Boolean> dappConnectionMap = Collections.synchronizedMap(new LinkedHashMap<>());
    
    // 存储DApp网址对应的钱包类型：网址 -> Set<String> (如 {"BTC", "LN"})
    private Map<String, Set<String>> dappWalletTypeMap = Collections.synchronizedMap(new HashMap<>());
    
    // 当前页面域名，用于快速查询
    private volatile String currentDomain = "";

    // LN连接的密码弹窗，及在其中选择手势验证后，1009 校验结果为 true 时完成连接的操作
    private PasswordConfirmDialog lnPasswordDialog;
    /**
     * Set by showPasswordDialog and run at most once, when an
     * EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK result of "true" arrives. It is cleared after running,
     * or when a gesture success arrives while the LN password dialog is not showing.
     */
    private Runnable lnConnectOnGesture;

    /**
     * 启动方法：启动DiscoverActivity
     * @param context 上下文
     * @param url 要加载的URL
     * @param title 页面标题
     */
    public static void start(Context context, String url, String title) {
        // The extra keys "url" and "title" must match the ones onCreate reads.
        Intent intent = new Intent(context, DiscoverActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering early lets onMessageEvent receive wallet-switch, password and cancel events
        // for the whole life of the page. onDestroy unregisters it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        // Clears the default action bar title, because the custom txtTitle view shows the title
        // instead.
        setTitle("");

        EventBus.getDefault().register(this);
        
        // 加载DApp连接状态映射
        loadDappConnectionMap();
        
        // 加载DApp钱包类型映射表
        loadDappWalletTypeMap();

        // 初始化导航按钮
        initViews();

        // 设置自定义工具栏
        toolbar = findViewById(R.id.toolbar);
        // Must come before getSupportActionBar(), which has no bar to return until a toolbar is
        // set.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        // 初始化标题
        txtTitle = findViewById(R.id.txt_title);
        txtTitle.setText(title);

        // initWebView must run first, because it attaches the JavaScript interface and the clients
        // that the page load depends on.
        initWebView();
        webView.loadUrl(url);


        // This one dialog is shared by every sign confirmation that showConfirmDialog shows.
        dialog = new SignDetailsDialog(this);
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnForward = findViewById(R.id.btn_forward);
        btnRefresh = findViewById(R.id.btn_refresh);
        btnMore = findViewById(R.id.btn_more);

        // webView is still null while initViews runs. The listeners only read it on click, after
        // initWebView has assigned it.
        btnBack.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });

        btnForward.setOnClickListener(v -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });

        btnRefresh.setOnClickListener(v -> webView.reload());

        btnMore.setOnClickListener(v -> showMorePopupMenu());

        // No page has started yet, so currentDomain is empty here, and setIvSwitchIcon falls back
        // to the host of the intent URL.
        ivLnSwitch = findViewById(R.id.ivLnSwitch);
        ivBtcSwitch = findViewById(R.id.ivBtcSwitch);
        
        // 初始化时设置图标（根据当前域名连接的钱包类型）
        setIvSwitchIcon();

        // Opens the LN wallet switcher. onMessageEvent then handles EVENT_BUS_LN_WALLET_SWITCHED
        // by emitting accountsChanged to the page.
        ivLnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LnSwitchWalletActivity.start(DiscoverActivity.this);
            }
        });

        // Opens the BTC wallet switcher. onMessageEvent handles EVENT_BUS_BTC_WALLET_SWITCHED the
        // same way for the BTC namespace.
        ivBtcSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DiscoverActivity.this, SwitchWalletActivity.class));
            }
        });
    }

    private void initWebView() {
        // The loading indicator shown here is hidden by onProgressChanged once progress passes 85.
        showLoading();
        webView = findViewById(R.id.webView);

        // 仅调试版本允许远程调试
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        String userAgent = webView.getSettings().getUserAgentString();
        String versionName = Utils.getAppVersion(this);
        // Appends an app token and the version from Utils.getAppVersion to the platform's default
        // user agent, so every request from this WebView carries it.
        userAgent = userAgent + " BitPocket/" + versionName;
        webView.getSettings().setUserAgentString(userAgent);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed by the injected script and by the localStorage and
        // sessionStorage clearing in the menu. File access, including from file URLs, stays off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        // Only methods of BitPocketJSBridge annotated with @JavascriptInterface become callable
        // from page scripts, under this global name.
        webView.addJavascriptInterface(new BitPocketJSBridge(), "BitPocketBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // This is a substring test on the whole URL, so a port of p matches ":p" anywhere
                // in it: host, path or query. A match closes the activity before the domain or the
                // buttons are updated.
                if (url.contains(":" + App.port)) {
                    Log.i(TAG, "禁止访问本地url");
                    finish();
                    return;
                }
                // 在页面开始加载时提取域名
                currentDomain = extractDomainFromUrl(url);
                // 更新导航按钮状态
                updateNavigationButtons();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished load, including reloads and back or forward navigation,
                // so each new document gets the script evaluated again.
                injectShim();
                
                // 页面加载完成时更新域名
                currentDomain = extractDomainFromUrl(url);
                
                // 页面加载完成后读取 webview 的 title
                String pageTitle = view.getTitle();
                // Only a non-empty page title replaces the toolbar text; otherwise the title from
                // the intent stays. onPageFinished already runs on the UI thread, so runOnUiThread
                // executes the lambda at once.
                if (pageTitle != null && !pageTitle.isEmpty()) {
                    runOnUiThread(() -> {
                        txtTitle.setText(pageTitle);
                    });
                }
                
                // 根据映射表更新图标显示（只根据当前页面域名）
                updateIvSwitchVisibilityForCurrentDomain();
                // 更新导航按钮状态
                updateNavigationButtons();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // In-page navigation such as history.pushState updates the history without firing
                // onPageStarted, so the back and forward buttons are refreshed here as well.
                super.doUpdateVisitedHistory(view, url, isReload);
                // 当历史记录更新时，更新导航按钮状态
                updateNavigationButtons();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Fires for every progress value from 86 to 100, so hideLoading may be called
                // several times for one load.
                if (newProgress > 85) {
                    hideLoading();
                }
            }
        });
    }

    /**
     * Shows each icon only when the current domain's set contains that type. For example, {"LN"}
     * shows the LN icon and hides the BTC one, and a domain with no entry hides both. It touches
     * views, so callers off the UI thread wrap it in runOnUiThread.
     */
    private void setIvSwitchIcon() {
        String domain = getCurrentDomain();
        Set<String> walletTypes = dappWalletTypeMap.get(domain);

        if (walletTypes != null && walletTypes.contains("LN")) {
            ivLnSwitch.setImageResource(R.mipmap.icon_small_ln);
            ivLnSwitch.setVisibility(View.VISIBLE);
        } else {
            ivLnSwitch.setVisibility(View.GONE);
        }

        if (walletTypes != null && walletTypes.contains("BTC")) {
            ivBtcSwitch.setImageResource(R.mipmap.icon_small_btc);
            ivBtcSwitch.setVisibility(View.VISIBLE);
        } else {
            ivBtcSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so the asset is read once per process and reused by every instance of this activity.
     */
    private static String injectionJs;

    /**
     * readLine strips line terminators, so each line gets "\n" added back. Without it, a //
     * comment in the script would swallow every line after it. If the read fails, the cache stays
     * null and the next page load tries again.
     */
    private void injectShim() {
        if (injectionJs == null) {
            Context context = getApplicationContext();
            try (InputStream inputStream = context.getAssets().open("discover.injectionScript.js")) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    injectionJs = stringBuilder.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "read js injection", e);
            }
        }
        webView.evaluateJavascript(injectionJs, null);
    }

    /**
     * 从SharedPreferences加载DApp连接状态映射。
     */
    private void loadDappConnectionMap() {
        // A missing or empty preference falls back to "{}". Any parse error leaves the map empty
        // instead of half-filled. Values that are not booleans load as false.
        try {
            SPUtils sp = SPUtils.getInstance(this);
            String json = sp.getString(PREF_DAPP_CONNECTION_MAP, "{}");
            if (TextUtils.isEmpty(json)) {
                json = "{}";
            }
            JSONObject obj = new JSONObject(json);
            // Clearing first makes a reload replace the in-memory entries rather than merge with
            // them.
            dappConnectionMap.clear();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                dappConnectionMap.put(key, obj.optBoolean(key, false));
            }
        } catch (Exception e) {
            dappConnectionMap.clear();
        }
    }

    /**
     * 保存DApp连接状态映射到SharedPreferences。
     */
    private void saveDappConnectionMap() {
        // A synchronizedMap must be iterated while holding its own lock, hence the synchronized
        // block. If writing fails it is ignored, so memory can be ahead of what is stored.
        try {
            JSONObject obj = new JSONObject();
            synchronized (dappConnectionMap) {
                for (Map.Entry<String, Boolean> entry : dappConnectionMap.entrySet()) {
                    obj.put(entry.getKey(), entry.getValue());
                }
            }
            SPUtils sp = SPUtils.getInstance(this);
            sp.putString(PREF_DAPP_CONNECTION_MAP, obj.toString());
        } catch (Exception e) {
            // 保存失败，忽略
        }
    }

    /**
     * 从SharedPreferences加载DApp钱包类型映射表。
     */
    private void loadDappWalletTypeMap() {
        // Example: {"a.example":"LN","b.example":["BTC","LN"],"c.example":[]} loads as a.example →
        // {LN} and b.example → {BTC, LN}. c.example is skipped because its set is empty, and
        // values of any other JSON type are ignored as well. Any exception clears the whole map.
        try {
            SPUtils sp = SPUtils.getInstance(this);
            String json = sp.getString(PREF_DAPP_WALLET_TYPE_MAP, "{}");
            if (TextUtils.isEmpty(json)) {
                json = "{}";
            }
            JSONObject obj = new JSONObject(json);
            dappWalletTypeMap.clear();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Set<String> walletTypes = new HashSet<>();
                Object value = obj.get(key);
                if (value instanceof String) {
                    // 单个字符串
                    walletTypes.add((String) value);
                } else if (value instanceof JSONArray) {
                    // JSON数组
                    JSONArray arr = (JSONArray) value;
                    for (int i = 0; i < arr.length(); i++) {
                        walletTypes.add(arr.getString(i));
                    }
                }
                if (!walletTypes.isEmpty()) {
                    dappWalletTypeMap.put(key, walletTypes);
                }
            }
        } catch (Exception e) {
            dappWalletTypeMap.clear();
        }
    }

    /**
     * 保存DApp钱包类型映射表到SharedPreferences。
     */
    private void saveDappWalletTypeMap() {
        // Every set is written as a JSON array, the form loadDappWalletTypeMap reads back. HashSet
        // order is not fixed, so the order inside each array can vary between saves.
        try {
            JSONObject obj = new JSONObject();
            synchronized (dappWalletTypeMap) {
                for (Map.Entry<String, Set<String>> entry : dappWalletTypeMap.entrySet()) {
                    JSONArray arr = new JSONArray();
                    for (String walletType : entry.getValue()) {
                        arr.put(walletType);
                    }
                    obj.put(entry.getKey(), arr);
                }
            }
            SPUtils sp = SPUtils.getInstance(this);
            sp.putString(PREF_DAPP_WALLET_TYPE_MAP, obj.toString());
        } catch (Exception e) {
            // 保存失败，忽略
        }
    }

    /**
     * 获取当前页面域名。
     */
    private String getCurrentDomain() {
        // 优先使用缓存的域名，如果为空则从URL提取
        if (!TextUtils.isEmpty(currentDomain)) {
            // currentDomain is empty until the first onPageStarted, so early callers such as
            // initViews get the host of the intent URL instead.
            return currentDomain;
        }
        return extractDomainFromUrl(this.url);
    }

    /**
     * 从URL提取域名（不包括端口）
     */
    private String extractDomainFromUrl(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            return host != null ? host : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据映射表和当前页面域名更新图标显示。
     * 如果当前域名对应的钱包类型映射表为空，则图标默认不可见
     */
    private void updateIvSwitchVisibilityForCurrentDomain() {
        // Called from WebViewClient callbacks and the menu. Routing through runOnUiThread keeps
        // the view updates on the UI thread whichever thread calls it.
        runOnUiThread(() -> {
            setIvSwitchIcon();
        });
    }


    /**
     * 处理signPsbt请求。
     * 封装JSON解析、参数构造和事件发送，并在bridge回调中处理校验和回调发送。
     * 
     * @param messageWhat EventBus消息类型
     * @param callbackId JS callback ID
     * @param argsJson 原始JSON参数数组字符串
     */
    private void processSignPsbt(int messageWhat, String callbackId, String argsJson) {
        // The key matches the one handleSignPsbtMessage registered, so the put below overwrites
        // that same entry. argsJson is [psbt] or [psbt, opts]. When opts is absent, JSONObject.put
        // with a null value removes "opts" rather than storing null. A second element that is not
        // an object, as in ["<psbt>", 5], throws and rejects with "Invalid JSON input".
        final String key = "signPsbt" + callbackId;
        try {
            JSONArray arr = new JSONArray(argsJson);
            String psbtBase64 = arr.getString(0);
            JSONObject params = new JSONObject();
            params.put("psbt", psbtBase64);
            params.put("opts", arr.length() > 1 ? arr.getJSONObject(1) : null);
            pendingCallbacks.put(key, callbackId);
            // The reply must be a JSON object with success, data and msg. String data is sent
            // quoted, and array data is sent raw. Any other data type leaves dataJson as "", which
            // is quoted and resolves the page with an empty string. A missing "msg" throws, so the
            // call rejects even when success is true.
            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    String result = msg.obj.toString();
                    Log.i("signPsbtCallback---", result);
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        boolean success = resultObj.getBoolean("success");
                        Object data = resultObj.get("data");
                        String dataJson = "";
                        boolean isJsonType = true;
                        if (data instanceof String) {
                            dataJson = data.toString();
                        } else if (data instanceof JSONArray) {
                            dataJson = resultObj.getJSONArray("data").toString();
                            isJsonType = false;
                        }
                        String resultMsg = resultObj.getString("msg");

                        if (success) {
                            sendJsCallback(key, dataJson, isJsonType);
                        } else {
                            sendJsCallbackError(key, resultMsg);
                        }
                    } catch (JSONException e) {
                        Log.e("signPsbtCallback", "signPsbt error", e);
                        sendJsCallbackError(key, e.getMessage());
                    }
                }
            });
            message.what = messageWhat;
            // The signing event carries the parsed {psbt, opts} object, not the raw argument
            // string.
            message.obj = params;
            EventBus.getDefault().post(message);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid signPsbt argsJson", e);
            sendJsCallbackError(key, "Invalid JSON input");
        }
    }


    SignDetailsDialog dialog;

    /**
     * Bridge calls arrive on a background thread, so the dialog is shown and filled on the UI
     * thread. Confirm and close simply run the given runnables.
     */
    void showConfirmDialog(String address, String content, Runnable onConfirm, Runnable onCancel) {
        runOnUiThread(() -> {
            dialog.show();
            dialog.setWalletAddress(address);
            dialog.setSignContent(content);
            dialog.setOnConfirmClickListener(onConfirm::run);
            dialog.setOnCloseClickListener(onCancel::run);
        });
    }

    /**
     * The key is registered before parsing, so a bad argument string can still be rejected.
     * argsJson is [message]. Confirm posts the message text and sends the reply's string form raw,
     * so it must already be a valid JS expression. Cancel rejects with "refuse to sign". A reply
     * that arrives after cancelling finds no key and is dropped.
     */
    void handleSignMessage(int messageWhat, String address, String callbackId, String argsJson) {
        final String key = "signMessage" + callbackId;
        pendingCallbacks.put(key, callbackId);
        String signContent;
        try {
            JSONArray arr = new JSONArray(argsJson);
            signContent = arr.getString(0);
        } catch (Exception e) {
            Log.e(TAG, "get sign message arg", e);
            sendJsCallbackError(key, "Invalid JSON input");
            return;
        }

        Runnable onConfirm = () -> {
            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    String result = msg.obj.toString();
                    sendJsCallback(key, result, false);
                }
            });
            message.what = messageWhat;
            message.obj = signContent;
            EventBus.getDefault().post(message);
        };
        Runnable onCancel = () -> {
            sendJsCallbackError(key, "refuse to sign");
        };
        showConfirmDialog(address, signContent, onConfirm, onCancel);
    }

    /**
     * Parses the arguments only to show the PSBT in the dialog. On confirm, processSignPsbt
     * re-parses the full argument string and posts the signing event.
     */
    void handleSignPsbtMessage(int messageWhat, String address, String callbackId, String argsJson) {
        final String key = "signPsbt" + callbackId;
        pendingCallbacks.put(key, callbackId);
        try {
            JSONArray arr = new JSONArray(argsJson);
            String psbtBase64 = arr.getString(0);

            Runnable onConfirm = () -> {
                processSignPsbt(messageWhat, callbackId, argsJson);
            };
            Runnable onCancel = () -> {
                sendJsCallbackError(key, "refuse to sign");
            };
            showConfirmDialog(address, psbtBase64, onConfirm, onCancel);
        } catch (Exception e) {
            sendJsCallbackError(key, "Invalid JSON input");
        }
    }

    /**
     * The address comes from the account lookup in postMessageForGetAccount, not from the page's
     * arguments. The UTXO URL is built from the BuildConfig base URL plus
     * "/api/address/<address>/utxo".
     */
    private void handleGetBiHelixBalance(String callbackId, String walletAddress) {
        final String key = "getBiHelixBalance" + callbackId;
        pendingCallbacks.put(key, callbackId);

        String baseUrl = BuildConfig.MEMPOOL_SPACE_URL;
        String url = baseUrl + "/api/address/" + walletAddress + "/utxo";

        Consumer<String> failedConsumer = new Consumer<String>() {
            @Override
            public void accept(String msg) {
                sendJsCallbackError(key, msg);
            }
        };
        Consumer<List<MempoolBalanceUtxo>> successConsumer = new Consumer<List<MempoolBalanceUtxo>>() {
            @Override
            public void accept(List<MempoolBalanceUtxo> utxoList) {
                try {
                    // Sums UTXO values split by status.confirmed. For example, confirmed 1000 and
                    // 500 plus unconfirmed 200 give confirmed 1500, unconfirmed 200 and total
                    // 1700. An empty list gives all zeros. A UTXO without a status throws and is
                    // rejected through failedConsumer.
                    long confirmed = utxoList.stream()
                            .filter(utxo -> utxo.status.confirmed)
                            .map(utxo -> utxo.value)
                            .reduce(Long::sum)
                            .orElse(0L);
                    long unconfirmed = utxoList.stream()
                            .filter(utxo -> !utxo.status.confirmed)
                            .map(utxo -> utxo.value)
                            .reduce(Long::sum)
                            .orElse(0L);
                    long total = confirmed + unconfirmed;
                    Balance balance = new Balance();
                    balance.confirmed = confirmed;
                    balance.unconfirmed = unconfirmed;
                    balance.total = total;
                    String dataJson = JsonUtil.serialize(balance);
                    sendJsCallback(key, dataJson, false);
                } catch (Exception e) {
                    Log.e(TAG, key, e);
                    failedConsumer.accept(e.getMessage());
                }
            }
        };

        NetworkTools.get(url, failedConsumer, successConsumer,
                new TypeReference<List<MempoolBalanceUtxo>>() {
                });
    }

    /**
     * EventBus delivers every posted Message to this subscriber, including the requests this
     * activity posts itself. Only the what codes listed below do anything. Runs on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message message) {
        String result = String.valueOf(message.obj);
        // Removes one pair of outer quotes, so a reply of "\"true\"" compares equal to "true". A
        // null obj becomes "null".
        result = this.cleanJsonString(result);
        switch (message.what) {
            // If the gesture was not chosen from the LN password dialog, the stored connect action
            // is dropped, so a later password result cannot start an LN connection.
            case Constants.EVENT_BUS_GESTURE_SUCCESS -> {
                // 手势不是在LN连接的密码弹窗中选择的
                if (lnPasswordDialog == null || !lnPasswordDialog.isShowing()) {
                    lnConnectOnGesture = null;
                }
                // 密码只由钱包页校验（BaseWebViewActivity 收到 1011 后发出 1009），不问这里的 DApp 页面
            }
            // Connects only when a connect action is pending and the check returned "true", then
            // clears it so the connection runs once.
            case Constants.EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK -> {
                if (lnConnectOnGesture != null && "true".equals(result)) {
                    lnConnectOnGesture.run();
                    lnConnectOnGesture = null;
                }
            }
            // Rejects the newest pending send page with "canceled". The prefix "lnSend" covers
            // lnSendSats, lnSendToken and lnSendNFT. Example: with keys [lnSendSats7,
            // openBtcPayForSignedPsbt9] pending, callback 9 is rejected. The stream runs under the
            // map's lock, because iterating a synchronizedMap needs it.
            case Constants.EVENT_BUS_FINISH_H5_ACTIVITY -> {
                if (pendingCallbacks == null || pendingCallbacks.isEmpty())
                    return;
                // 被取消的是最近一次打开的发送页
                String btcCallback;
                synchronized (pendingCallbacks) {
                    btcCallback = pendingCallbacks.keySet().stream()
                            .filter(key -> key.startsWith("openBtcPayForSignedPsbt") || key.startsWith("lnSend"))
                            .reduce((a, b) -> b).orElse(null);
                }
                if (TextUtils.isEmpty(btcCallback))
                    return;
                sendJsCallbackError(btcCallback, "canceled");
            }
            // The new address is wrapped in a one-element list and sent as the LN accountsChanged
            // payload. An empty address sends nothing.
            case Constants.EVENT_BUS_LN_WALLET_SWITCHED -> {
                // LN钱包切换事件：emit accountsChanged
                String newAddress = (String) message.obj;
                if (!TextUtils.isEmpty(newAddress)) {
                    List<String> accounts = Arrays.asList(newAddress);
                    emitLnAccountsChangedEvent(accounts);
                    Log.i(TAG, "LN wallet switched to: " + newAddress + ", emitted accountsChanged event");
                }
            }
            // Same as the LN case, but emitted on the BTC-side namespace through
            // emitUnisatAccountsChangedEvent.
            case Constants.EVENT_BUS_BTC_WALLET_SWITCHED -> {
                // BTC钱包切换事件：emit accountsChanged
                String newBtcAddress = (String) message.obj;
                if (!TextUtils.isEmpty(newBtcAddress)) {
                    List<String> accounts = Arrays.asList(newBtcAddress);
                    emitUnisatAccountsChangedEvent(accounts);
                    Log.i(TAG, "BTC wallet switched to: " + newBtcAddress + ", emitted accountsChanged event");
                }
            }
        }
    }

    /**
     * Strips only one outer pair of double quotes and does not unescape anything inside. "\"abc\""
     * becomes abc. A lone "\"" starts and ends with a quote but has length 1, so the length test
     * stops substring(1, 0) from throwing and it is returned unchanged.
     */
    private String cleanJsonString(String str) {
        if (str == null) return "";
        str = str.trim();
        if (str.startsWith("\"") && str.endsWith("\"") && str.length() >= 2) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Removing the key makes later replies for the same call no-ops. With isJsonString true, the
     * result is quoted as a JS string literal; for example, getNetwork yields
     * _resolveCallback("<id>", "release"). With false, it is inserted raw, so it must already be
     * valid JSON or JS. evaluateJavascript is called from the WebView's own thread through post.
     */
    private void sendJsCallback(String key, String result, boolean isJsonString) {
        String callbackId = pendingCallbacks.get(key);
        if (TextUtils.isEmpty(callbackId))
            return;
        pendingCallbacks.remove(key);

        if (isJsonString) {
            result = JSONObject.quote(result);
        }
        String jsCallback = String.format("window.bitpocket._resolveCallback(%s, %s);",
                JSONObject.quote(callbackId), result);
        Log.i("sendJsCallback", jsCallback);
        runOnUiThread(() -> {
            webView.post(() -> {
                webView.evaluateJavascript(jsCallback, null);
            });
        });
    }

    /**
     * Follows the same lookup-and-remove rule as sendJsCallback. Both the id and the message are
     * quoted, so any error text becomes a plain string argument. webView.post can be called from
     * any thread.
     */
    private void sendJsCallbackError(String key, String errorMsg) {
        String callbackId = pendingCallbacks.get(key);
        if (TextUtils.isEmpty(callbackId))
            return;
        pendingCallbacks.remove(key);
        // 转义错误信息，避免注入脚本
        String jsCallback = String.format(
                "window.bitpocket._rejectCallback(%s , %s);",
                JSONObject.quote(callbackId), JSONObject.quote(errorMsg));

        webView.post(() -> {
            webView.evaluateJavascript(jsCallback, null);
        });
    }

    /**
     * Chooses which handler postMessageForGetAccount runs once the address is known. Its name()
     * also forms the error key when that lookup fails.
     */
    enum MethodEnum {
        SIGN_PSBT,
        SIGN_MSG,
        GET_BIHELIX_BALANCE
    }

    /**
     * Page scripts call these methods with (callbackId, argsJson) on the WebView's background
     * thread, so any UI work inside goes through runOnUiThread or a main-looper Handler.
     */
    public class BitPocketJSBridge {
        /**
         * Posts only when the key is still pending. The Message has no target handler, so this
         * path carries no reply.
         */
        private void postEvent(String key, int what, Object obj) {
            String callbackId = pendingCallbacks.get(key);
            if (callbackId != null) {
                Message message = Message.obtain();
                message.what = what;
                message.obj = obj;
                EventBus.getDefault().post(message);
            }
        }

        /**
         * Goes straight to getAccounts; there is no separate consent step for the BTC side.
         */
        @JavascriptInterface
        public void requestAccounts(String callbackId, String argsJson) {
            getAccounts(callbackId, argsJson);
        }

        @JavascriptInterface
        public void getAccounts(String callbackId, String argsJson) {
            // The reply's "data" array is passed raw. saveDomainConnectStatus runs after either
            // outcome, marking the current domain as BTC-connected.
            final String key = "getAccounts" + callbackId;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_BITPOCKET_GETACCOUNT, message -> {
                String result = String.valueOf(message.obj);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String dataJson = jsonObject.getJSONArray("data").toString();
                    sendJsCallback(key, dataJson, false);
                } catch (Exception e) {
                    Log.e(TAG, "getAccounts回调结果解析异常", e);
                    sendJsCallbackError(key, e.getMessage());
                }
                saveDomainConnectStatus();
            });
        }

        /**
         * The no-argument form always records the "BTC" type.
         */
        private void saveDomainConnectStatus() {
            saveDomainConnectStatus("BTC");
        }
        
        /**
         * An empty domain changes nothing. Otherwise the domain is flagged connected and the type
         * is added to its set; the HashSet ignores repeats. Example: {"BTC"} plus an LN connect
         * becomes {"BTC","LN"}. Both maps are then saved and the icons refreshed on the UI thread.
         */
        private void saveDomainConnectStatus(String walletType) {
            String domain = getCurrentDomain();
            if (!TextUtils.isEmpty(domain)) {
                dappConnectionMap.put(domain, true);
                // 更新钱包类型映射表
                Set<String> walletTypes = dappWalletTypeMap.get(domain);
                if (walletTypes == null) {
                    walletTypes = new HashSet<>();
                    dappWalletTypeMap.put(domain, walletTypes);
                }
                // 将该钱包类型添加到映射表中
                walletTypes.add(walletType);
                saveDappConnectionMap();
                saveDappWalletTypeMap();
                // 更新图标显示
                runOnUiThread(() -> setIvSwitchIcon());
            }
        }

        /**
         * Same flow and reply shape as getAccounts, but with the
         * EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT event. The pending key uses the "getAccounts"
         * prefix.
         */
        @JavascriptInterface
        public void getBiHelixAccounts(String callbackId, String argsJson) {
            final String key = "getAccounts" + callbackId;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT, message -> {
                String result = String.valueOf(message.obj);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String dataJson = jsonObject.getJSONArray("data").toString();
                    sendJsCallback(key, dataJson, false);
                } catch (Exception e) {
                    Log.e(TAG, "getAccounts回调结果解析异常", e);
                    sendJsCallbackError(key, e.getMessage());
                }
                saveDomainConnectStatus();
            });
        }

        @JavascriptInterface
        public void getNetwork(String callbackId, String argsJson) {
            // Answers at once with the string "release" and posts nothing. The key has no callback
            // id, but the put and the send happen back to back.
            final String key = "getNetwork";
            pendingCallbacks.put(key, callbackId);
            sendJsCallback(key, "release", true);
        }

        @JavascriptInterface
        public void switchNetwork(String callbackId, String argsJson) {
            // Posts nothing and resolves with the string "true", not the boolean, because
            // isJsonString is true.
            final String key = "switchNetwork";
            pendingCallbacks.put(key, callbackId);
            sendJsCallback(key, "true", true);
        }

        /**
         * The reply's string form is inserted raw into the resolve call.
         */
        @JavascriptInterface
        public void getPublicKey(String callbackId, String argsJson) {
            Log.i(TAG, "getPublicKey: " + callbackId);
            final String key = "getPublicKey" + callbackId;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_BITPOCKET_GETPUBLICKEY, message -> {
                sendJsCallback(key, message.obj.toString(), false);
            });
        }

        /**
         * Uses its own event but shares the "getPublicKey" key prefix with getPublicKey.
         */
        @JavascriptInterface
        public void getBiHelixPublicKey(String callbackId, String argsJson) {
            Log.i(TAG, "getBiHelixPublicKey: " + callbackId);
            final String key = "getPublicKey" + callbackId;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_BITPOCKET_GETBIHELIXPUBLICKEY, message -> {
                sendJsCallback(key, message.obj.toString(), false);
            });
        }

        /**
         * Looks up the address through the common account event, then signs with the
         * EVENT_BUS_BITPOCKET_SIGNMESSAGE event after the user confirms.
         */
        @JavascriptInterface
        public void signMessage(String callbackId, String argsJson) {
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_SIGNMESSAGE, MethodEnum.SIGN_MSG, callbackId, argsJson);
        }

        /**
         * Takes the address from the getBiHelix account event rather than the common one.
         */
        @JavascriptInterface
        public void biHelixSignMessage(String callbackId, String argsJson) {
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_BIHELIXSIGNMESSAGE, MethodEnum.SIGN_MSG, callbackId, argsJson);
        }

        /**
         * Same two-stage flow as signMessage, but ending in processSignPsbt with the
         * EVENT_BUS_BITPOCKET_SIGN_PSBT event.
         */
        @JavascriptInterface
        public void signPsbt(String callbackId, String argsJson) {
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_SIGN_PSBT, MethodEnum.SIGN_PSBT, callbackId, argsJson);
        }

        /**
         * Differs from signPsbt only in the event posted after confirmation.
         */
        @JavascriptInterface
        public void signTAPsbt(String callbackId, String argsJson) {
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_SIGN_TA_PSBT, MethodEnum.SIGN_PSBT, callbackId, argsJson);
        }

        /**
         * Uses the getBiHelix account event for the address and its own signing event.
         */
        @JavascriptInterface
        public void biHelixSignPsbt(String callbackId, String argsJson) {
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_BIHELIX_SIGN_PSBT, MethodEnum.SIGN_PSBT, callbackId, argsJson);
        }

        /**
         * Fetches the address through the account event, then queries the UTXOs directly; the
         * posted balance event number is passed along but handleGetBiHelixBalance does not use it.
         */
        @JavascriptInterface
        public void getBiHelixBalance(String callbackId, String argsJson) {
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_GET_BIHELIX_BALANCE, MethodEnum.GET_BIHELIX_BALANCE, callbackId, argsJson);
        }

        /**
         * Held per bridge instance, and each activity creates one bridge. lastUpdateOn is stamped
         * when a fetch succeeds.
         */
        private BtcPrices btcPricesCache;

        @JavascriptInterface
        public void getBtcPrices(String callbackId, String argsJson) {
            final String key = "getBtcPrices" + callbackId;
            pendingCallbacks.put(key, callbackId);

            // Five minutes is 300000 ms. Example: fetched at T, a call at T+200000 has checkPoint
            // T−100000 < T and is served from the cache; a call at T+400000 has checkPoint
            // T+100000, which is not earlier, so it refetches.
            long checkPoint = System.currentTimeMillis() - 5 * 60 * 1000;
            if (btcPricesCache != null && checkPoint < btcPricesCache.lastUpdateOn) {
                String dataJson = JsonUtil.serialize(btcPricesCache);
                sendJsCallback(key, dataJson, false);
                return;
            }

            Consumer<String> onFailed = (msg) -> {
                sendJsCallbackError(key, msg);
            };
            Consumer<BtcPrices> onSuccess = (btcPrices) -> {
                String dataJson = JsonUtil.serialize(btcPrices);
                btcPricesCache = btcPrices;
                btcPricesCache.lastUpdateOn = System.currentTimeMillis();
                sendJsCallback(key, dataJson, false);
            };

            // A fixed public prices endpoint, unlike the UTXO lookup, which uses the BuildConfig
            // base URL.
            String url = "https://mempool.space/api/v1/prices";

            NetworkTools.get(url, onFailed, onSuccess, new TypeReference<BtcPrices>() {
            });
        }


        /**
         * Same flow as signMessage, with the EVENT_BUS_BITPOCKET_SIGN_TA_MESSAGE event after
         * confirmation.
         */
        @JavascriptInterface
        public void signTAMessage(String callbackId, String argsJson) {
            postMessageForGetAccount(Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT,
                    Constants.EVENT_BUS_BITPOCKET_SIGN_TA_MESSAGE, MethodEnum.SIGN_MSG, callbackId, argsJson);
        }

        /**
         * Forwards the raw argument string. The reply is sent raw. If the send page closes first,
         * the EVENT_BUS_FINISH_H5_ACTIVITY case rejects this key with "canceled".
         */
        @JavascriptInterface
        public void openBtcPayForSignedPsbt(String callbackId, String argsJson) {
            String key = "openBtcPayForSignedPsbt" + callbackId;
            Log.i("openBtcPayForSignedPsbt", callbackId + "  " + argsJson) ;
            pendingCallbacks.put(key, callbackId);

            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    sendJsCallback(key, msg.obj.toString(), false);
                }
            });
            message.what = Constants.EVENT_BUS_BITPOCKET_OPEN_BTCPAY_FOR_SIGNED_PSBT;
            message.obj = argsJson;
            EventBus.getDefault().post(message);
        }
        
        /**
         * Same forwarding pattern as openBtcPayForSignedPsbt, but its prefix is not in the cancel
         * filter, so only a reply settles it.
         */
        @JavascriptInterface
        public void pushPsbt(String callbackId, String argsJson) {
            String key = "pushPsbt" + callbackId;
            pendingCallbacks.put(key, callbackId);

            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    sendJsCallback(key, msg.obj.toString(), false);
                }
            });
            message.what = Constants.EVENT_BUS_BITPOCKET_PUSH_PSBT;
            message.obj = argsJson;
            EventBus.getDefault().post(message);
        }

        /**
         * Stage one posts the account event with no payload. The reply must contain a "data"
         * array, whose first element is taken as the address. Any failure, such as a missing or
         * empty array, registers method.name()+callbackId (for example "SIGN_PSBT5") just before
         * rejecting, so the error reaches the page.
         */
        void postMessageForGetAccount(int getAccountType, int actualCalledH5Method, MethodEnum method,
                                      String callbackId, String argsJson) {
            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    try {
                        JSONObject jsonObject = new JSONObject(String.valueOf(msg.obj));
                        String address = jsonObject.getJSONArray("data").getString(0);
                        if (method == MethodEnum.SIGN_PSBT) {
                            handleSignPsbtMessage(actualCalledH5Method, address, callbackId, argsJson);
                        } else if (method == MethodEnum.GET_BIHELIX_BALANCE) {
                            handleGetBiHelixBalance(callbackId, address);
                        } else if (method == MethodEnum.SIGN_MSG) {
                            handleSignMessage(actualCalledH5Method, address, callbackId, argsJson);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error when process getAccount", e);
                        pendingCallbacks.put(method.name() + callbackId, callbackId);
                        sendJsCallbackError(method.name() + callbackId, e.getMessage());
                    }
                }
            });
            message.what = getAccountType;
            EventBus.getDefault().post(message);
        }

        /**
         * The reply's string form goes back raw.
         */
        @JavascriptInterface
        public void getWalletId(String callbackId, String argsJson) {
            final String key = "getWalletId" + callbackId;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_BITPOCKET_GET_WALLET_ID, message -> {
                String walletId = message.obj.toString();
                sendJsCallback(key, walletId, false);
            });
        }

        /**
         * The reply's outer quotes are stripped and the text is then re-quoted as a JS string, so
         * "\"abc\"" reaches the page as "abc".
         */
        @JavascriptInterface
        public void getBiHelixDescriptor(String callbackId, String argsJson) {
            Log.e(TAG, "getBiHelixDescriptor");
            final String key = "getBiHelixDescriptor" + callbackId;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_BITPOCKET_GET_BIHELIX_DESCRIPTOR,
                    message -> {
                        String dataJson = cleanJsonString(message.obj.toString());
                        Log.i("getBiHelixDescriptorCallBack---", dataJson);
                        sendJsCallback(key, dataJson, true);
                    });
        }

        /**
         * The balance reply's string form is inserted raw.
         */
        @JavascriptInterface
        public void getBalance(String callbackId, String argsJson) {
            Log.i(TAG, "getBalance: " + callbackId);
            final String key = "getBalance" + callbackId;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_BITPOCKET_GETBALANCE,
                    message -> {
                        sendJsCallback(key, message.obj.toString(), false);
                    });
        }

        // ==================== LN 相关函数 ====================

        @JavascriptInterface
        public void lnRequestAccounts(String callbackId, String argsJson) {
            // An authorized domain goes straight to lnGetAccounts. Otherwise the UI thread shows a
            // connection prompt for the domain captured at call time. Confirming leads to the
            // password dialog, and declining registers and rejects the "lnRequestAccounts" key
            // with "refuse to connect".
            Log.i(TAG, "lnRequestAccounts: " + callbackId);
            String domain = getCurrentDomain();
            if (isLnAuthorized(domain)) {
                lnGetAccounts(callbackId, argsJson);
            } else {
                runOnUiThread(() -> {
                    ConnectionConfirmDialog connectionDialog = new ConnectionConfirmDialog(DiscoverActivity.this, domain);
                    connectionDialog.setOnConnectionConfirmListener(new ConnectionConfirmDialog.OnConnectionConfirmListener() {
                        @Override
                        public void onConnectionConfirmed() {
                            showPasswordDialog(callbackId, argsJson);
                        }

                        @Override
                        public void onConnectionCancelled() {
                            // 用户拒绝连接
                            pendingCallbacks.put("lnRequestAccounts" + callbackId, callbackId);
                            sendJsCallbackError("lnRequestAccounts" + callbackId, "refuse to connect");
                        }
                    });
                    connectionDialog.show();
                });
            }
        }

        /**
         * The connect action records the LN type before calling lnGetAccounts, so checkLnAuth
         * inside it passes. A wrong password shows an error and leaves the dialog open. The dialog
         * and the action are stored in fields so a gesture check handled in onMessageEvent can
         * finish the same connection.
         */
        private void showPasswordDialog(String callbackId, String argsJson) {
            PasswordConfirmDialog passwordDialog = new PasswordConfirmDialog(DiscoverActivity.this);
            Runnable connect = () -> {
                saveDomainConnectStatus("LN");
                lnGetAccounts(callbackId, argsJson);
            };
            lnPasswordDialog = passwordDialog;
            lnConnectOnGesture = connect;
            passwordDialog.setOnPasswordConfirmListener(password -> {
                Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        super.handleMessage(msg);
                        String result = (String) msg.obj;
                        if ("true".equals(result)) {
                            connect.run();
                            passwordDialog.dismiss();
                        } else {
                            passwordDialog.showErrorMessage(getString(R.string.password_incorrect));
                        }
                    }
                });
                message.what = Constants.EVENT_BUS_BITPOCKET_CHECKPWD;
                message.obj = password;
                EventBus.getDefault().post(message);
            });
            // Closing the dialog without connecting rejects the request, registering the key first
            // so the rejection is delivered.
            passwordDialog.setOnCancelListener(dialog -> {
                // 用户关闭密码弹窗，也算拒绝连接
                pendingCallbacks.put("lnRequestAccounts" + callbackId, callbackId);
                sendJsCallbackError("lnRequestAccounts" + callbackId, "refuse to connect");
            });
            passwordDialog.show();
        }

        @JavascriptInterface
        public void lnGetAccounts(String callbackId, String argsJson) {
            Log.i(TAG, "lnGetAccounts: " + callbackId);
            // Unlike getAccounts, a reply that cannot be parsed is sent back raw instead of
            // rejected. The call also does not mark the domain connected.
            final String key = "lnGetAccounts" + callbackId;
            if (!checkLnAuth(callbackId, key)) return;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_LN_GET_ACCOUNTS, message -> {
                String result = String.valueOf(message.obj);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String dataJson = jsonObject.getJSONArray("data").toString();
                    sendJsCallback(key, dataJson, false);
                } catch (Exception e) {
                    Log.e(TAG, "lnGetAccounts回调结果解析异常", e);
                    sendJsCallback(key, result, false);
                }
            });
        }

        @JavascriptInterface
        public void lnGetBalance(String callbackId, String argsJson) {
            Log.i(TAG, "lnGetBalance: " + callbackId);
            // Requires LN authorization. The reply is unpacked by sendLnJsCallBack's success, data
            // and msg rules.
            final String key = "lnGetBalance" + callbackId;
            if (!checkLnAuth(callbackId, key)) return;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_LN_GET_BALANCE, message -> {
                String result = message.obj.toString();
                sendLnJsCallBack(key, result);
            });
        }

        @JavascriptInterface
        public void lnGetTokenList(String callbackId, String argsJson) {
            Log.i(TAG, "lnGetTokenList: " + callbackId);
            // Same authorization check and reply handling as lnGetBalance, with the token list
            // event.
            final String key = "lnGetTokenList" + callbackId;
            if (!checkLnAuth(callbackId, key)) return;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_LN_GET_TOKEN_LIST, message -> {
                String result = message.obj.toString();
                sendLnJsCallBack(key, result);
            });
        }

        @JavascriptInterface
        public void lnGetNFTList(String callbackId, String argsJson) {
            Log.i(TAG, "lnGetNFTList: " + callbackId);
            // Same authorization check and reply handling as lnGetBalance, with the NFT list
            // event.
            final String key = "lnGetNFTList" + callbackId;
            if (!checkLnAuth(callbackId, key)) return;
            handleAsyncCallWithLocalCallback(key, callbackId, Constants.EVENT_BUS_LN_GET_NFT_LIST, message -> {
                String result = message.obj.toString();
                sendLnJsCallBack(key, result);
            });
        }

        @JavascriptInterface
        public void lnGetAssetMetaInfo(String callbackId, String argsJson) {
            Log.i(TAG, "lnGetAssetMetaInfo: " + callbackId + " args: " + argsJson);
            // Unlike the other LN queries, this one forwards the page's raw arguments as the event
            // payload.
            final String key = "lnGetAssetMetaInfo" + callbackId;
            if (!checkLnAuth(callbackId, key)) return;
            pendingCallbacks.put(key, callbackId);
            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    String result = msg.obj.toString();
                    sendLnJsCallBack(key, result);
                }
            });
            message.what = Constants.EVENT_BUS_LN_GET_ASSET_META_INFO;
            message.obj = argsJson;
            EventBus.getDefault().post(message);
        }

        @JavascriptInterface
        public void lnSendSats(String callbackId, String argsJson) {
            // Forwards the raw arguments. The reply goes back raw. The "lnSend" prefix lets the
            // cancel event reject it with "canceled".
            final String key = "lnSendSats" + callbackId;
            Log.i("lnSendSats", callbackId + "  " + argsJson);
            if (!checkLnAuth(callbackId, key)) return;
            pendingCallbacks.put(key, callbackId);

            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    sendJsCallback(key, msg.obj.toString(), false);
                }
            });
            message.what = Constants.EVENT_BUS_LN_SEND_SATS;
            message.obj = argsJson;
            EventBus.getDefault().post(message);
        }

        @JavascriptInterface
        public void lnSendToken(String callbackId, String argsJson) {
            // Same as lnSendSats, with the token send event.
            final String key = "lnSendToken" + callbackId;
            Log.i("lnSendToken", callbackId + "  " + argsJson);
            if (!checkLnAuth(callbackId, key)) return;
            pendingCallbacks.put(key, callbackId);

            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    sendJsCallback(key, msg.obj.toString(), false);
                }
            });
            message.what = Constants.EVENT_BUS_LN_SEND_TOKEN;
            message.obj = argsJson;
            EventBus.getDefault().post(message);
        }

        @JavascriptInterface
        public void lnSendNFT(String callbackId, String argsJson) {
            // Same as lnSendSats, with the NFT send event.
            final String key = "lnSendNFT" + callbackId;
            Log.i("lnSendNFT", callbackId + "  " + argsJson);
            if (!checkLnAuth(callbackId, key)) return;
            pendingCallbacks.put(key, callbackId);

            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    sendJsCallback(key, msg.obj.toString(), false);
                }
            });
            message.what = Constants.EVENT_BUS_LN_SEND_NFT;
            message.obj = argsJson;
            EventBus.getDefault().post(message);
        }

        /**
         * Removes only the LN type. The domain's entries in both maps are dropped only when its
         * set becomes empty, so {"BTC","LN"} becomes {"BTC"} and stays flagged connected. Needs no
         * authorization, and always resolves with the string "true", even when there is no domain.
         */
        @JavascriptInterface
        public void lnDisconnect(String callbackId, String argsJson) {
            // 取消当前 domain 的链接状态，并更新钱包类型映射表
            String domain = getCurrentDomain();
            if (!TextUtils.isEmpty(domain)) {
                // 从映射表中移除 LN 钱包类型
                Set<String> walletTypes = dappWalletTypeMap.get(domain);
                if (walletTypes != null) {
                    walletTypes.remove("LN");
                    // 如果映射表为空，移除整个条目
                    if (walletTypes.isEmpty()) {
                        dappConnectionMap.remove(domain);
                        dappWalletTypeMap.remove(domain);
                    }
                    saveDappConnectionMap();
                    saveDappWalletTypeMap();
                }
                // 更新图标显示
                runOnUiThread(() -> setIvSwitchIcon());
            }
            final String key = "lnDisconnect";
            pendingCallbacks.put(key, callbackId);
            sendJsCallback(key, "true", true);
        }

        // =====================================================

        private boolean checkLnAuth(String callbackId, String key) {
            // On failure it registers the key before rejecting, so the page receives the error;
            // returning false stops the caller before any event is posted.
            String domain = getCurrentDomain();
            if (!isLnAuthorized(domain)) {
                pendingCallbacks.put(key, callbackId);
                sendJsCallbackError(key, "Unauthorized, call requestAccounts() first.");
                return false;
            }
            return true;
        }

        /**
         * All three must hold: a non-empty domain, a connection flag of true, and "LN" in its set.
         * A domain flagged true with only {"BTC"} is not authorized.
         */
        private boolean isLnAuthorized(String domain) {
            Set<String> walletTypes = dappWalletTypeMap.get(domain);
            return !TextUtils.isEmpty(domain)
                    && Boolean.TRUE.equals(dappConnectionMap.get(domain))
                    && walletTypes != null && walletTypes.contains("LN");
        }

        /**
         * Registers the key, then posts an empty Message whose target is a main-looper Handler.
         * When a receiver dispatches the reply to that target, the consumer runs on the main
         * thread.
         */
        private void handleAsyncCallWithLocalCallback(String key, String callbackId, int what,
                                                      Consumer<Message> messageConsumer) {
            pendingCallbacks.put(key, callbackId);
            Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    messageConsumer.accept(msg);
                }
            });
            message.what = what;
            EventBus.getDefault().post(message);
        }
    }

    /**
     * Unregistering stops event delivery to a finished activity before the WebView is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        webView.destroy();
    }

    /**
     * Steps back through page history first, and only leaves the activity when there is no page to
     * go back to.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Disabled buttons are dimmed to 30% alpha instead of being hidden.
     */
    private void updateNavigationButtons() {
        btnBack.setEnabled(webView.canGoBack());
        btnBack.setAlpha(webView.canGoBack() ? 1.0f : 0.3f);
        btnForward.setEnabled(webView.canGoForward());
        btnForward.setAlpha(webView.canGoForward() ? 1.0f : 0.3f);
    }

    /**
     * The dialog is shown before its listener is attached, and each tap builds a new dialog.
     */
    private void showMorePopupMenu() {
        MoreMenuDialog dialog = new MoreMenuDialog(this);
        dialog.show();
        dialog.setOnMenuClickListener(new MoreMenuDialog.OnMenuClickListener() {
            @Override
            public void onCopyClicked() {
                String currentUrl = webView.getUrl();
                Utils.copyToClipboard(DiscoverActivity.this, "current url", currentUrl);
                Toast.makeText(DiscoverActivity.this, "URL copied to clipboard", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClearClicked() {
                // Forgets both connection records for the domain. The script then clears
                // localStorage and sessionStorage for the current page origin, and Cache Storage
                // only where the page defines caches.
                String domain = getCurrentDomain();
                if (!TextUtils.isEmpty(domain)) {
                    dappConnectionMap.remove(domain);
                    dappWalletTypeMap.remove(domain);
                    saveDappConnectionMap();
                    saveDappWalletTypeMap();
                }
                String clearCache = "(function() {" +
                        "localStorage.clear();" +
                        "sessionStorage.clear();" +
                        "caches && caches.keys().then(function(names) {" +
                        "  for (let name of names) caches.delete(name);" +
                        "});" +
                        "})()";
                webView.evaluateJavascript(clearCache, value -> {
                    Toast.makeText(DiscoverActivity.this, "Cache cleared", Toast.LENGTH_SHORT).show();
                    updateIvSwitchVisibilityForCurrentDomain();
                    // Reloads the URL the activity was started with, not the page currently shown.
                    webView.loadUrl(url);
                });
            }

            @Override
            public void onHomeClicked() {
                finish();
            }
        });
    }

    /**
     * The accounts list becomes a JSON array literal, such as ["addr"]. The script checks that
     * each part of the LN emitter exists, so a page without the injected script does nothing.
     */
    public void emitLnAccountsChangedEvent(List<String> accounts) {
        runOnUiThread(() -> {
            try {
                String js = String.format(
                        "if (window.bitpocket && window.bitpocket.ln && window.bitpocket.ln._emit) {" +
                        "  window.bitpocket.ln._emit('accountsChanged', %s);" +
                        "}",
                        new JSONArray(accounts).toString()
                );
                webView.evaluateJavascript(js, null);
                Log.i(TAG, "Emitted LN accountsChanged event: " + new JSONArray(accounts).toString());
            } catch (Exception e) {
                Log.e(TAG, "Failed to emit accountsChanged event", e);
            }
        });
    }

    /**
     * Same as emitLnAccountsChangedEvent, but aimed at the script's second namespace.
     */
    public void emitUnisatAccountsChangedEvent(List<String> accounts) {
        runOnUiThread(() -> {
            try {
                String js = String.format(
                        "if (window.bitpocket && window.bitpocket.unisat && window.bitpocket.unisat._emit) {" +
                                "  window.bitpocket.unisat._emit('accountsChanged', %s);" +
                                "}",
                        new JSONArray(accounts).toString()
                );
                webView.evaluateJavascript(js, null);
                Log.i(TAG, "Emitted Unisat accountsChanged event: " + new JSONArray(accounts).toString());
            } catch (Exception e) {
                Log.e(TAG, "Failed to emit accountsChanged event", e);
            }
        });
    }

    /**
     * LN 回调结果：按 data 字段的类型回传给 JS
     */
    private void sendLnJsCallBack(String key, String result) {
        // Like the signPsbt reply handler, but a JSONObject in "data" is also passed raw. For
        // example, {"success":true,"data":{"sats":5},"msg":""} resolves with that object. Numbers,
        // booleans and null leave dataJson "", which resolves as an empty string.
        try {
            JSONObject resultObj = new JSONObject(result);
            boolean success = resultObj.getBoolean("success");
            Object data = resultObj.get("data");
            String dataJson = "";
            boolean isJsonType = true;
            if (data instanceof String) {
                dataJson = data.toString();
            } else if (data instanceof JSONArray) {
                dataJson = resultObj.getJSONArray("data").toString();
                isJsonType = false;
            } else if (data instanceof JSONObject) {
                dataJson = resultObj.getJSONObject("data").toString();
                isJsonType = false;
            }
            String resultMsg = resultObj.getString("msg");

            if (success) {
                sendJsCallback(key, dataJson, isJsonType);
            } else {
                sendJsCallbackError(key, resultMsg);
            }
        } catch (JSONException e) {
            sendJsCallbackError(key, e.getMessage());
        }
    }

    /**
     * 获取当前域名的钱包类型，返回逗号分隔的字符串（如 "BTC,LN"）
     * 如果未找到或映射表为空，返回空字符串
     */
    private String getWalletType() {
        // Joins the domain's types with commas. HashSet order is not fixed, so {"BTC","LN"} may
        // give "BTC,LN" or "LN,BTC". A domain with no types gives "".
        String domain = getCurrentDomain();
        if (domain == null || dappWalletTypeMap == null) {
            return "";
        }
        
        Set<String> walletTypes = dappWalletTypeMap.get(domain);
        if (walletTypes == null || walletTypes.isEmpty()) {
            return "";
        }
        
        // 返回逗号分隔的字符串
        return String.join(",", walletTypes);
    }
}
