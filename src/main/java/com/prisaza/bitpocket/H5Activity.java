/*
 * Opens a URL in a WebView under a toolbar whose title comes from the launching intent. start
 * packs the url and title extras that onCreate reads back, so callers go through start to pass
 * both together.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * In-app web page with a title bar; the toolbar's back icon closes it.
 */
public class H5Activity extends BaseActivity {

    /**
     * Either extra may be null; a null title leaves the title bar empty.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5);

        Toolbar toolbar = findViewById(R.id.webview_toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        TextView txtTitle = findViewById(R.id.txt_title);
        txtTitle.setText(getIntent().getStringExtra("title"));

        WebView webView = findViewById(R.id.webView);
        // JavaScript and DOM storage are turned on so that pages which run scripts or use
        // localStorage work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this page rather than in the system browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
