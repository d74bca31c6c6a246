/*
 * Collects constants shared across the app: two remote addresses, one for the update check and one
 * for the terms of service, a self-contained HTML error page, and int event codes numbered 1000 to
 * 1033 with no gaps. The codes are plain int fields, so nothing but care keeps them unique. Each
 * value is currently distinct, and a new code would take the next free number, 1034.
 */
package com.prisaza.bitpocket.config;

public class Constants {
    public final static String CHECK_UPDATE_URL = "https://www.vendor-site.example/android_version.txt";//检查更新
    public final static String TERMS_OF_SERVICE_URL = "https://www.vendor-site.example/terms_of_service.html";//使用条款
    /**
     * A self-contained page with inline CSS and no external files, so it renders even when nothing
     * else can be loaded. ProxyServer.serve returns it with status 404 and text/html UTF-8 to any
     * request whose User-Agent lacks BitPocket, whatever path was asked for.
     */
    public final static String HTML_404 = "<!DOCTYPE html>" +
            "<html lang='zh-CN'>" +
            "<head>" +
            "<meta charset='UTF-8'>" +
            "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
            "<title>404 - Page Not Found</title>" +
            "<style>" +
            "body { font-family: Arial, sans-serif; background-color: #f5f5f5; display: flex; justify-content: center; align-items: center; height: 100vh; margin: 0; }" +
            ".container { text-align: center; padding: 40px;  border-radius: 10px; ; }" +
            "h1 { font-size: 72px; color: #333; margin: 0; }" +
            "h2 { color: #666; margin: 20px 0; }" +
            "p { color: #999; margin: 10px 0; }" +
            "</style>" +
            "</head>" +
            "<body>" +
            "<div class='container'>" +
            "<h1>404</h1>" +
            "<h2>Page Not Found</h2>" +
            "</div>" +
            "</body>" +
            "</html>";

    //******************* eventbus 事件定义 ***************************
    public final static int EVENT_BUS_SET_UNLOCK_PASSWORD = 1000; //设置解锁密码
    /**
     * Codes 1001 to 1021 share the EVENT_BUS_BITPOCKET prefix, except 1011, which is the
     * gesture-unlock code.
     */
    public final static int EVENT_BUS_BITPOCKET_CONNECT = 1001;   //连接BitPocket进行交互
    public final static int EVENT_BUS_BITPOCKET_GETACCOUNT = 1002; //获取账户
    public final static int EVENT_BUS_BITPOCKET_GETBIHELIXACCOUNT = 1003; //获取BiHelix 账户
    public final static int EVENT_BUS_BITPOCKET_GETPUBLICKEY = 1004;    //获取publicKey
    public final static int EVENT_BUS_BITPOCKET_GETBIHELIXPUBLICKEY = 1005; //获取BiHelix 公钥
    public final static int EVENT_BUS_BITPOCKET_SIGNMESSAGE = 1006; //签名消息

    public final static int EVENT_BUS_BITPOCKET_BIHELIXSIGNMESSAGE = 1007; //BiHelix 签名

    public final static int EVENT_BUS_BITPOCKET_CHECKPWD = 1008; //校验用户登录密码
    /**
     * Paired with 1008: one code asks for the password check and this one carries its result, so
     * the two values must stay different.
     */
    public final static int EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK = 1009; //校验用户登录密码的回调结果

    public final static int EVENT_BUS_BITPOCKET_GET_BIHELIX_DESCRIPTOR = 1010; //获取bihelix 完整descriptor
    public final static int EVENT_BUS_GESTURE_SUCCESS =1011; //手势密码解锁成功
    public final static int EVENT_BUS_BITPOCKET_SIGN_PSBT = 1012; //签名PSBT
    public final static int EVENT_BUS_BITPOCKET_SIGN_TA_PSBT = 1013; //TA 签名PSBT
    public final static int EVENT_BUS_BITPOCKET_BIHELIX_SIGN_PSBT = 1014; //BiHelix 签名PSBT
    public final static int EVENT_BUS_BITPOCKET_GET_WALLET_ID = 1015; //获取wallet id
    public final static int EVENT_BUS_BITPOCKET_COMMON_GETACCOUNT = 1016; //获取普通钱包账户
    public final static int EVENT_BUS_BITPOCKET_GET_BIHELIX_BALANCE = 1017; //获取BiHelix 钱包 balance
    public final static int EVENT_BUS_BITPOCKET_SIGN_TA_MESSAGE = 1018; //TA 签名消息
    public final static int EVENT_BUS_BITPOCKET_OPEN_BTCPAY_FOR_SIGNED_PSBT = 1019; //打开 BTCPay 钱包，使用签名好的PSBT
    public final static int EVENT_BUS_BITPOCKET_PUSH_PSBT = 1020; //推送PSBT
    public final static int EVENT_BUS_BITPOCKET_GETBALANCE = 1021; //获取普通钱包账户的balance
    /**
     * Codes 1022 to 1031 form the LN group, which ends with the wallet-switched code. 1033 is the
     * matching switch code for the BTC wallet.
     */
    public final static int EVENT_BUS_LN_REQUEST_ACCOUNTS = 1022; //请求账户权限
    public final static int EVENT_BUS_LN_GET_ACCOUNTS = 1023; //获取账户
    public final static int EVENT_BUS_LN_GET_BALANCE = 1024; //获取余额
    public final static int EVENT_BUS_LN_GET_TOKEN_LIST = 1025; //获取token列表
    public final static int EVENT_BUS_LN_GET_NFT_LIST = 1026; //获取nft列表
    public final static int EVENT_BUS_LN_GET_ASSET_META_INFO = 1027; //获取资产元信息
    public final static int EVENT_BUS_LN_SEND_SATS = 1028; //发送sats
    public final static int EVENT_BUS_LN_SEND_TOKEN = 1029; //发送token
    public final static int EVENT_BUS_LN_SEND_NFT = 1030; //发送NFT
    public final static int EVENT_BUS_LN_WALLET_SWITCHED = 1031; //LN 钱包切换
    public final static int EVENT_BUS_FINISH_H5_ACTIVITY = 1032; //关闭 h5 Activity
    public final static int EVENT_BUS_BTC_WALLET_SWITCHED = 1033; //BTC 钱包切换


}
