/*
 * Shows a splash screen with a tappable terms-of-use link, then moves the user on after a
 * two-second CountDownTimer or at once when the enter image is tapped. Both paths end in
 * autoEnter. On Android 10 and older it stops there; otherwise it opens the unlock screen or
 * MainActivity, depending on the saved unlock-password flag, and finishes this activity. The timer
 * is the only shared state, and enterApp and onDestroy cancel it so autoEnter cannot run again
 * later.
 */
package com.prisaza.bitpocket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prisaza.bitpocket.utils.SPUtils;
import com.prisaza.bitpocket.utils.Utils;

public class WelcomeActivity extends BaseActivity {

    /**
     * Kept so the tap path and onDestroy can cancel the pending auto-enter.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏 ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_welcome);

        // 设置条款文本
        setupTermsText();

        // 初始化进入按钮
        ImageView enterButton = findViewById(R.id.enter_button);
        enterButton.setOnClickListener(v -> {
            enterApp();
        });

        // 启动倒计时
        startCountdown();
    }

    private void setupTermsText() {
        String termsText = getString(R.string.terms_text);
        String termsOfUse = getString(R.string.terms_of_use);
        TextView termsTextView = findViewById(R.id.terms_container);

        SpannableString spannableString = new SpannableString(termsText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Utils.openTermsOfService(WelcomeActivity.this);
            }
        };

        // 设置点击事件
        int startIndex = termsText.indexOf(termsOfUse);
        // The link covers only the terms_of_use substring, which must occur inside terms_text,
        // since indexOf gives -1 otherwise and setSpan rejects a negative start; e.g. text "Read
        // the Terms" with "Terms" spans 9 to 14.
        int endIndex = startIndex + termsOfUse.length();
        spannableString.setSpan(clickableSpan, startIndex, endIndex, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置链接颜色
        int linkColor = getColor(R.color.link_color);
        spannableString.setSpan(new ForegroundColorSpan(linkColor), startIndex, endIndex, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsTextView.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // link would be colored but inert.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void startCountdown() {
        // The interval only paces onTick, which does nothing; only onFinish after 2000 ms matters.
        countDownTimer = new CountDownTimer(2000, 1000) { // 2秒倒计时，每秒更新一次

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // 倒计时结束（时间到）
                autoEnter();
            }
        };
        countDownTimer.start();
    }

    /**
     * 自动进入主界面
     */
    private void autoEnter() {

        // 检查系统版本
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // API levels up to and including Q stop here with a non-cancelable dialog whose only
            // button finishes the activity.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.system_version_not_supported))
                    .setMessage(getString(R.string.system_version_not_supported_msg))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish(); // 退出应用
                        }
                    })
                    .show();
            return;
        }

        // 获取保存的解锁状态
        boolean unlockPasswordEnabled = SPUtils.getInstance(this).getUnlockPasswordEnabled();

        if (unlockPasswordEnabled) {
            SetUnlockActivity.start(this, 1);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        // Removes the splash from the back stack, so Back from the next screen does not return
        // here.
        finish();
    }

    /**
     * 点击进入，立即进入主界面
     */
    private void enterApp() {
        // Cancelling first keeps onFinish from calling autoEnter again and launching the next
        // screen twice.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        autoEnter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running timer so onFinish cannot start activities after this one is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
