/*
 * Raises an activity window's screen brightness to full with a half-second animation, then later
 * fades it back to the level saved beforehand. useInQRDisplay saves the starting level and
 * animates to 1.0. restoreOriginalBrightness animates back to that level and, when the window had
 * no override, removes the override once the fade ends. The saved level, the system-follow flag
 * and the single animator are static, so they are shared by every activity using the helper.
 */
package com.prisaza.bitpocket.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class QRBrightnessHelper {
    private static final long DURATION = 500L;
    /**
     * Holds BRIGHTNESS_OVERRIDE_NONE until the first save, which lets restore detect that nothing
     * was saved.
     */
    private static float originalBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    /**
     * A single animator is shared, so starting any fade cancels one still running.
     */
    private static ValueAnimator animator;
    /**
     * True when the saved window had no brightness override, so that restoring hands the screen
     * back to the system (adaptive) brightness.
     */
    private static boolean followsSystem;

    // 保存原始亮度
    private static void saveOriginalBrightness(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        followsSystem = lp.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

        // With no window override the screen follows the system setting, so read that setting
        // as the level that restoring fades back to.
        if (lp.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            try {
                int sysBrightness = Settings.System.getInt(
                    activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    125
                );
                // The system setting runs 0–255 while window brightness runs 0–1, so 125 becomes
                // about 0.49.
                originalBrightness = sysBrightness / 255f;
            } catch (Exception e) {
                // If the setting cannot be read, a mid level of 0.5 stands in as the restore
                // target.
                originalBrightness = 0.5f;
            }
        } 
        else {
            originalBrightness = lp.screenBrightness;
        }
    }

    // 内部设置方法
    private static void setBrightness(Activity activity, float value) {
        Window window = activity.getWindow();
        if (window == null) return;
        
        WindowManager.LayoutParams lp = window.getAttributes();
        // Interpolated values are forced into the valid 0–1 window range.
        lp.screenBrightness = clamp(value);
        window.setAttributes(lp);
    }

    // 亮度动画
    private static void animateBrightness(Activity activity, float from, float to) {
        // Stops a running fade so two animators never write the window brightness at once.
        cancelAnimator();
        
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            setBrightness(activity, value);
        });
        
        animator.start();
    }

    private static void cancelAnimator() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    private static float clamp(float value) {
        // For example, 1.2 becomes 1 and -0.1 becomes 0.
        return Math.max(0f, Math.min(1f, value));
    }

    //QR码显示页面使用亮度
    public static void useInQRDisplay(Activity activity) {
        // 保存原始亮度
        saveOriginalBrightness(activity);
        
        // 动画过渡到最大亮度
        float current = getCurrentBrightness(activity);
        // For example, a window at 0.3 rises to 1.0 over 500 ms.
        animateBrightness(activity, current, 1.0f);
    }
    // 恢复原始亮度
    public static void restoreOriginalBrightness(Activity activity) {
        // Restore called before any save finds nothing to return to and leaves the window as it
        // is.
        if (originalBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            return;
        }
        
        float current = getCurrentBrightness(activity);
        // The end listener below goes on the animator created here, because this call replaces the
        // shared field.
        animateBrightness(activity, current, originalBrightness);
        if (followsSystem) {
            // The animation ends near the system level; then the override is removed again.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    window.setAttributes(lp);
                }
            });
        }
    }

    /**
     * An unsaved window with no override starts fades from 0.5.
     */
    private static float getCurrentBrightness(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // With no override, start from the saved value so the animation has a real starting level.
        return lp.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE ? 
            (originalBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE ? 0.5f : originalBrightness) : 
            lp.screenBrightness;
    }
}
