/*
 * Opens the local wallet switching page with showAddWallet fixed to false, taking no arguments
 * from the Intent.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;

public class LnSwitchWalletActivity extends BaseWebViewActivity{

    public static void start(Context context) {
        Intent intent = new Intent(context, LnSwitchWalletActivity.class);
        context.startActivity(intent);
    }

    protected void loadUrl(){
        // 构建带参数的 URL
        String baseUrl = "http://localhost:" + App.port + "/#/pages/lightning_wallet/switch_wallet";
        // 如果需要传递参数，可以拼接到 URL 中
        String urlWithParams = baseUrl + "?showAddWallet=false";
        // The URL is rebuilt from App.port each time loadUrl runs.
        webView.loadUrl(urlWithParams);
    }

}
