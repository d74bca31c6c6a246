/*
 * Bottom-anchored, full-width sheet that asks the user to approve a connection from the named
 * dapp. The name is only stored by the constructor and formatted into ln_connect_request_message
 * once show() triggers onCreate. Each of the two buttons reports its choice to the optional
 * listener and then dismisses. Back presses and outside touches are disabled, so the confirm
 * button and the close icon are the only ways for the user to leave.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prisaza.bitpocket.R;

public class ConnectionConfirmDialog extends Dialog {

    private TextView confirmButton;
    private TextView connectMessageView;
    private String dappName;
    private OnConnectionConfirmListener onConnectionConfirmListener;

    /**
     * Each button tap sends exactly one of these callbacks; with no listener set, the buttons only
     * dismiss.
     */
    public interface OnConnectionConfirmListener {
        void onConnectionConfirmed();
        void onConnectionCancelled();
    }

    public ConnectionConfirmDialog(@NonNull Context context, String dappName) {
        super(context);
        this.dappName = dappName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置对话框属性
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_ln_connect_confirm, null);
        setContentView(view);


        // 设置对话框窗口属性
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 设置宽度为全屏，高度自适应
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }

        // 初始化视图
        initViews();

        // 设置点击监听
        setupClickListeners();
    }

    private void initViews() {

        connectMessageView = findViewById(R.id.tv_connect_message);

        confirmButton = findViewById(R.id.btn_confirm);

        // 设置连接消息文本
        String message = getContext().getString(R.string.ln_connect_request_message);
        // dappName fills the format specifier in the resource string; the text is set once, so a
        // later name change would not reach the view.
        String formattedMessage = String.format(message, dappName);
        connectMessageView.setText(formattedMessage);
    }

    private void setupClickListeners() {

        confirmButton.setOnClickListener(v -> handleConfirm());
        findViewById(R.id.iv_close).setOnClickListener(v -> handleCancel());
        // 设置取消监听
        setCancelable(false);
        // Together with setCancelable(false), this keeps the user from closing the sheet without a
        // callback.
        setCanceledOnTouchOutside(false);
    }

    private void handleConfirm() {
        if (onConnectionConfirmListener != null) {
            onConnectionConfirmListener.onConnectionConfirmed();
        }
        dismiss();
    }

    private void handleCancel() {
        if (onConnectionConfirmListener != null) {
            onConnectionConfirmListener.onConnectionCancelled();
        }
        dismiss();
    }

    public void setOnConnectionConfirmListener(OnConnectionConfirmListener listener) {
        this.onConnectionConfirmListener = listener;
    }
}
