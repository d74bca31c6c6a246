/*
 * Drives the DApp browser end to end under Robolectric. Each test calls the bridge's methods
 * directly, the way the DApp's script would. The test then plays the wallet page, either by
 * answering the last script it evaluated or by calling its interface callbacks, and checks the
 * script that is sent back into the DApp's WebView. HTTP requests go to HostStandIn, which serves
 * a temporary folder, so each test writes the files it needs.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.prisaza.bitpocket.components.SignDetailsDialog;
import com.prisaza.bitpocket.discover.DiscoverActivity;
import com.prisaza.bitpocket.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import hosts.HostStandIn;

/**
 * The DApp browser with the wallet behind it: MainActivity's WebView plays the wallet page, the
 * browser's WebView plays the DApp through the BitPocketBridge the app hands it.
 */
public class DiscoverTest extends AppTest {
    /**
     * Its host, dapp.example, is the key under which the browser saves connections and wallet
     * types, and the name shown in the connect prompt.
     */
    private static final String DAPP_URL = "https://dapp.example/swap";
    /**
     * A new folder for each test, so a file written by one test never answers another.
     */
    @Rule
    public TemporaryFolder hosts = new TemporaryFolder();
    private HostStandIn standIn;
    private MainActivity main;
    private WebView wallet;
    private DiscoverActivity discover;
    private WebView dapp;
    /**
     * Calling it directly is the same as the DApp calling it. Each call takes a callback id and
     * its arguments as a JSON array string.
     */
    private DiscoverActivity.BitPocketJSBridge bridge;

    @Before
    public void startWallet() throws Exception {
        // Started before any screen, so requests made during launch already reach it.
        standIn = HostStandIn.start(hosts.getRoot());
        main = launch(MainActivity.class, new Intent());
        wallet = main.findViewById(R.id.webView);
    }

    @After
    public void stopStandIn() {
        // Runs before AppTest's destroyScreens, because JUnit runs a subclass's @After methods
        // first.
        standIn.stop();
    }

    /**
     * The DApp's connections as the browser saved them in an earlier visit.
     */
    private void connectedBefore(String walletTypes) {
        // Seeds the saved maps before openDapp, so the browser starts already connected. For
        // example, ["BTC"] makes only the BTC switch icon visible.
        SPUtils settings = SPUtils.getInstance(main);
        settings.putString("dapp_connected_map", "{\"dapp.example\":true}");
        settings.putString("dapp_wallet_type_map", "{\"dapp.example\":" + walletTypes + "}");
    }

    private void openDapp() {
        // Launched while MainActivity is still running, because the bridge's wallet calls are
        // answered by MainActivity's page.
        discover = launch(DiscoverActivity.class, new Intent().putExtra("url", DAPP_URL).putExtra("title", "Swap"));
        dapp = discover.findViewById(R.id.webView);
        bridge = (DiscoverActivity.BitPocketJSBridge) shadowOf(dapp).getJavascriptInterface("BitPocketBridge");
    }

