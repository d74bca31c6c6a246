/*
 * Checks the gesture-lock screen by synthesizing touch drags on its GestureLockView and reading
 * the screen's message, its toasts, the saved unlock password and the wallet page's last loaded
 * URL. Each test issues its draws in a fixed order, because how the screen answers a draw depends
 * on the draws before it.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.leondevlifelog.gesturelockview.GestureLockView;
import com.prisaza.bitpocket.utils.SPUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GestureLockTest extends AppTest {

    /**
     * Drags a finger over the given points (1 to 9, row by row) and lifts it.
     */
    static void draw(GestureLockView view, int... points) {
        idle();
        long time = SystemClock.uptimeMillis();
        // The loop runs one step past the last point. Step 0 is ACTION_DOWN, the middle steps are
        // moves, and the extra step is ACTION_UP, with its index clamped by Math.min to the last
        // point. Event times rise by 1 ms per step.
        for (int i = 0; i <= points.length; i++) {
            int point = points[Math.min(i, points.length - 1)] - 1;
            // Points map to cell centres at 1/6, 3/6 or 5/6 of the size. For example, point 6 is
            // index 5, which is column 2 and row 1, so x is 5/6 of the width and y is half the
            // height.
            float x = view.getWidth() * (point % 3 * 2 + 1) / 6f;
            float y = view.getHeight() * (point / 3 * 2 + 1) / 6f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
        }
        idle();
    }

    @Test
    public void pageSetsGestureThatMustBeDrawnTwiceAlike() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        WebView page = main.findViewById(R.id.webView);
        page(main).setUnlockPassword("{}");
        SetUnlockActivity set = follow(main, SetUnlockActivity.class);
        GestureLockView lock = set.findViewById(R.id.ges_view);

        draw(lock, 1, 2, 3, 6);
        assertEquals(set.getString(R.string.gesture_enter_again), ((TextView) set.findViewById(R.id.txt_msg)).getText());
        // This draw differs from the first only in its last point, so it fails. The next draw
        // matches the first one, which shows that a failed repeat does not replace the first
        // gesture.
        draw(lock, 1, 2, 3, 5);
        assertEquals(set.getString(R.string.gesture_error), ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        draw(lock, 1, 2, 3, 6);

        assertTrue(set.isFinishing());
        assertEquals("1236", SPUtils.getInstance(set).getUnlockPassword());
        assertEquals("javascript:window.setUnlockPasswordToH5('1236');", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void lockScreenOpensWalletOnlyForSavedGesture() {
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).setUnlockPassword("1598");
        SetUnlockActivity unlock = launch(SetUnlockActivity.class, new Intent().putExtra("type", 1));
        GestureLockView lock = unlock.findViewById(R.id.ges_view);

        draw(lock, 1, 5);
        assertEquals("Connect at least 4 points", ShadowToast.getTextOfLatestToast());
        draw(lock, 1, 5, 9, 6);
        assertEquals(unlock.getString(R.string.gesture_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unlock).getNextStartedActivity());
        draw(lock, 1, 5, 9, 8);
        follow(unlock, MainActivity.class);
        assertTrue(unlock.isFinishing());
    }
}
