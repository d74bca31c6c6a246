/*
 * Covers QR handling in three parts. The first is the wallet page asking for a scan and getting
 * the result through the JavaScript callbacks it named. The second is the scanner screen's camera
 * views and flashlight button. The third is QRBrightnessHelper raising a screen's brightness and
 * then restoring it.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.prisaza.bitpocket.utils.QRBrightnessHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class QrScanTest extends AppTest {

    @Test
    public void scanResultGoesToThePageCallbacks() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        WebView page = main.findViewById(R.id.webView);
        page(main).scanQRCode("{\"successCallback\":\"onScan\",\"errorCallback\":\"onScanFailed\"}");
        // The scan request starts QRScannerActivity, and the same intent is then answered twice to
        // cover both success and failure.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QRScannerActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bitcoin:tb1q'a\\b"));
        // The result is escaped for a single-quoted JavaScript string by prefixing each quote and
        // each backslash with a backslash, so bitcoin:tb1q'a\b becomes 'bitcoin:tb1q\'a\\b'.
        assertEquals("javascript:window.onScan('bitcoin:tb1q\\'a\\\\b')", lastJs(page));
        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
        // A cancelled result with no data goes to the error callback with the fixed text, and the
        // same text is also shown as a toast.
        assertEquals("javascript:window.onScanFailed('Scanning failed')", lastJs(page));
        assertEquals("Scanning failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannerShowsCameraAndFlashlightSwitchesTorch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScannerActivity scanner = launch(QRScannerActivity.class, new Intent());
        DecoratedBarcodeView barcodeView = scanner.findViewById(R.id.barcode_scanner);
        assertTrue(barcodeView.getBarcodeView() instanceof BarcodeView);
        assertTrue(barcodeView.getViewFinder() instanceof ViewfinderView);
        View flashlight = scanner.findViewById(R.id.flashlight_button);

        // Each click flips the button's selected state: the first turns it on and the second turns
        // it off.
        flashlight.performClick();
        assertTrue(flashlight.isSelected());
        flashlight.performClick();
        assertFalse(flashlight.isSelected());
    }

    @Test
    public void qrDisplayRaisesBrightnessAndRestoresSavedLevel() {
        Activity screen = launch(UpdateActivity.class, new Intent());
        Settings.System.putInt(screen.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);

        QRBrightnessHelper.useInQRDisplay(screen);
        // Advancing the main looper by one second lets any work the helper posted run before the
        // window is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // While a QR code is shown, the window overrides the brightness to full, which is 1.0.
        assertEquals(1.0f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        QRBrightnessHelper.restoreOriginalBrightness(screen);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The window had no override: it follows the system brightness again.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, screen.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
