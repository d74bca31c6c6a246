/*
 * Opens the local on-chain BTC send page with a recipient and an amount in satoshis from the
 * Intent. Extras are read into fields before super.onCreate, loadUrl writes them into the query,
 * and a back press posts the finish event on EventBus, disables its callback and closes.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.OnBackPressedCallback;

import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;

public class SendBtcActivity extends BaseWebViewActivity{

    private String to;
    private long amountInSats;

    static void start(Context context, String to, long amountInSats) {
        Intent intent = new Intent(context, SendBtcActivity.class)
                .putExtra("to", to)
                .putExtra("amountInSats", amountInSats);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        to = getIntent().getStringExtra("to");
        // A missing amount defaults to 0.
        amountInSats = getIntent().getLongExtra("amountInSats", 0);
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
        sb.append("/#/pages/wallet/btc_send?");
        // Unlike the lightning screens, the key here is to in both the extra and the query, and no
        // apiKey or order number is sent; for example to=a with amount 1000 gives
        // ...btc_send?to=a&amountInSats=1000.
        sb.append("to=");
        sb.append(to);
        sb.append("&amountInSats=");
        sb.append(amountInSats);
        webView.loadUrl(sb.toString());
    }
}
