/*
 * Opens the local token send page with apiKey, assetId, recipient, a whole-number amount and an
 * optional order number taken from the Intent. Values flow from start() into Intent extras, into
 * fields in onCreate before the base class runs, and into the hash-route query in loadUrl; a back
 * press posts a finish event on EventBus, disables its callback and closes.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.OnBackPressedCallback;

import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;

public class LnSendTokenActivity extends BaseWebViewActivity{

    private String apiKey;
    private String assetId;
    private String to;
    private long amount;
    private String outTradeNo;

    static void start(Context context, String apiKey,String assetId, String to, long amount, String outTradeNo) {
        Intent intent = new Intent(context, LnSendTokenActivity.class)
                .putExtra("apiKey", apiKey)
                .putExtra("assetId", assetId)
                .putExtra("toAddress", to)
                .putExtra("amount", amount)
                .putExtra("outTradeNo", outTradeNo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        apiKey = getIntent().getStringExtra("apiKey");
        assetId = getIntent().getStringExtra("assetId");
        to = getIntent().getStringExtra("toAddress");
        // With no amount extra the default is 0, which loadUrl writes as amount=0.
        amount = getIntent().getLongExtra("amount", 0);
        outTradeNo = getIntent().getStringExtra("outTradeNo");
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {

                    @Override
                    public void handleOnBackPressed() {
                        Message msg = Message.obtain();
                        msg.what = Constants.EVENT_BUS_FINISH_H5_ACTIVITY;
                        EventBus.getDefault().post(msg);
                        setEnabled(false);
                        finish();
                    }
                });
    }

    protected void loadUrl(){
        StringBuilder sb = new StringBuilder();
        sb.append("http://localhost:");
        sb.append(App.port);
        // This is the same route the NFT screen uses, but this query sends amount and no type
        // flag.
        sb.append("/#/pages/lightning_wallet/token/token_send?apiKey=");
        sb.append(apiKey);
        sb.append("&assetId=");
        sb.append(assetId);
        sb.append("&toAddress=");
        sb.append(to);
        sb.append("&amount=");
        sb.append(amount);
        sb.append("&outTradeNo=");
        // A null outTradeNo yields an empty outTradeNo= pair; for example apiKey k, assetId a, to
        // t and amount 500 give ...?apiKey=k&assetId=a&toAddress=t&amount=500&outTradeNo= with
        // nothing after it.
        sb.append(outTradeNo != null ? outTradeNo : "");
        webView.loadUrl(sb.toString());
    }
}