    /**
     * The path starts with the host name and continues with the request path. For example,
     * mempool.space/api/v1/prices answers that host's /api/v1/prices.
     */
    private void host(String path, String content) throws Exception {
        File file = new File(hosts.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    /**
     * The script the browser sends to settle a DApp call. resolved("a1", "[\"x\"]") gives
     * window.bitpocket._resolveCallback("a1", ["x"]);. The result is inserted as is, so it has to
     * be JSON text already.
     */
    private static String resolved(String id, String result) {
        return "window.bitpocket._resolveCallback(\"" + id + "\", " + result + ");";
    }

    /**
     * Note the space before the comma: the expected text has to match the browser's rejection
     * script character for character.
     */
    private static String rejected(String id, String message) {
        return "window.bitpocket._rejectCallback(\"" + id + "\" , \"" + message + "\");";
    }

    /**
     * The wallet page answers the account request that the app made last.
     */
    private void walletAccount(String expectedJs, String address) {
        // The account request has to be the last script run in the wallet page. answerJs then
        // hands that script's callback the page's reply, whose data array carries the address.
        assertEquals(expectedJs, lastJs(wallet));
        answerJs(wallet, "{\"data\":[\"" + address + "\"]}");
    }

    /**
     * Enters a password in the dialog shown last; the wallet page answers its check.
     */
    private Dialog enterPassword(String password, String check) {
        // Takes the latest dialog, so it has to follow the click that opens the password dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        dialog.findViewById(R.id.btn_confirm_password).performClick();
        // The typed password reaches the wallet page inside single quotes; check is the page's
        // answer as JSON text, "true" or "false".
        assertEquals("window.NativeToH5Bridge.checkWalletPassword('" + password + "')", lastJs(wallet));
        answerJs(wallet, check);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return discover.findViewById(id).getVisibility();
    }

    @Test
    public void browserToolsAndMoreMenu() throws Exception {
        connectedBefore("[\"BTC\"]");
        openDapp();
        assertEquals(DAPP_URL, shadowOf(dapp).getLastLoadedUrl());
        // The DApp's pages get no kind of file access.
        assertFalse(dapp.getSettings().getAllowFileAccess() || dapp.getSettings().getAllowFileAccessFromFileURLs()
                || dapp.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals("Swap", ((TextView) discover.findViewById(R.id.txt_title)).getText().toString());
        // Playing the page load makes the browser inject its window.bitpocket object and show the
        // switch icon for each saved wallet type: here BTC is shown and LN is hidden.
        shadowOf(dapp).getWebViewClient().onPageFinished(dapp, DAPP_URL);
        assertTrue(lastJs(dapp).contains("window.bitpocket = {"));
        assertEquals(View.VISIBLE, visibility(R.id.ivBtcSwitch));
        assertEquals(View.GONE, visibility(R.id.ivLnSwitch));

        // Refresh reloads the DApp page exactly once.
        discover.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadowOf(dapp).getReloadInvocations());
        // With history faked as available, the back button steps back in the page instead of
        // closing the browser.
        shadowOf(dapp).setCanGoBack(true);
        discover.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(dapp).getGoBackInvocations());

        discover.findViewById(R.id.btn_more).performClick();
        // Copy puts the DApp page's URL on the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) discover.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DAPP_URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        discover.findViewById(R.id.btn_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_clear).performClick();
        // Clear runs a script that clears the page's localStorage. Once the page answers, the
        // saved connection map is emptied and the BTC switch icon is hidden.
        assertTrue(lastJs(dapp).contains("localStorage.clear();"));
        answerJs(dapp, "null");
        assertEquals(View.GONE, visibility(R.id.ivBtcSwitch));
        assertEquals("{}", SPUtils.getInstance(discover).getString("dapp_connected_map", ""));

        discover.findViewById(R.id.btn_more).performClick();
        // Home closes the browser.
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_home).performClick();
        assertTrue(discover.isFinishing());

        // A browser opened on the local wallet server's own page closes as soon as that page
        // starts loading.
        DiscoverActivity local = launch(DiscoverActivity.class,
                new Intent().putExtra("url", "http://localhost:18080/#/pages/wallet").putExtra("title", ""));
        WebView localPage = local.findViewById(R.id.webView);
        shadowOf(localPage).getWebViewClient().onPageStarted(localPage, "http://localhost:18080/#/pages/wallet", null);
        assertTrue(local.isFinishing());
    }

    @Test
    public void accountCallsAnswerFromWalletPage() {
        openDapp();
        // getAccounts asks the wallet page for its account and passes the data array on to the
        // DApp unchanged. Connecting also shows the BTC switch icon.
        bridge.getAccounts("a1", "[]");
        walletAccount("window.NativeToH5Bridge.getAccount()", "tb1qwallet");
        assertEquals(resolved("a1", "[\"tb1qwallet\"]"), lastJs(dapp));
        assertEquals(View.VISIBLE, visibility(R.id.ivBtcSwitch));

        bridge.getNetwork("a2", "[]");
        // getNetwork answers at once, without asking the wallet page.
        assertEquals(resolved("a2", "\"release\""), lastJs(dapp));
        bridge.getPublicKey("a3", "[]");
        assertEquals("window.NativeToH5Bridge.getPublicKey()", lastJs(wallet));
        // Public keys and descriptors come back through the wallet page's interface callbacks, not
        // through a script callback.
        page(main).getPublicKeyCallBack("\"02abcdef\"");
        assertEquals(resolved("a3", "\"02abcdef\""), lastJs(dapp));
        bridge.getBiHelixDescriptor("a4", "[]");
        assertEquals("window.NativeToH5Bridge.getBiHelixDescriptor()", lastJs(wallet));
        page(main).getBiHelixDescriptorCallBack("\"tr(tpubD6)\"");
        assertEquals(resolved("a4", "\"tr(tpubD6)\""), lastJs(dapp));
        // Two calls wait at once and are settled in the order they were made, a5 first and then
        // a6, even though both answers arrive through getPublicKeyCallBack.
        bridge.getPublicKey("a5", "[]");
        bridge.getBiHelixPublicKey("a6", "[]");
        page(main).getPublicKeyCallBack("\"02aa\"");
        assertEquals(resolved("a5", "\"02aa\""), lastJs(dapp));
        page(main).getPublicKeyCallBack("\"03bb\"");
        assertEquals(resolved("a6", "\"03bb\""), lastJs(dapp));

        // Opening the browser again shows the switch icon at once, so the connection made by
        // getAccounts was saved.
        openDapp();
        assertEquals(View.VISIBLE, visibility(R.id.ivBtcSwitch));
    }

