package com.prisaza.bitpocket;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.prisaza.bitpocket.dev";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 1320;
  public static final String VERSION_NAME = "1.3.20";
  public static final String BITBOOM_TARGET = "http://app-regtest.example";
  public static final String MEMPOOL_SPACE_URL = "https://mempool.space/testnet4";
  public static final int NET_TYPE = 1;
  public static final String WALLET_API_TARGET = "http://app-regtest.example";
}
