package com.prisaza.bitpocket;

/**
 * The wallet page's BTC wallet switcher; the page answers through switchBtcWallet.
 */
public class SwitchWalletActivity extends BaseWebViewActivity {

    protected void loadUrl() {
        webView.loadUrl("http://localhost:" + App.port + "/#/pages/wallet/switch_wallet?showAddWallet=false");
    }
}
