package com.prisaza.bitpocket;

import android.app.Application;

/**
 * The application. ProxyServer.getPort stores the local server's port here, and the web screens
 * build their page URLs from it.
 */
public class App extends Application {
    public static int port;
}
