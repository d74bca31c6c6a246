/*
 * Centered dialog that checks a drawn gesture against the unlock password stored through SPUtils.
 * GestureLockView hands each pattern to onSuccess. If it matches the saved value, the error text
 * is hidden and the pattern goes to the listener; if not, gesture_error is shown. The view's own
 * onError messages use the same text view. The dialog never closes itself on a match, so the
 * listener must dismiss it, and the close icon dismisses with no callback.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.utils.SPUtils;
import com.github.leondevlifelog.gesturelockview.GestureLockView;

public class GestureConfirmDialog extends Dialog {

    private GestureLockView gestureLockView;
    private TextView errorMessage;
    private TextView gestureMsg;
    private OnPasswordConfirmListener onPasswordConfirmListener;

    public GestureConfirmDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置对话框属性
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_gesture_confirm, null);
        setContentView(view);


        // 设置对话框窗口属性
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 设置宽度，留出左右边距
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // 90% of screen width leaves margins on both sides; a 1080 px wide display gives a 972
            // px dialog.
            int width = (int) (displayMetrics.widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        // 初始化视图
        initViews();

        // 设置点击监听
        setupClickListeners();
    }

    private void initViews() {
        gestureLockView = findViewById(R.id.ges_view);
        errorMessage = findViewById(R.id.tv_error_message);
        gestureMsg = findViewById(R.id.tv_gesture_msg);
    }

    private void setupClickListeners() {


        findViewById(R.id.iv_close).setOnClickListener(v -> handleGestureCancel());

        // 手势校验结果回调
        gestureLockView.setOnCheckPasswordListener(new GestureLockView.OnCheckPasswordListener() {
            @Override
            public void onSuccess(String psd) {
                handleGestureSuccess(psd);
            }

            @Override
            public void onError(String meg) {
                showErrorMessage(meg);
            }
        });

        // 设置不可取消
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void handleGestureSuccess(String gesturePassword) {
        // 校验手势密码
        String savedGesturePassword = SPUtils.getInstance(getContext()).getUnlockPassword();
        // TextUtils.equals compares by content and accepts null on either side without throwing.
        if (TextUtils.equals(gesturePassword, savedGesturePassword)) {
            // 手势密码正确，隐藏错误信息
            hideErrorMessage();

            // With no listener, a correct gesture only clears the error and the dialog stays open.
            if (onPasswordConfirmListener != null) {
                onPasswordConfirmListener.onPasswordConfirm(gesturePassword);
            }
        }else{
            // 显示错误信息
            showErrorMessage(getContext().getString(R.string.gesture_error));
        }
    }

    private void handleGestureCancel() {
        dismiss();
    }

    /**
     * 显示错误信息
     */
    public void showErrorMessage(String message) {
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏错误信息
     */
    private void hideErrorMessage() {
        // GONE rather than INVISIBLE, so the layout gives back the message's space.
        errorMessage.setVisibility(View.GONE);
    }


    public void setOnPasswordConfirmListener(OnPasswordConfirmListener listener) {
        this.onPasswordConfirmListener = listener;
    }
}
