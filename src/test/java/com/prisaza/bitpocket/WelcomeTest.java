/*
 * Checks WelcomeActivity's terms link and enter button, the delayed move to the lock screen when
 * an unlock password is enabled, and the refusal dialog that an old system version gets instead of
 * entering.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.utils.SPUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

public class WelcomeTest extends AppTest {

    @Test
    public void termsLinkOpensTermsAndEnterButtonOpensWalletAtOnce() {
        WelcomeActivity welcome = launch(WelcomeActivity.class, new Intent());
        TextView terms = welcome.findViewById(R.id.terms_container);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        H5Activity termsPage = follow(welcome, H5Activity.class);
        assertEquals(Constants.TERMS_OF_SERVICE_URL, shadowOf((WebView) termsPage.findViewById(R.id.webView)).getLastLoadedUrl());

        // Without an unlock password, entering starts MainActivity and finishes the welcome screen
        // right away, with no countdown.
        welcome.findViewById(R.id.enter_button).performClick();
        follow(welcome, MainActivity.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void enabledGestureLeadsToLockScreenAfterCountdown() {
        // The setting is stored before launch so that the screen sees it; nothing is started after
        // one second, and SetUnlockActivity with type 1 is started after two.
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).setUnlockPasswordEnabled(true);
        WelcomeActivity welcome = launch(WelcomeActivity.class, new Intent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SetUnlockActivity lock = follow(welcome, SetUnlockActivity.class);
        assertEquals(1, lock.getIntent().getIntExtra("type", 0));
    }

    @Test
    public void oldSystemGetsNotSupportedDialog() {
        WelcomeActivity welcome = launch(WelcomeActivity.class, new Intent());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 29 only around the click, so the enter handler sees an old system;
        // the finally block restores the real value for later code. The dialog's positive button
        // then finishes the screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            welcome.findViewById(R.id.enter_button).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.system_version_not_supported), shadowOf(dialog).getTitle());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(welcome.isFinishing());
    }
}
