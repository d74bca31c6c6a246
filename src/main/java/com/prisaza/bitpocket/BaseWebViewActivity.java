/*
 * Hosts a WebView page and links it to native code in both directions. Native components post
 * android.os.Message events through EventBus. onMessageEvent turns each event into a call on the
 * page's NativeToH5Bridge or NativeToH5BridgeLN object. Many kinds are parked in the static
 * messageCacheList until the page answers through an AndroidInterface callback method, which gives
 * its result to the oldest parked message. The page also calls AndroidInterface to open screens,
 * store preferences, write and share logs, and start QR scans; a scan's result returns through
 * onActivityResult into named JavaScript functions. Subclasses choose the page by overriding
 * loadUrl.
 */
package com.prisaza.bitpocket;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.discover.DiscoverActivity;
import com.prisaza.bitpocket.utils.LogFileUtil;
import com.prisaza.bitpocket.utils.SPUtils;
import com.prisaza.bitpocket.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with EventBus from onCreate until onDestroy, so each live instance receives every
 * posted Message.
 */
public class BaseWebViewActivity extends BaseActivity {
    /**
     * Set from the layout in onCreate and used by every branch of onMessageEvent, so it is
     * non-null from then on; subclasses use it in loadUrl.
     */
    protected WebView webView;
    /**
     * Pending requests waiting for an answer from the page, oldest first. The list is static, so
     * all instances share it. It is synchronized because the page's callbacks arrive on a thread
     * other than the main thread. Answers are matched by position only: any callback method takes
     * index 0, whatever kind of request that is.
     */
    public final static List<Message> messageCacheList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Request code that tells onActivityResult the result belongs to a scan started by scanQRCode.
     */
    private static final int REQUEST_SCAN_QR_CODE = 100;
    /**
     * Build.MODEL values that get extra bottom padding in setOppoNavigationBar; the match is exact
     * and case-sensitive.
     */
    private static final Set<String> SPECIAL_MODELS = new HashSet<>(Arrays.asList(
            "PKJ110", "PKT110", "PKC110", "PLB110", "PKB110",
            "PKK110", "PKM110", "PKU110"
    ));


    /**
     * Name of a global page function, set by the latest scanQRCode and called with the scanned
     * text; a newer scan overwrites the names from an older one.
     */
    private String mSuccessCallback;
    /**
     * Name of the page function that is called with the text Scanning failed when a scan returns
     * no text.
     */
    private String mErrorCallback;

    /**
     * Top-level layout view whose bottom padding is adjusted for the navigation bar.
     */
    private RelativeLayout root;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, and root must be found
        // before setOppoNavigationBar pads it.
        setContentView(R.layout.activity_main);
        // Registration comes before the page loads, so events posted while it loads are already
        // delivered here.
        EventBus.getDefault().register(this);
        root = findViewById(R.id.root_view);
        webView = findViewById(R.id.webView);
        setOppoNavigationBar();

