/*
 * Opens the local lightning send page for an amount in satoshis, carrying apiKey, recipient,
 * amount and an optional order number from the starting Intent into the page URL. start() packs
 * the extras, onCreate unpacks them ahead of the base setup, and loadUrl builds the query; a back
 * press posts the finish event on EventBus, then closes.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.OnBackPressedCallback;

import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;

public class LnSendSatsActivity extends BaseWebViewActivity{

    private String apiKey;
    private String to;
    private long amountInSats;

    private String outTradeNo;

    static void start(Context context, String apiKey, String to, long amountInSats, String outTradeNo) {
        Intent intent = new Intent(context, LnSendSatsActivity.class)
                .putExtra("apiKey", apiKey)
                .putExtra("toAddress", to)
                .putExtra("amountInSats", amountInSats)
                .putExtra("outTradeNo", outTradeNo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        apiKey = getIntent().getStringExtra("apiKey");
        to = getIntent().getStringExtra("toAddress");
        // A missing amountInSats extra reads as 0, so the page then receives amountInSats=0.
        amountInSats = getIntent().getLongExtra("amountInSats", 0);
        outTradeNo = getIntent().getStringExtra("outTradeNo");
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {

                    @Override
                    public void handleOnBackPressed() {
                        // Message.obtain takes a pooled Message; subscribers identify this event
                        // by its what code.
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
        sb.append("/#/pages/lightning_wallet/send?");
        sb.append("apiKey=");
        sb.append(apiKey);
        // The recipient goes out under the key to here, while the extra key is toAddress.
        sb.append("&to=");
        sb.append(to);
        sb.append("&amountInSats=");
        sb.append(amountInSats);
        sb.append("&outTradeNo=");
        sb.append(outTradeNo != null ? outTradeNo : "");
        webView.loadUrl(sb.toString());
    }

}
