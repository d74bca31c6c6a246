/*
 * Centered dialog that collects a text password and offers a switch to gesture verification. It
 * does not check the typed password itself. handlePasswordConfirm rejects only blank input and
 * hands the trimmed text to the listener, which decides the outcome; SignDetailsDialog, for
 * example, answers through showErrorMessage or dismiss. The gesture path opens a
 * GestureConfirmDialog. On an accepted gesture it posts an EventBus Message and dismisses both
 * dialogs without calling the listener. Typing clears any shown error, and the soft keyboard is
 * hidden before every confirm, cancel or gesture step.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.utils.SPUtils;

import org.greenrobot.eventbus.EventBus;

public class PasswordConfirmDialog extends Dialog {

    private EditText passwordInput;
    private TextView errorMessage;
    private TextView confirmButton;
    private String correctPassword = "";
    private OnPasswordConfirmListener onPasswordConfirmListener;

    public PasswordConfirmDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置对话框属性
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_password_confirm, null);
        setContentView(view);

        // 设置对话框窗口属性
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 设置宽度，留出左右边距
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // Same 90% width rule as the gesture dialog; a 1440 px display gives 1296 px.
            int width = (int) (displayMetrics.widthPixels * 0.9);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        // 初始化视图
        initViews();

        // 设置点击监听
        setupClickListeners();

        // 显示软键盘并聚焦到输入框
        showSoftKeyboard();
    }

    private void initViews() {
        passwordInput = findViewById(R.id.et_password);
        errorMessage = findViewById(R.id.tv_error_message);
        confirmButton = findViewById(R.id.btn_confirm_password);
    }

    private void setupClickListeners() {

        confirmButton.setOnClickListener(v -> handlePasswordConfirm());

        findViewById(R.id.iv_close).setOnClickListener(v -> handlePasswordCancel());

        findViewById(R.id.tv_gesture).setOnClickListener(v -> handleGestureVerify());

        // 输入框回车确认
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the IME Done action confirms; other actions return false so the editor keeps
            // its default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handlePasswordConfirm();
                return true;
            }
            return false;
        });
        // 输入监听
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any edit, including a deletion, hides a previous error so it does not linger over
            // changed text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 输入变化时隐藏错误信息
                hideErrorMessage();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 设置不可取消
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void handlePasswordConfirm() {
        // Trimming makes all-space input count as empty and strips edges, so " abc " is delivered
        // as "abc".
        String inputPassword = passwordInput.getText().toString().trim();

        if (TextUtils.isEmpty(inputPassword)) {
            showErrorMessage("Please enter password");
            return;
        }

        // The keyboard is hidden before the callback because the listener may dismiss this dialog.
        hideSoftKeyboard();

        // The dialog stays open here; closing it is left to whoever handles the password.
        if (onPasswordConfirmListener != null) {
            onPasswordConfirmListener.onPasswordConfirm(inputPassword);
        }
    }

    private void handlePasswordCancel() {
        hideSoftKeyboard();
        // cancel(), unlike dismiss(), also notifies any cancel listener; setCancelable(false)
        // blocks only Back and outside touches, not this call.
        cancel();
    }

    private void handleGestureVerify() {
        // 跳转到手势验证
        hideSoftKeyboard();
        String savedGesturePassword = SPUtils.getInstance(getContext()).getUnlockPassword();
        // A gesture can only be checked if one was saved, so with no stored unlock password the
        // user gets a toast and stays in this dialog.
        if (TextUtils.isEmpty(savedGesturePassword)) {
            // 未设置手势密码，提示用户
            Toast.makeText(getContext(), getContext().getString(R.string.gesture_not_set), Toast.LENGTH_SHORT).show();
            return;
        }
        GestureConfirmDialog gestureDialog = new GestureConfirmDialog(getContext());
        gestureDialog.setOnPasswordConfirmListener(new OnPasswordConfirmListener() {
            @Override
            public void onPasswordConfirm(String password) {
                // 密码正确
                gestureDialog.dismiss();

                // Subscribers recognise the result only by EVENT_BUS_GESTURE_SUCCESS in what; the
                // gesture itself is not sent.
                Message message = Message.obtain();
                message.what = Constants.EVENT_BUS_GESTURE_SUCCESS;
                EventBus.getDefault().post(message);

                // 关闭当前弹窗
                PasswordConfirmDialog.this.dismiss();
            }
        });
        gestureDialog.show();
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
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * 显示软键盘
     */
    private void showSoftKeyboard() {
        // Posting delays focus and the keyboard request until the input is attached to the window.
        passwordInput.post(() -> {
            passwordInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && passwordInput != null) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
    }

    public void setCorrectPassword(String password) {
        this.correctPassword = password;
    }

    public void setOnPasswordConfirmListener(OnPasswordConfirmListener listener) {
        this.onPasswordConfirmListener = listener;
    }
}
