/*
 * Starts a local ProxyServer, shows its root page in the web view, checks for an app update, and
 * stops the server when the activity is destroyed. The server is created before super.onCreate so
 * loadUrl can read its port; if creation throws, a toast reports the error and the server stays
 * null.
 */
package com.prisaza.bitpocket;

import android.os.Bundle;
import android.widget.Toast;

import com.prisaza.bitpocket.utils.ProxyServer;
import com.prisaza.bitpocket.xupdate.UpdateChecker;
import com.prisaza.bitpocket.xupdate.UpdateCheckerFactory;

import java.io.IOException;

public class MainActivity extends BaseWebViewActivity {

    private ProxyServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            server = ProxyServer.createServer(this);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "服务器启动失败："+e.getMessage(), Toast.LENGTH_LONG).show();
        }
        super.onCreate(savedInstanceState);
        checkNewVersion();
    }

    private void checkNewVersion(){
        UpdateChecker updateChecker = UpdateCheckerFactory.create();
        updateChecker.checkForUpdates(this);
    }

    @Override
    protected void loadUrl(){
        // server is null when startup failed: there is no page to load.
        if (server != null) {
            webView.loadUrl("http://localhost:"+ server.getPort()+"/");
        }
    }



    @Override
    protected void onDestroy() {
        // This null guard covers the failed-startup case.
        if (server != null) {
            server.stop();
        }
        super.onDestroy();
    }
}