    @Test
    public void signMessageAfterSheetAndWalletPassword() {
        openDapp();
        // The message comes inside a JSON array of arguments; its escaped newline reaches the
        // sheet as a real line break.
        bridge.signMessage("s1", "[\"hello\\nbitpocket\"]");
        walletAccount("window.NativeToH5Bridge.getAccount()", "tb1qwallet");
        // The sheet opens only once the wallet page has given the address that it shows.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("tb1qwallet", text(sheet, R.id.tv_wallet_address));
        assertEquals("hello\nbitpocket", text(sheet, R.id.tv_sign_content));
        sheet.findViewById(R.id.btn_confirm).performClick();

        // A wrong password keeps the dialog open with an error. The right one closes both the
        // dialog and the sheet, and only then is the message sent to the wallet page to be signed.
        Dialog password = enterPassword("wrong", "false");
        assertEquals(discover.getString(R.string.password_incorrect), text(password, R.id.tv_error_message));
        enterPassword("secret", "true");
        assertFalse(sheet.isShowing());
        assertFalse(password.isShowing());
        // The newline goes back to the page escaped, inside single quotes.
        assertEquals("window.NativeToH5Bridge.signMessage('hello\\nbitpocket')", lastJs(wallet));
        page(main).signMessageCallBack("\"H9sig==\"");
        assertEquals(resolved("s1", "\"H9sig==\""), lastJs(dapp));

        bridge.signMessage("s2", "[\"again\"]");
        walletAccount("window.NativeToH5Bridge.getAccount()", "tb1qwallet");
        // Closing the sheet with its close icon and cancelling it both reject the call with the
        // same message.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        assertEquals(rejected("s2", "refuse to sign"), lastJs(dapp));
        bridge.signMessage("s3", "[\"again\"]");
        walletAccount("window.NativeToH5Bridge.getAccount()", "tb1qwallet");
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(rejected("s3", "refuse to sign"), lastJs(dapp));

        // An address and content set before show still appear once the dialog is built.
        SignDetailsDialog early = new SignDetailsDialog(discover);
        early.setWalletAddress("tb1qwallet");
        early.setSignContent("set before show");
        early.show();
        assertEquals("set before show", text(early, R.id.tv_sign_content));
        early.dismiss();
    }

