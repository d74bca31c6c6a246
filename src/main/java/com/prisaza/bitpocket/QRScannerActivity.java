/*
 * Hosts a barcode scanner view and hands its lifecycle to the barcode library's CaptureManager.
 * Each lifecycle callback forwards to the manager after its super call. A torch listener keeps the
 * flashlight button's selected state in step with the torch, and the button's click reads that
 * state to decide which way to switch.
 */
package com.prisaza.bitpocket;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scans one QR code with the camera. The library's CaptureManager asks for the camera permission
 * and returns the text under "SCAN_RESULT"; the flashlight button switches the torch.
 */
public class QRScannerActivity extends BaseActivity {

    /**
     * Set in onCreate, before any of the lifecycle callbacks below can use it.
     */
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);
        barcodeScannerView = findViewById(R.id.barcode_scanner);
        // The button shows the torch's state: selected while the torch is on.
        View flashlightButton = findViewById(R.id.flashlight_button);
        // Registered before the click handler can switch the torch, so every switch updates the
        // button.
        barcodeScannerView.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                flashlightButton.setSelected(true);
            }

            @Override
            public void onTorchOff() {
                flashlightButton.setSelected(false);
            }
        });
        flashlightButton.setOnClickListener(v -> {
            // Selected means the torch is on, so a tap turns it off. The click does not change the
            // button itself; the listener does that once the torch reports its new state.
            if (v.isSelected()) {
                barcodeScannerView.setTorchOff();
            } else {
                barcodeScannerView.setTorchOn();
            }
        });

        // initializeFromIntent reads the scan options from the launching intent and any saved
        // state; decode then starts a single scan.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the manager keep its state across recreation; initializeFromIntent reads it back
        // from savedInstanceState.
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the manager learns whether its camera permission request was granted.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
