/*
 * Bottom sheet that shows a wallet address and the content to be signed, and asks for a password
 * before reporting approval. Confirm opens a PasswordConfirmDialog and posts the entered password
 * on EventBus as a Message tagged EVENT_BUS_BITPOCKET_CHECKPWD. The verdict comes back through
 * that Message's own main-thread Handler, or as an EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK event
 * received while the sheet is registered. Both routes reach vertifyPsd. On "true" it fires the
 * confirm listener and dismisses both dialogs; otherwise it shows password_incorrect. The close
 * button, Back and outside touches report onClose instead.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.prisaza.bitpocket.R;
import com.prisaza.bitpocket.config.Constants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignDetailsDialog extends Dialog {

    private TextView walletAddressText;
    private TextView signContentText;
    private TextView confirmButton;
    private ImageView closeButton;
    // 在 show() 之前设置的内容，视图创建后再显示
    private String walletAddress;
    private String signContent;
    private OnConfirmClickListener onConfirmClickListener;
    private OnCloseClickListener onCloseClickListener;
    /**
     * Lets vertifyPsd show an error inside, or dismiss, the password dialog; it is replaced on
     * every confirm tap.
     */
    PasswordConfirmDialog passwordDialog;

    public SignDetailsDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置对话框属性
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sign_details, null);
        setContentView(view);


        // 设置对话框窗口属性
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 设置宽度为全屏，高度自适应
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }

        // 初始化视图
        initViews();

        // 设置点击监听
        setupClickListeners();

        // A caller that later sets its own dismiss listener replaces this one, and the sheet then
        // stays registered on EventBus after dismissal.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                EventBus.getDefault().unregister(SignDetailsDialog.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each show() runs onStart, so the sheet registers every time it is shown; the dismiss
        // listener set in onCreate unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initViews() {
        walletAddressText = findViewById(R.id.tv_wallet_address);
        signContentText = findViewById(R.id.tv_sign_content);
        // 设置文本可滚动
        signContentText.setMovementMethod(new ScrollingMovementMethod());
        // Applies values set before show(); after that, the setters write to the views directly.
        walletAddressText.setText(walletAddress);
        signContentText.setText(signContent);
        confirmButton = findViewById(R.id.btn_confirm);
        closeButton = findViewById(R.id.iv_close);
    }

    private void setupClickListeners() {
        // 确认按钮点击事件
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordConfirmDialog();
            }
        });

        // 关闭按钮点击事件
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCloseClickListener != null) {
                    onCloseClickListener.onClose();
                }
                // dismiss() does not fire the cancel listener below, so this button reports
                // onClose only once.
                dismiss();
            }
        });

        // 设置取消监听：点外面或按返回键取消也算拒绝签名
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Runs only for Back, outside touches or an explicit cancel(); the close button and a
        // successful check go through dismiss and are not reported twice.
        setOnCancelListener(dialog -> {
            if (onCloseClickListener != null) {
                onCloseClickListener.onClose();
            }
        });
    }

    /**
     * 设置钱包地址
     */
    public void setWalletAddress(String address) {
        walletAddress = address;
        if (walletAddressText != null) {
            walletAddressText.setText(address);
        }
    }

    /**
     * 设置签名信息
     */
    public void setSignContent(String signContent) {
        this.signContent = signContent;
        if (signContentText != null) {
            signContentText.setText(signContent);
        }
    }

    /**
     * 设置确认按钮点击监听
     */
    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        this.onConfirmClickListener = listener;
    }

    /**
     * 设置关闭按钮点击监听
     */
    public void setOnCloseClickListener(OnCloseClickListener listener) {
        this.onCloseClickListener = listener;
    }

    private void showPasswordConfirmDialog() {
        passwordDialog = new PasswordConfirmDialog(getContext());
        passwordDialog.setOnPasswordConfirmListener(new OnPasswordConfirmListener() {
            @Override
            public void onPasswordConfirm(String password) {
                // With a Handler as target, handleMessage reads msg.obj as the verdict string. A
                // receiver that replaces obj and calls sendToTarget() gets vertifyPsd run on the
                // main thread.
                Message message = Message.obtain(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        super.handleMessage(msg);
                        String result = (String) msg.obj;
                        vertifyPsd(result);
                    }
                });
                message.what = Constants.EVENT_BUS_BITPOCKET_CHECKPWD;
                message.obj = password;
                // The password travels as obj under the CHECKPWD tag; this dialog does no checking
                // itself.
                EventBus.getDefault().post(message);
            }
        });
        passwordDialog.show();
    }


    /**
     * MAIN mode delivers on the UI thread, which the Toast and view updates in vertifyPsd need.
     * Every Message posted on the bus reaches this method, which is why it filters on what.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message msg) {
        // 只处理特定的消息
        if (msg.what == Constants.EVENT_BUS_BITPOCKET_CHECKPWD_CALLBACK) {
            String result = (String) msg.obj;
            vertifyPsd(result);
        }
    }

    void vertifyPsd(String result) {
        // Only the exact string "true" approves; null or any other value is treated as a wrong
        // password.
        if ("true".equals(result)) {
            if (onConfirmClickListener != null) {
                onConfirmClickListener.onConfirm();
            }
            // Dismissing the sheet also unregisters it from EventBus through the listener set in
            // onCreate.
            dismiss();
            if (passwordDialog != null) {
                passwordDialog.dismiss();
            }
        } else {
            // passwordDialog is null only before any confirm tap, e.g. a callback event that
            // arrives early; a toast is used then.
            if (passwordDialog == null) {
                Toast.makeText(getContext(), getContext().getString(R.string.password_incorrect), Toast.LENGTH_SHORT).show();
            } else {
                passwordDialog.showErrorMessage(getContext().getString(R.string.password_incorrect));
            }
        }

    }

    public interface OnConfirmClickListener {
        void onConfirm();
    }

    public interface OnCloseClickListener {
        void onClose();
    }
}
