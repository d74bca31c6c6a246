/*
 * Opens the local web page for sending a lightning token or NFT, passing apiKey, assetId,
 * recipient and an optional order number through the URL, with type=1 and no amount. The caller
 * starts it through start(), onCreate copies the extras into fields, loadUrl writes them into the
 * hash-route query, and a back press notifies EventBus listeners before closing.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.OnBackPressedCallback;

import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;

public class LnSendNftActivity extends BaseWebViewActivity{

    private String apiKey;
    private String assetId;
    private String to;
    private String outTradeNo;
    static void start(Context context, String apiKey,String assetId, String to, String outTradeNo) {
        Intent intent = new Intent(context, LnSendNftActivity.class)
                .putExtra("apiKey", apiKey)
                .putExtra("assetId", assetId)
                .putExtra("toAddress", to)
                .putExtra("outTradeNo", outTradeNo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are copied before super.onCreate, so the fields are already set if the base setup
        // uses them.
        apiKey = getIntent().getStringExtra("apiKey");
        assetId = getIntent().getStringExtra("assetId");
        to = getIntent().getStringExtra("toAddress");
        outTradeNo = getIntent().getStringExtra("outTradeNo");
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {

                    @Override
                    public void handleOnBackPressed() {
                        Message msg = Message.obtain();
                        msg.what = Constants.EVENT_BUS_FINISH_H5_ACTIVITY;
                        EventBus.getDefault().post(msg);
                        // The callback is disabled before finish, so a further back press while
                        // closing is not caught again and no second finish event is posted.
                        setEnabled(false);
                        finish();
                    }
                });
    }


    protected void loadUrl(){
        StringBuilder sb = new StringBuilder();
        sb.append("http://localhost:");
        sb.append(App.port);
        sb.append("/#/pages/lightning_wallet/token/token_send?apiKey=");
        sb.append(apiKey);
        sb.append("&assetId=");
        sb.append(assetId);
        sb.append("&toAddress=");
        sb.append(to);
        sb.append("&type=1");
        sb.append("&outTradeNo=");
        // Only outTradeNo has a fallback: null becomes an empty value, while a null apiKey,
        // assetId or toAddress would be written as the text null by StringBuilder.
        sb.append(outTradeNo != null ? outTradeNo : "");
        webView.loadUrl(sb.toString());
    }
}