        // Enable remote debugging for WebView in debug builds only
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        // Appends a BitPocket marker with the app version to the default user agent, so the page's
        // requests carry that marker.
        String userAgent = webView.getSettings().getUserAgentString();
        userAgent += " BitPocket/" + Utils.getAppVersion(this);
        webView.getSettings().setUserAgentString(userAgent);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled, or none of the evaluateJavascript calls in onMessageEvent
        // would run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // File access for the WebView and for file URLs is off. LOAD_DEFAULT keeps the WebView's
        // standard caching.
        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // The client only adds logging; calling super first keeps the default handling of failed
        // loads and HTTP error responses.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("WebViewError", "Error: " + error.getDescription());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Fires for an HTTP error status on any resource the page requests, not only the
                // main document.
                Log.e("WebViewHTTPError", "HTTP error: " + errorResponse.getStatusCode());
            }

        });
        // Exposes WebAppInterface to the page as window.AndroidInterface. It is added before
        // loadUrl because an added interface becomes visible to the page on the next load.
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");
        // Called last, after the settings, client and interface are in place.
        loadUrl();
    }

    /**
     * Empty here; subclasses override it to load their page into webView.
     */
    protected void loadUrl() {
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's own history first; the activity closes only when there
        // is no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops event delivery before teardown. Messages this instance put in messageCacheList
        // stay there, because the list is static.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Completes the oldest pending request with obj as its result. The message is removed from the
     * queue and obj replaces whatever the request carried. The target Handler's handleMessage then
     * runs directly on the calling thread; for AndroidInterface callbacks that is the WebView's
     * bridge thread, not the main thread. If the queue is empty the result is dropped after
     * logging. A missing handler, or a handler that throws, is caught and logged.
     */
    private void popAndExecMessageTarget(Object obj) {
        if (messageCacheList.isEmpty()) {
            Log.e(getLocalClassName(), "无message cache");
            return;
        }
        // Taking index 0 makes the queue first in, first out: with request A queued before request
        // B, the first callback of any kind goes to A.
        Message message = messageCacheList.remove(0);
        if (message != null) {
            message.obj = obj;
            try {
                message.getTarget().handleMessage(message);
            } catch (Exception ex) {
                Log.e(getLocalClassName(), "回调处理异常", ex);
            }
        }
    }

    /**
     * Runs on the main thread whatever thread posted the event, which the WebView calls need.
     * message.what selects the branch, and three patterns recur. In the first, the page's return
     * value goes straight to the sender's handler. In the second, the message is queued and
     * answered later by an AndroidInterface callback. In the third, the payload is parsed and a
     * native send screen is started. Other values of what are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message message) {
        if (message.what == Constants.EVENT_BUS_SET_UNLOCK_PASSWORD) {
            // obj must be a String or null; null is concatenated as the text null, so the page
            // then receives the string null.
            String unlockPassword = (String) message.obj;
            if (unlockPassword != null) {
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again: a'b\ becomes a\'b\\ and the page reads back a'b\.
                unlockPassword = unlockPassword.replace("\\", "\\\\").replace("'", "\\'");
            }
            // Runs the script as a javascript: URL through loadUrl, with no extra headers, and
            // reads no result.
            webView.loadUrl("javascript:window.setUnlockPasswordToH5('" + unlockPassword + "');", null);
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_CONNECT) {
            // Nothing is queued, and the returned value is ignored.
            webView.evaluateJavascript("window.NativeToH5Bridge.connect()", s -> {
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_GETACCOUNT) {
            // Direct-result kind: evaluateJavascript gives the function's return value,
            // JSON-encoded, on the main thread, and it goes to the sender's Handler at once
            // without the queue. The message must have a target Handler.
            webView.evaluateJavascript("window.NativeToH5Bridge.getAccount()", s -> {
                message.obj = s;
                message.getTarget().handleMessage(message);
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT) {
            // Same as the branch above, but the account text is logged first.
            webView.evaluateJavascript("window.NativeToH5Bridge.getAccount()", s -> {
                Log.i("H5", "account:" + s);
                message.obj = s;
                message.getTarget().handleMessage(message);
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT) {
            // Queued kind: the answer comes later through an AndroidInterface callback, so the
            // message is parked before the call and evaluateJavascript's own result is ignored.
            messageCacheList.add(message);
            webView.evaluateJavascript("window.NativeToH5Bridge.getBiHelixAccount('')", s -> {
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_GETPUBLICKEY) {
            messageCacheList.add(message);
            webView.evaluateJavascript("window.NativeToH5Bridge.getPublicKey()", s -> {
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_GETBIHELIXPUBLICKEY) {
            messageCacheList.add(message);
            webView.evaluateJavascript("window.NativeToH5Bridge.getBiHelixPublicKey()", s -> {
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_GET_BIHELIX_DESCRIPTOR) {
            messageCacheList.add(message);
            webView.evaluateJavascript("window.NativeToH5Bridge.getBiHelixDescriptor()", s -> {
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_SIGNMESSAGE) {
            // Queued before the call. The text is escaped with escapeJsString because it sits
            // inside a single-quoted literal and may contain line breaks. A null obj becomes the
            // text null.
            messageCacheList.add(message);
            String msg = (String) message.obj;
            if (msg != null) {
                msg = escapeJsString(msg);
            }
            webView.evaluateJavascript("window.NativeToH5Bridge.signMessage('" + msg + "')", value -> {
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_BIHELIXSIGNMESSAGE) {
            messageCacheList.add(message);
            String msg = (String) message.obj;
            if (msg != null) {
                msg = escapeJsString(msg);
            }
            // Same pattern as signMessage, calling the biHelix variant.
            webView.evaluateJavascript("window.NativeToH5Bridge.biHelixSignMessage('" + msg + "')", value -> {
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_CHECKPWD) {
            // Needs a non-null String in obj, because replace is called without a null check.
            String pwd = (String) message.obj;
            pwd = pwd.replace("\\", "\\\\").replace("'", "\\'");
            messageCacheList.add(message);
            // The only queued kind answered by evaluateJavascript's own result:
            // popAndExecMessageTarget receives the JSON-encoded return value on the main thread
            // and pops the head of the shared queue, just as the callbacks do.
            webView.evaluateJavascript("window.NativeToH5Bridge.checkWalletPassword('" + pwd + "')", this::popAndExecMessageTarget);
        } else if (message.what == Constants.EVENT_BUS_GESTURE_SUCCESS) {
            // Two chained page calls: the stored wallet password is read, then checked. The check
            // result is posted on EventBus as a new CHECKPWD_CALLBACK message rather than sent to
            // a handler, and no queue entry is added or consumed.
            webView.evaluateJavascript("window.NativeToH5Bridge.getWalletPassword()", pwd -> {
                // pwd 是页面返回的 JSON 值（带引号和转义的字符串），原样作为参数
                webView.evaluateJavascript("window.NativeToH5Bridge.checkWalletPassword(" + pwd + ")", value -> {
                    // Message.obtain takes a message from the global pool; it carries only what
                    // and obj, with no target Handler.
                    Message msg = Message.obtain();
                    msg.obj = value;
                    msg.what = Constants.EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK;
                    EventBus.getDefault().post(msg);
                });
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_SIGN_PSBT) {
            try {
                messageCacheList.add(message);
                // obj must be a JSONObject with a string psbt and an optional opts object. A wrong
                // type or a missing psbt throws, and the catch takes the message off the queue
                // again.
                JSONObject jsonObject = (JSONObject) message.obj;
                String psbt = jsonObject.getString("psbt");
                // Without opts the JavaScript literal undefined is passed, so the page sees a
                // missing second argument.
                String opts = "undefined";
                if (jsonObject.has("opts")) {
                    opts = jsonObject.getJSONObject("opts").toString();
                }
                // JSONObject.quote produces a double-quoted, escaped string literal, and opts goes
                // in as JSON text. Example: psbt abc with no opts runs
                // window.NativeToH5Bridge.signPsbt("abc",undefined).
                webView.evaluateJavascript("window.NativeToH5Bridge.signPsbt(" + JSONObject.quote(psbt) + "," + opts + ")", value -> {

                });
            } catch (Exception ex) {
                // Removes the message queued above, so the failed request cannot take the result
                // of a later callback.
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_BIHELIX_SIGN_PSBT) {
            try {
                messageCacheList.add(message);
                JSONObject jsonObject = (JSONObject) message.obj;
                String psbt = jsonObject.getString("psbt");
                String opts = "undefined";
                if (jsonObject.has("opts")) {
                    opts = jsonObject.getJSONObject("opts").toString();
                }
                // Same parsing and quoting as the signPsbt branch, calling biHelixSignPsbt.
                webView.evaluateJavascript("window.NativeToH5Bridge.biHelixSignPsbt(" + JSONObject.quote(psbt) + "," + opts + ")", value -> {

                });
            } catch (Exception ex) {
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_SIGN_TA_PSBT) {
            try {
                messageCacheList.add(message);
                JSONObject jsonObject = (JSONObject) message.obj;
                String psbt = jsonObject.getString("psbt");
                String opts = "undefined";
                if (jsonObject.has("opts")) {
                    opts = jsonObject.getJSONObject("opts").toString();
                }
                // Same parsing and quoting as the signPsbt branch, calling signTAPsbt.
                webView.evaluateJavascript("window.NativeToH5Bridge.signTAPsbt(" + JSONObject.quote(psbt) + "," + opts + ")", value -> {

                });
            } catch (Exception ex) {
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_SIGN_TA_MESSAGE) {
            try {
                messageCacheList.add(message);
                // A non-String obj throws ClassCastException, and the catch below removes the
                // queued message.
                String signMessage = (String) message.obj;
                if (signMessage != null) {
                    signMessage = escapeJsString(signMessage);
                }
                webView.evaluateJavascript("window.NativeToH5Bridge.signTAMessage('" + signMessage + "')", value -> {

                });
            } catch (Exception ex) {
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_OPEN_BTCPAY_FOR_SIGNED_PSBT) {
            try {
                messageCacheList.add(message);
                // obj is JSON array text [address, amount]. getLong also accepts a numeric string,
                // so ["x","1500"] gives 1500. The message stays queued while the send screen is
                // open; openBtcPayForSignedPsbtCallBack answers it, or a FINISH_H5_ACTIVITY event
                // drops it.
                String json = (String) message.obj;
                JSONArray jsonArray = new JSONArray(json);
                // An array with fewer than two elements, or text that is not valid JSON, throws
                // here or below, and the catch removes the queued message.
                String address = jsonArray.getString(0).replace("'", "\\'");
                long amount = jsonArray.getLong(1);
                SendBtcActivity.start(this, address, amount);

            } catch (Exception ex) {
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_PUSH_PSBT) {
            try {
                messageCacheList.add(message);
                String json = (String) message.obj;
                JSONArray jsonArray = new JSONArray(json);
                // obj is JSON array text [psbt, txLabel]; both are passed as quoted strings, so
                // ["p","x"] runs pushPsbt("p","x").
                String psbt = jsonArray.getString(0);
                String txLabel = jsonArray.getString(1);

                webView.evaluateJavascript("window.NativeToH5Bridge.pushPsbt(" + JSONObject.quote(psbt) + "," + JSONObject.quote(txLabel) + ")", value -> {
                });
            } catch (Exception ex) {
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_GET_WALLET_ID) {
            // Direct-result kind like getAccount: the JSON-encoded wallet id goes straight to the
            // sender's Handler.
            webView.evaluateJavascript("window.NativeToH5Bridge.getWalletId()", value -> {
                message.obj = value;
                message.getTarget().handleMessage(message);
            });
        } else if (message.what == Constants.EVENT_BUS_BITPOCKET_GETBALANCE) {
            // Queued; answered by whichever callback arrives first, normally getBalanceCallBack.
            messageCacheList.add(message);
            webView.evaluateJavascript("window.NativeToH5Bridge.getBalance()", s -> {
            });
        } else if (message.what == Constants.EVENT_BUS_LN_REQUEST_ACCOUNTS) {
            // Direct-result kind on NativeToH5BridgeLN: the return value of requestAccounts goes
            // to the sender at once.
            webView.evaluateJavascript("window.NativeToH5BridgeLN.requestAccounts()", s -> {
                message.obj = s;
                message.getTarget().handleMessage(message);
            });
        } else if (message.what == Constants.EVENT_BUS_LN_GET_ACCOUNTS) {
            webView.evaluateJavascript("window.NativeToH5BridgeLN.getAccount()", s -> {
                message.obj = s;
                message.getTarget().handleMessage(message);
            });
        } else if (message.what == Constants.EVENT_BUS_LN_GET_BALANCE) {
            // Queued; answered by the first callback that arrives, normally getLNBalanceCallBack.
            messageCacheList.add(message);
            webView.evaluateJavascript("window.NativeToH5BridgeLN.getBalance()", s -> {
            });
        } else if (message.what == Constants.EVENT_BUS_LN_GET_TOKEN_LIST) {
            // LightNode token list
            messageCacheList.add(message);
            webView.evaluateJavascript("window.NativeToH5BridgeLN.getTokenList()", s -> {
            });
        } else if (message.what == Constants.EVENT_BUS_LN_GET_NFT_LIST) {
            // LightNode NFT list
            messageCacheList.add(message);
            webView.evaluateJavascript("window.NativeToH5BridgeLN.getNFTList()", s -> {
            });
        } else if (message.what == Constants.EVENT_BUS_LN_GET_ASSET_META_INFO) {
            // LightNode asset metadata by ID
            messageCacheList.add(message);

            // The message is queued before this try, so the catch must remove it when parsing
            // fails.
            try {
                String json = (String) message.obj;
                // Parse JSON array to get assetId
                JSONArray jsonArray = new JSONArray(json);
                // The first element is the asset id. Backslashes and single quotes are escaped for
                // the single-quoted literal, so ["a'b"] runs getAssetMetaInfo('a\'b').
                String assetId = jsonArray.getString(0).replace("\\", "\\\\").replace("'", "\\'");

                webView.evaluateJavascript("window.NativeToH5BridgeLN.getAssetMetaInfo('" + assetId + "')", s -> {
                });
            } catch (Exception e) {
                Log.e("LN_ASSET_META", "Failed to parse assetId", e);
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_LN_SEND_SATS) {
            try {
                messageCacheList.add(message);
                String json = (String) message.obj;
                Log.e("sendSats", json);
                JSONArray jsonArray = new JSONArray(json);

                // Validate parameters: must have 4 parameters
                if (jsonArray.length() != 4) {
                    Log.e("sendSats", "Invalid parameters: expected 4 parameters [apiKey, toAddress, satoshis, outTradeNo], got " + jsonArray.length());
                    // Undoes the queueing at the top of the try, so a rejected request does not
                    // take a later callback's result; the return skips opening any screen.
                    messageCacheList.remove(message);
                    return;
                }

                String apiKey = jsonArray.getString(0);
                // Only toAddress has its single quotes escaped; apiKey and outTradeNo are passed
                // on unchanged.
                String toAddress = jsonArray.getString(1).replace("'", "\\'");
                // getLong accepts a number or a numeric string and truncates fractions, so 1000.9
                // gives 1000.
                long amount = jsonArray.getLong(2);
                String outTradeNo = jsonArray.getString(3);

                Log.i("sendSats", "DApp call with apiKey: " + apiKey + ", outTradeNo: " + outTradeNo);

                // All parameters come from DApp call: [apiKey, toAddress, satoshis, outTradeNo]
                LnSendSatsActivity.start(this, apiKey, toAddress, amount, outTradeNo);

            } catch (Exception ex) {
                // Any exception in the try, whether a JSON error, a wrong obj type or a failure to
                // start the screen, removes the queued message.
                Log.e("sendSats", ex.toString());
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_LN_SEND_TOKEN) {
            try {
                messageCacheList.add(message);
                String json = (String) message.obj;
                Log.i("sendToken", json);
                JSONArray jsonArray = new JSONArray(json);

                // Validate parameters: must have 5 parameters
                if (jsonArray.length() != 5) {
                    Log.e("sendToken", "Invalid parameters: expected 5 parameters [apiKey, assetId, toAddress, amount, outTradeNo], got " + jsonArray.length());
                    // Exactly five elements are accepted; any other count dequeues the message and
                    // returns.
                    messageCacheList.remove(message);
                    return;
                }

                String apiKey = jsonArray.getString(0);
                String assetId = jsonArray.getString(1).replace("'", "\\'");
                String toAddress = jsonArray.getString(2).replace("'", "\\'");
                // The amount is the fourth element and, as in sendSats, is read as a long.
                long amount = jsonArray.getLong(3);
                String outTradeNo = jsonArray.getString(4);

                Log.i("sendToken", "DApp call with apiKey: " + apiKey + ", outTradeNo: " + outTradeNo);

                // All parameters come from DApp call: [apiKey, assetId, toAddress, amount, outTradeNo]
                LnSendTokenActivity.start(this, apiKey, assetId, toAddress, amount, outTradeNo);

            } catch (Exception ex) {
                Log.e("sendToken", ex.toString());
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_LN_SEND_NFT) {
            // LightNode send NFT from H5 - all parameters from H5 (DApp call)
            try {
                messageCacheList.add(message);
                String json = (String) message.obj;
                Log.i("sendNFT", json);
                JSONArray jsonArray = new JSONArray(json);

                // Validate parameters: must have 4 parameters
                if (jsonArray.length() != 4) {
                    Log.e("sendNFT", "Invalid parameters: expected 4 parameters [apiKey, assetId, toAddress, outTradeNo], got " + jsonArray.length());
                    // Exactly four elements are accepted; unlike sendToken there is no amount.
                    messageCacheList.remove(message);
                    return;
                }

                String apiKey = jsonArray.getString(0);
                String assetId = jsonArray.getString(1).replace("'", "\\'");
                String toAddress = jsonArray.getString(2).replace("'", "\\'");
                String outTradeNo = jsonArray.getString(3);

                Log.i("sendNFT", "DApp call with apiKey: " + apiKey + ", outTradeNo: " + outTradeNo);

                // All parameters come from DApp call: [apiKey, assetId, toAddress, outTradeNo]
                LnSendNftActivity.start(this, apiKey, assetId, toAddress, outTradeNo);

            } catch (Exception ex) {
                Log.e("sendNFT", ex.toString());
                messageCacheList.remove(message);
            }
        } else if (message.what == Constants.EVENT_BUS_FINISH_H5_ACTIVITY) {
            // 发送页被取消：打开它的请求不再等待回调，之后的回调交给各自的请求
            messageCacheList.removeIf(m -> m.what == Constants.EVENT_BUS_BITPOCKET_OPEN_BTCPAY_FOR_SIGNED_PSBT
                    || (m.what >= Constants.EVENT_BUS_LN_SEND_SATS && m.what <= Constants.EVENT_BUS_LN_SEND_NFT));
        }
    }

    public class WebAppInterface {
        /**
         * Used for preferences, files and starting activities; onCreate passes the activity
         * itself.
         */
        private Context context;

        public WebAppInterface(Context context) {
            this.context = context;
        }

        /**
         * 解析 JSON 字符串，解析失败时返回 null
         */
        private JSONObject getJSONObject(String json) {
            // Helper for parsing page arguments. On invalid JSON it reports the error through
            // logError and returns null, so a caller that uses the result without a check throws a
            // NullPointerException.
            try {
                return new JSONObject(json);
            } catch (Exception ex) {
                // The exception message is wrapped as {"errorData": text} with JSONObject.quote,
                // because logError parses that shape.
                logError("{\"errorData\":" + JSONObject.quote(ex.getMessage()) + "}");
            }
            return null;
        }

        @JavascriptInterface
        public void switchWallet(String walletId) {
            finish();
        }

        @JavascriptInterface
        public void switchLnWallet(String response) {
            Log.i("BaseWebViewActivity", "switchLnWallet called with: " + response);

            try {
                // Expects {"currentAddress": text}. A missing or empty address posts no event, but
                // the page closes in every case, including invalid JSON.
                JSONObject jsonObject = new JSONObject(response);
                String currentAddress = jsonObject.optString("currentAddress", "");

                if (!TextUtils.isEmpty(currentAddress)) {
                    Message msg = Message.obtain();
                    // Other components learn of the switch through this EventBus message, with the
                    // address in obj.
                    msg.what = Constants.EVENT_BUS_LN_WALLET_SWITCHED;
                    msg.obj = currentAddress;
                    EventBus.getDefault().post(msg);

                    Log.i("BaseWebViewActivity", "Posted LN wallet switched event: " + currentAddress);
                }

            } catch (JSONException e) {
                Log.e("BaseWebViewActivity", "Failed to parse switchLnWallet JSON", e);
            }

            finish();
        }

        @JavascriptInterface
        public void switchBtcWallet(String response) {
            Log.i("BaseWebViewActivity", "switchBtcWallet called with: " + response);

            try {
                // Same handling as switchLnWallet, but posting the BTC switch event.
                JSONObject jsonObject = new JSONObject(response);
                String currentAddress = jsonObject.optString("currentAddress", "");

                if (!TextUtils.isEmpty(currentAddress)) {
                    Message msg = Message.obtain();
                    msg.what = Constants.EVENT_BUS_BTC_WALLET_SWITCHED;
                    msg.obj = currentAddress;
                    EventBus.getDefault().post(msg);

                    Log.i("BaseWebViewActivity", "Posted BTC wallet switched event: " + currentAddress);
                }

            } catch (JSONException e) {
                Log.e("BaseWebViewActivity", "Failed to parse switchBtcWallet JSON", e);
            }

            finish();
        }

        @JavascriptInterface
        public void upLoadLog(String response) {
            // 在主线程中执行文件操作
            runOnUiThread(() -> {
                // File work and toasts run on the UI thread because this method is called on the
                // bridge thread.
                try {
                    // 获取日志文件
                    File logFile = LogFileUtil.getLogFile(context);

                    // If the log file is missing, a toast is shown and nothing is shared.
                    if (!logFile.exists()) {
                        Toast.makeText(context, "日志文件不存在", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 使用 FileProvider 创建文件 URI
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".fileprovider",
                            logFile
                    );

                    // 创建分享 Intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The file goes out as a content URI in EXTRA_STREAM, and the read-permission
                    // flag lets the chosen app open it. getUriForFile above throws when the
                    // authority or path does not fit the app's FileProvider setup, and the catch
                    // turns that into a toast.
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // The subject carries the current date in yyyy-MM-dd form.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "App Log - " + DateFormat.format("yyyy-MM-dd", new Date()));
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // 显示分享选择器
                    Intent chooser = Intent.createChooser(shareIntent, "分享日志文件");
                    startActivity(chooser);

                    // 同时记录到 LogCat
                    Log.i("upLoadLog", "日志分享成功: " + logFile.getAbsolutePath());

                } catch (Exception e) {
                    Log.e("upLoadLog", "分享日志文件失败", e);
                    Toast.makeText(context, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }


        @JavascriptInterface
        public void saveRequestLog(String jsonLog) {
            // The record goes to logcat and is also appended to the log file under the request
            // type.
            Log.i("saveRequestLog", jsonLog);
            // 使用 LogFileUtil 保存日志到文件
            LogFileUtil.writeLog(context, jsonLog, LogFileUtil.TYPE_REQUEST);
        }

        @JavascriptInterface
        public void closeCurrentPage(String unLockPassword) {
            // Every registered instance, including this one until onDestroy, gets this event on
            // the main thread and drops queued pay and send requests from the shared queue.
            Message msg = Message.obtain();
            msg.what = Constants.EVENT_BUS_FINISH_H5_ACTIVITY;
            EventBus.getDefault().post(msg);
            finish();
        }

        @JavascriptInterface
        public void setAppLocale(String lang) {
            Log.i("setAppLocale", lang);
            JSONObject jsonObject = getJSONObject(lang);
            // Defaults to en. Invalid JSON leaves jsonObject null and a missing lang key throws;
            // both are caught. So {"lang":"fr"} stores fr, and any malformed input stores en.
            String appLang = "en";
            try {
                appLang = jsonObject.getString("lang");
            } catch (Exception ex) {
                logError("{\"errorData\":" + JSONObject.quote(ex.getMessage()) + "}");
            }
            // The choice is saved under app_language before this activity finishes and
            // WelcomeActivity starts.
            SPUtils.getInstance(BaseWebViewActivity.this).putString("app_language", appLang);
            finish();
            Intent intent = new Intent(BaseWebViewActivity.this, WelcomeActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void getBiHelixDescriptorCallBack(String content) {
            Log.i("getBiHelixDescriptorCallBack", "getBiHelixDescriptorCallBack:" + content);
            // Gives the descriptor text to the oldest queued request, whatever kind that request
            // is.
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void getPublicKeyCallBack(String content) {
            Log.i("getPublicKeyCallBack", "getPublicKeyCallBack:" + content);
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void getBalanceCallBack(String balance) {
            Log.i("getBalanceCallBack", balance);
            popAndExecMessageTarget(balance);
        }

        @JavascriptInterface
        public void getAccountCallBack(String account) {
            // Only the call is logged, not the account text.
            Log.i("getAccountCallBack", "getAccountCallBack:");
            popAndExecMessageTarget(account);
        }


        @JavascriptInterface
        public void signMessageCallBack(String signMessage) {
            Log.i("signMessageCallBack", "signMessageCallBack:" + signMessage);
            popAndExecMessageTarget(signMessage);
        }

        @JavascriptInterface
        public void signPsbtCallBack(String content) {
            Log.i("signPsbtCallBack", "signPsbtCallBack:");
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void signTAMessageCallBack(String content) {
            Log.i("signTAMessageCallBack-----", content);
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void openBtcPayForSignedPsbtCallBack(String content) {
            Log.i("openBtcPayForSignedPsbtCallBack", content);
            // After the oldest queued request gets the result, this page finishes.
            popAndExecMessageTarget(content);
            finish();
        }

        @JavascriptInterface
        public void pushPsbtCallBack(String content) {
            Log.i("pushPsbtCallBack", content);
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void requestAccountsCallBack(String content) {
            Log.i("requestAccountsCallBack", content);
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void getLNAccountCallBack(String content) {
            Log.i("getLNAccountCallBack", content);
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void getLNBalanceCallBack(String content) {
            Log.i("getLNBalanceCallBack", content);
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void getLNTokenListCallBack(String content) {
            Log.i("getLNTokenListCallBack", content);
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void getLNNFTListCallBack(String content) {
            Log.i("getLNNFTListCallBack", content);
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void assetsDetailByIdCallBack(String content) {
            Log.i("assetsDetailByIdCallBack", content);
            popAndExecMessageTarget(content);
        }

        @JavascriptInterface
        public void lnSendSatsCallBack(String txId) {
            Log.i("lnSendSatsCallBack", txId);
            // Gives the transaction text to the oldest queued request, then closes this page; the
            // token and NFT send callbacks below follow the same pattern.
            popAndExecMessageTarget(txId);
            finish();
        }

        @JavascriptInterface
        public void lnSendTokenCallBack(String txId) {
            Log.i("lnSendTokenCallBack", txId);
            popAndExecMessageTarget(txId);
            finish();
        }

        @JavascriptInterface
        public void lnSendNFTCallBack(String txId) {
            Log.i("lnSendNFTCallBack", txId);
            popAndExecMessageTarget(txId);
            finish();
        }

        @JavascriptInterface
        public void setUnlockPassword(String json) {
            // Starts SetUnlockActivity with 0 as its second argument.
            SetUnlockActivity.start(context, 0);
        }

        @JavascriptInterface
        public void updateWalletCount(String result) throws JSONException {
            // 从参数中获取钱包数量并更新
            JSONObject args = getJSONObject(result);
            // Expects {"count": n}. A missing or non-integer count throws JSONException out of
            // this method, and invalid JSON leaves args null.
            int walletCount = args.getInt("count");

            // 使用SPUtils更新钱包数量
            SPUtils spUtils = SPUtils.getInstance(context);
            spUtils.updateWalletCount(walletCount);
        }

        @JavascriptInterface
        public void setUnlockPasswordEnabledToApp(String status) throws JSONException {
            JSONObject jsonObject = getJSONObject(status);
            // Expects {"enabled": boolean}. The flag is saved first, and when it is false the
            // page's own copy of the password is then cleared.
            boolean enable = jsonObject.getBoolean("enabled");
            SPUtils.getInstance(context).setUnlockPasswordEnabled(enable);
            if (!enable) {
                // webView.post moves the call onto the WebView's thread, because WebView methods
                // must not be called from the bridge thread.
                webView.post(() -> webView.evaluateJavascript("clearH5Password()", null));
            }

        }

        @JavascriptInterface
        public String getAppVersion() {
            try {
                // 获取包管理器
                PackageManager packageManager = context.getPackageManager();
                // 获取 PackageInfo
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // 获取版本名称
                String versionName = packageInfo.versionName;
                // Returns versionName with -debug appended, so a versionName of X gives X-debug;
                // returns an empty string if the package info cannot be read.
                return versionName + "-debug";
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @JavascriptInterface
        public int getNetWorkType() {
            // Both network values come from build config fields, so they are fixed for each build.
            return BuildConfig.NET_TYPE;
        }

        @JavascriptInterface
        public String getNetWorkUrl() {
            return BuildConfig.WALLET_API_TARGET;
        }

        @JavascriptInterface
        public String getAppChannel() {
            if (Utils.isGoogleFlavor(getApplicationContext())) {
                return "Android-google";
            }
            return "Android";
        }

        @JavascriptInterface
        public void openWebView(String json) throws JSONException {
            // Expects url and title, plus an optional open_in_sys_browser; a missing url or title
            // throws JSONException. When the flag is true, the URL goes to whichever app handles
            // ACTION_VIEW; otherwise it opens in an in-app H5Activity.
            JSONObject jsonObject = getJSONObject(json);
            String url = jsonObject.getString("url");
            String title = jsonObject.getString("title");
            boolean showInSysBrowser = false;
            if (jsonObject.has("open_in_sys_browser")) {
                showInSysBrowser = jsonObject.getBoolean("open_in_sys_browser");
            }
            if (showInSysBrowser) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                H5Activity.start(context, url, title);
            }
        }

        @JavascriptInterface
        public void openDiscover(String json) throws JSONException {
            // Same url and title contract as openWebView, but it always opens DiscoverActivity.
            JSONObject jsonObject = getJSONObject(json);
            String url = jsonObject.getString("url");
            String title = jsonObject.getString("title");
            DiscoverActivity.start(context, url, title);
        }


        @JavascriptInterface
        public void scanQRCode(String params) throws JSONException {
            // Parse successCallback and errorCallback from params
            JSONObject jsonObject = getJSONObject(params);
            // Both names are required. They are later put into the script as window.name, so each
            // must be a plain global function name.
            String successCallback = jsonObject.getString("successCallback");
            String errorCallback = jsonObject.getString("errorCallback");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Launch QRScannerActivity to scan QR code
                    Intent intent = new Intent(BaseWebViewActivity.this, QRScannerActivity.class);
                    // The names are stored after the scanner starts, which is still in time:
                    // onActivityResult runs on this same UI thread, only after this runnable
                    // returns.
                    startActivityForResult(intent, REQUEST_SCAN_QR_CODE);

                    // Store callbacks for later use
                    mSuccessCallback = successCallback;
                    mErrorCallback = errorCallback;
                }
            });
        }

        @JavascriptInterface
        public boolean logError(String errorData) {
            try {
                // 1. 解析错误日志
                JSONObject jsonObject = new JSONObject(errorData);
                // getString turns a non-string value into its JSON text, so {"errorData":{"a":1}}
                // gives {"a":1}.
                String errorJson = jsonObject.getString("errorData");

                // 2. 记录到本地日志
                Log.e("WebError", "Web错误: " + errorJson);

                // 3. Log to FirebaseCrashlytics
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("H5ErrorDetail: " + errorJson);
                // recordException files a non-fatal report whose message carries the page's error
                // text.
                crashlytics.recordException(new Exception("H5-Error: " + errorJson));

                // 4. 保存到文件
                LogFileUtil.writeLog(context, errorJson, LogFileUtil.TYPE_ERROR);

                return true;
            } catch (Exception e) {
                Log.e("WebError", "处理错误日志失败", e);
                return false;
            }
        }

        @JavascriptInterface
        public String getLogFilePath() {
            // 返回日志文件路径，方便调试和分享
            try {
                // Returns the absolute path of the file LogFileUtil reports, or an empty string on
                // failure, so the page never receives null.
                File logFile = LogFileUtil.getLogFile(context);
                return logFile.getAbsolutePath();
            } catch (Exception e) {
                Log.e("getLogFilePath", "获取日志路径失败", e);
                return "";
            }
        }

        @JavascriptInterface
        public String getLogDirectoryPath() {
            // 返回日志目录路径
            try {
                // Returns an empty string on failure, matching getLogFilePath.
                return LogFileUtil.getLogDirectoryPath(context);
            } catch (Exception e) {
                Log.e("getLogDirectoryPath", "获取日志目录失败", e);
                return "";
            }
        }

        @JavascriptInterface
        public void shareLogFile() {
            // 与 upLoadLog 相同：通过 FileProvider 分享当天的日志文件
            upLoadLog(null);
        }

        @JavascriptInterface
        public void copyLogPathToClipboard() {
            // 在主线程中执行复制操作
            runOnUiThread(() -> {
                // The clipboard and toasts are used on the UI thread, since this method is called
                // on the bridge thread.
                try {
                    File logFile = LogFileUtil.getLogFile(context);
                    String logPath = logFile.getAbsolutePath();

                    // 复制到剪贴板
                    ClipboardManager clipboard = (ClipboardManager)
                            context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Log File Path", logPath);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(context, "日志路径已复制: " + logPath, Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    Log.e("copyLogPathToClipboard", "复制路径失败", e);
                    Toast.makeText(context, "复制失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Escapes text to stand inside a single-quoted JavaScript string.
     */
    private static String escapeJsString(String text) {
        // Backslashes are escaped first, so the backslashes added afterwards for quotes and line
        // breaks stay single. For example, it's followed by a line break and ok becomes the
        // characters it\'s\nok. An unescaped line break would end the single-quoted literal with a
        // syntax error.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Handle QR scanning result and call the appropriate JavaScript callback
     * @param qrCode The scanned QR code content, or null if scanning failed
     */
    public void handleQRScanResult(String qrCode) {
        // Null and empty text both take the failure path.
        if (qrCode != null && !qrCode.isEmpty()) {
            // Success - call successCallback with the scanned content
            String safeQrCode = escapeJsString(qrCode);
            // The stored name is joined in as window.name. The javascript: prefix is read by the
            // JavaScript engine as a statement label, so the call still runs. With the name onScan
            // and the text A'B, it runs window.onScan('A\'B').
            String javascript = "javascript:window." + mSuccessCallback + "('" + safeQrCode + "')";
            webView.evaluateJavascript(javascript, null);
        } else {
            // Failed or canceled
            Toast.makeText(this, "Scanning failed", Toast.LENGTH_SHORT).show();
            // Call errorCallback to notify H5
            String errorJavascript = "javascript:window." + mErrorCallback + "('Scanning failed')";
            // The failure callback always receives the fixed text Scanning failed.
            webView.evaluateJavascript(errorJavascript, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only scan results are handled here; other request codes are left to the superclass call
        // above.
        if (requestCode == REQUEST_SCAN_QR_CODE) {
            // A cancelled scan, missing data and a missing SCAN_RESULT extra all end in the
            // failure path of handleQRScanResult.
            if (resultCode == RESULT_OK && data != null) {
                String result = data.getStringExtra("SCAN_RESULT");
                Log.d("H5Activity", "Scan result: " + result);
                handleQRScanResult(result);
            } else {
                handleQRScanResult(null);
            }
        }
    }

    /**
     * 判断是否是特殊设备/型号，这些设备需要单独适配
     */
    private boolean isSpecialDevice() {
        // 判断特定设备代码
        if ("OP5A41L1".equals(Build.DEVICE)) {
            return true;
        }

        // 判断 OPPO 型号
        return SPECIAL_MODELS.contains(Build.MODEL);
    }

    /**
     * On the listed devices, sets the bottom padding to the navigation bar height and keeps the
     * other three paddings; on other devices the layout is untouched. A listed device with no
     * virtual bar gets a bottom padding of 0.
     */
    void setOppoNavigationBar() {
        if (isSpecialDevice()) {
            int navigationBarHeight = getNavigationBarHeight();
            root.setPadding(root.getPaddingLeft(),
                    root.getPaddingTop(),
                    root.getPaddingRight(),
                    navigationBarHeight);
        }
    }

    private int getNavigationBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the framework has no dimension with that name, and the
        // height then stays 0.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // The height is used only when the framework reports a virtual bar; otherwise the
            // result stays 0.
            if (hasVirtualNavigationBar()) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * 判断是否存在虚拟导航按钮
     */
    private boolean hasVirtualNavigationBar() {
        // Reads the framework's config_showNavigationBar flag; a missing resource counts as no
        // virtual bar.
        int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && getResources().getBoolean(id);
    }

    private void emitLnAccountsChangedToAllActivities(String newAddress) {
        try {
            // 发送广播通知所有Activity
            Intent intent = new Intent("com.prisaza.bitpocket.LN_WALLET_SWITCHED");
            intent.putExtra("address", newAddress);
            sendBroadcast(intent);

            Log.i("BaseWebViewActivity", "Broadcast sent: LN_WALLET_SWITCHED with address: " + newAddress);
        } catch (Exception e) {
            Log.e("BaseWebViewActivity", "Failed to send LN_WALLET_SWITCHED broadcast", e);
        }
    }

}