    @Test
    public void signPsbtWithUnlockGestureEachTime() {
        // With an unlock password saved, the password dialog offers a gesture; the points drawn
        // below, 1, 2, 3 and 6, match this saved value.
        SPUtils.getInstance(main).setUnlockPassword("1236");
        openDapp();
        // Runs twice, showing that the gesture works for every signing, not just the first.
        for (String id : new String[]{"p1", "p2"}) {
            bridge.signPsbt(id, "[\"cHNidP8BAHEC\",{\"autoFinalized\":false}]");
            walletAccount("window.NativeToH5Bridge.getAccount()", "tb1qwallet");
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertEquals("cHNidP8BAHEC", text(sheet, R.id.tv_sign_content));
            sheet.findViewById(R.id.btn_confirm).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_gesture).performClick();
            GestureLockTest.draw(ShadowDialog.getLatestDialog().findViewById(R.id.ges_view), 1, 2, 3, 6);

            // A matched gesture makes the app fetch the wallet's own password from the wallet page
            // and check it there before signing.
            assertEquals("window.NativeToH5Bridge.getWalletPassword()", lastJs(wallet));
            // The page's answer is JSON text containing a quote and an escaped backslash. The app
            // hands that same JSON, double-quoted, back to checkWalletPassword, unlike the
            // single-quoted typed password in enterPassword.
            answerJs(wallet, "\"it's \\\\secret\"");
            assertEquals("window.NativeToH5Bridge.checkWalletPassword(\"it's \\\\secret\")", lastJs(wallet));
            answerJs(wallet, "true");
            assertFalse(sheet.isShowing());
            // Both PSBT arguments are passed as JSON values, including the options object.
            assertEquals("window.NativeToH5Bridge.signPsbt(\"cHNidP8BAHEC\",{\"autoFinalized\":false})", lastJs(wallet));
            // For a PSBT the wallet page answers with an envelope, and only its data field goes to
            // the DApp.
            page(main).signPsbtCallBack("{\"success\":true,\"data\":\"cHNidP8Bsigned\",\"msg\":\"\"}");
            assertEquals(resolved(id, "\"cHNidP8Bsigned\""), lastJs(dapp));
        }
    }

    @Test
    public void lightningAnswersOnlyAfterConnecting() {
        openDapp();
        bridge.lnGetBalance("l1", "[]");
        // Lightning calls are rejected until the DApp connects.
        assertEquals(rejected("l1", "Unauthorized, call requestAccounts() first."), lastJs(dapp));

        bridge.lnRequestAccounts("l1b", "[]");
        // Confirming the connect prompt and then closing the password dialog rejects the call with
        // "refuse to connect".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        assertEquals(rejected("l1b", "refuse to connect"), lastJs(dapp));

        bridge.lnRequestAccounts("l2", "[]");
        Dialog connect = ShadowDialog.getLatestDialog();
        // The prompt names the DApp by its host.
        assertEquals("dapp.example asks to connect to your Lightning wallet", text(connect, R.id.tv_connect_message));
        connect.findViewById(R.id.btn_confirm).performClick();
        // Only after the password check passes does the LN switch icon show and the account
        // request reach the wallet page's Lightning bridge.
        enterPassword("secret", "true");
        assertEquals(View.VISIBLE, visibility(R.id.ivLnSwitch));
        walletAccount("window.NativeToH5BridgeLN.getAccount()", "ln1wallet");
        assertEquals(resolved("l2", "[\"ln1wallet\"]"), lastJs(dapp));

        bridge.lnGetBalance("l3", "[]");
        assertEquals("window.NativeToH5BridgeLN.getBalance()", lastJs(wallet));
        // Lightning answers are envelopes too. Their data field is forwarded as JSON whatever its
        // type: an object here, and an escaped string for the asset below.
        page(main).getLNBalanceCallBack("{\"success\":true,\"data\":{\"sats\":21000},\"msg\":\"\"}");
        assertEquals(resolved("l3", "{\"sats\":21000}"), lastJs(dapp));
        bridge.lnGetAssetMetaInfo("l3a", "[\"asset-1\"]");
        page(main).assetsDetailByIdCallBack("{\"success\":true,\"data\":\"Gold \\\"bar\\\"\",\"msg\":\"\"}");
        assertEquals(resolved("l3a", "\"Gold \\\"bar\\\"\""), lastJs(dapp));

        // Disconnecting answers the string "true", hides the icon and makes later Lightning calls
        // unauthorized again.
        bridge.lnDisconnect("l4", "[]");
        assertEquals(resolved("l4", "\"true\""), lastJs(dapp));
        assertEquals(View.GONE, visibility(R.id.ivLnSwitch));
        bridge.lnGetAssetMetaInfo("l5", "[\"asset-1\"]");
        assertEquals(rejected("l5", "Unauthorized, call requestAccounts() first."), lastJs(dapp));
    }

    @Test
    public void lightningConnectConfirmedWithGesture() {
        SPUtils.getInstance(main).setUnlockPassword("1236");
        openDapp();
        for (String id : new String[]{"g1", "g2"}) {
            bridge.lnRequestAccounts(id, "[]");
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_gesture).performClick();
            GestureLockTest.draw(ShadowDialog.getLatestDialog().findViewById(R.id.ges_view), 1, 2, 3, 6);
            // Only the wallet page checks the password: the DApp's page is not asked.
            assertNotEquals("window.NativeToH5Bridge.getWalletPassword()", lastJs(dapp));
            assertEquals("window.NativeToH5Bridge.getWalletPassword()", lastJs(wallet));
            answerJs(wallet, "\"secret\"");
            // The wallet page rejects the fetched password in the first round, g1, so the LN icon
            // stays hidden, and accepts it in the second, g2.
            answerJs(wallet, id.equals("g1") ? "false" : "true");
            assertEquals(id.equals("g1") ? View.GONE : View.VISIBLE, visibility(R.id.ivLnSwitch));
        }
        // Only the accepted round saved LN for the DApp's host.
        assertEquals("{\"dapp.example\":[\"LN\"]}", SPUtils.getInstance(discover).getString("dapp_wallet_type_map", ""));
        // After the accepted check the wallet page is asked for the Lightning account, and its
        // answer settles g2.
        walletAccount("window.NativeToH5BridgeLN.getAccount()", "ln1wallet");
        assertEquals(resolved("g2", "[\"ln1wallet\"]"), lastJs(dapp));
    }

    @Test
    public void lnSendSatsOpensSendPageAndBackCancels() {
        connectedBefore("[\"LN\"]");
        openDapp();
        // The four arguments (API key, destination, amount in sats and order number) become query
        // parameters of the wallet's send page, which MainActivity opens.
        bridge.lnSendSats("t1", "[\"key1\",\"ln1dest\",1000,\"order-9\"]");
        LnSendSatsActivity send = follow(main, LnSendSatsActivity.class);
        assertEquals("http://localhost:18080/#/pages/lightning_wallet/send?apiKey=key1&to=ln1dest&amountInSats=1000&outTradeNo=order-9",
                shadowOf((WebView) send.findViewById(R.id.webView)).getLastLoadedUrl());

        // Backing out of the send page closes it and rejects the call as canceled.
        send.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(send.isFinishing());
        assertEquals(rejected("t1", "canceled"), lastJs(dapp));
        // A send with a parameter missing opens no page and leaves the answer queue.
        bridge.lnSendSats("t3", "[\"key1\",\"ln1dest\",1000]");
        // Checked through t2: the balance answer settles t2, not the incomplete t3.
        bridge.lnGetBalance("t2", "[]");
        page(main).getLNBalanceCallBack("{\"success\":true,\"data\":{\"sats\":21000},\"msg\":\"\"}");
        assertEquals(resolved("t2", "{\"sats\":21000}"), lastJs(dapp));
    }

    @Test
    public void cancelledPaymentLeavesLaterAnswersToTheirCalls() {
        openDapp();
        // k1 is still waiting when payment b1 is cancelled. The cancel rejects only b1, so k1's
        // later answer still settles k1.
        bridge.getPublicKey("k1", "[]");
        bridge.openBtcPayForSignedPsbt("b1", "[\"tb1qdest\",5000]");
        follow(main, SendBtcActivity.class).getOnBackPressedDispatcher().onBackPressed();
        assertEquals(rejected("b1", "canceled"), lastJs(dapp));
        page(main).getPublicKeyCallBack("\"02abcdef\"");
        assertEquals(resolved("k1", "\"02abcdef\""), lastJs(dapp));

        // Signing and pushing made after the cancel are likewise settled by their own answers.
        bridge.signMessage("s1", "[\"hello\"]");
        walletAccount("window.NativeToH5Bridge.getAccount()", "tb1qwallet");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertFalse(enterPassword("secret", "true").isShowing());
        page(main).signMessageCallBack("\"H9sig==\"");
        assertEquals(resolved("s1", "\"H9sig==\""), lastJs(dapp));

        bridge.pushPsbt("b2", "[\"cHNidP8B\",\"rent\"]");
        page(main).pushPsbtCallBack("\"txid-2\"");
        assertEquals(resolved("b2", "\"txid-2\""), lastJs(dapp));
    }

    @Test
    public void btcPaymentsGoThroughWalletPages() {
        openDapp();
        // The destination and amount become query parameters of the wallet's BTC send page, which
        // MainActivity opens.
        bridge.openBtcPayForSignedPsbt("b1", "[\"tb1qdest\",5000]");
        SendBtcActivity send = follow(main, SendBtcActivity.class);
        assertEquals("http://localhost:18080/#/pages/wallet/btc_send?to=tb1qdest&amountInSats=5000",
                shadowOf((WebView) send.findViewById(R.id.webView)).getLastLoadedUrl());
        // The send page answers with the transaction id; that closes the page and settles the
        // DApp's call.
        page(send).openBtcPayForSignedPsbtCallBack("\"txid-1\"");
        assertTrue(send.isFinishing());
        assertEquals(resolved("b1", "\"txid-1\""), lastJs(dapp));

        bridge.pushPsbt("b2", "[\"cHNidP8B\",\"rent\"]");
        // pushPsbt passes both arguments to the wallet page as JSON strings.
        assertEquals("window.NativeToH5Bridge.pushPsbt(\"cHNidP8B\",\"rent\")", lastJs(wallet));
        page(main).pushPsbtCallBack("\"txid-2\"");
        assertEquals(resolved("b2", "\"txid-2\""), lastJs(dapp));
    }

    @Test
    public void walletSwitchPagesTellTheDapp() {
        connectedBefore("[\"BTC\",\"LN\"]");
        openDapp();
        // Both icons show because both types were saved; each opens its own switcher page, with
        // wallet adding hidden.
        discover.findViewById(R.id.ivLnSwitch).performClick();
        LnSwitchWalletActivity lnSwitch = follow(discover, LnSwitchWalletActivity.class);
        assertEquals("http://localhost:18080/#/pages/lightning_wallet/switch_wallet?showAddWallet=false",
                shadowOf((WebView) lnSwitch.findViewById(R.id.webView)).getLastLoadedUrl());
        // Picking a wallet closes the switcher and emits accountsChanged to the DApp, with the new
        // address in an array, under the window.bitpocket namespace that matches the wallet type.
        page(lnSwitch).switchLnWallet("{\"currentAddress\":\"ln1second\"}");
        assertTrue(lnSwitch.isFinishing());
        assertTrue(lastJs(dapp).contains("window.bitpocket.ln._emit('accountsChanged', [\"ln1second\"]);"));

        discover.findViewById(R.id.ivBtcSwitch).performClick();
        SwitchWalletActivity btcSwitch = follow(discover, SwitchWalletActivity.class);
        page(btcSwitch).switchBtcWallet("{\"currentAddress\":\"tb1qsecond\"}");
        assertTrue(btcSwitch.isFinishing());
        assertTrue(lastJs(dapp).contains("window.bitpocket.unisat._emit('accountsChanged', [\"tb1qsecond\"]);"));
    }

    @Test
    public void biHelixBalanceSumsMempoolUtxos() throws Exception {
        // Three utxos: 1000 and 250 are confirmed and 500 is not, so confirmed is 1250,
        // unconfirmed is 500 and total is 1750.
        host("mempool.space/testnet4/api/address/tb1pbihelix/utxo", "[{\"txid\":\"aa\",\"vout\":0,\"value\":1000,"
                + "\"status\":{\"confirmed\":true,\"block_height\":5}},{\"txid\":\"bb\",\"vout\":1,\"value\":500,"
                + "\"status\":{\"confirmed\":false}},{\"txid\":\"cc\",\"vout\":0,\"value\":250,\"status\":{\"confirmed\":true}}]");
        openDapp();
        bridge.getBiHelixBalance("m1", "[]");
        // The wallet page supplies the address; the balance is then read from mempool.space's
        // testnet4 utxo list for that address, served by HostStandIn.
        assertEquals("window.NativeToH5Bridge.getBiHelixAccount('')", lastJs(wallet));
        page(main).getAccountCallBack("{\"data\":[\"tb1pbihelix\"]}");
        String balance = resolved("m1", "{\"confirmed\":1250,\"unconfirmed\":500,\"total\":1750}");
        // The fetch runs on a background thread, so the test waits for the answer.
        assertTrue(waitFor(() -> balance.equals(lastJs(dapp))));
    }

    @Test
    public void btcPricesAreKeptFiveMinutes() throws Exception {
        String prices = "{\"time\":1765000000,\"USD\":97000,\"EUR\":83000,\"GBP\":72000,\"CAD\":133000,"
                + "\"CHF\":78000,\"AUD\":148000,\"JPY\":15100000}";
        host("mempool.space/api/v1/prices", prices);
        openDapp();
        bridge.getBtcPrices("q1", "[]");
        // The prices reach the DApp exactly as they were served; lastUpdateOn is not part of them.
        assertTrue(waitFor(() -> resolved("q1", prices).equals(lastJs(dapp))));

        // With the file gone, the second call can only be answered from the cache, and HostStandIn
        // saw just one request for prices.
        new File(hosts.getRoot(), "mempool.space/api/v1/prices").delete();
        bridge.getBtcPrices("q2", "[]");
        assertEquals(resolved("q2", prices), lastJs(dapp));
        assertEquals(1, standIn.requests.stream().filter(request -> request.contains("/api/v1/prices")).count());
    }
}
