/*
 * Spinner dialog themed by R.style.LoadingDialog that plays a frame animation and can show a
 * caption. The animation starts in onCreate and is stopped by the dialog's own dismiss listener.
 * The caption comes only from the two-argument constructor and is applied when the dialog is
 * created.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisaza.bitpocket.R;

public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener {

    private ImageView mImageLoading;
    private AnimationDrawable animationDrawable;
    private TextView txtMessage;
    private String loadingText;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
    }

    public LoadingDialog(Context context, String loadingText) {
        super(context, R.style.LoadingDialog);
        this.loadingText = loadingText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dialog_loading);
        mImageLoading = findViewById(R.id.img_loading);
        // The img_loading drawable in the layout must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        animationDrawable = (AnimationDrawable) mImageLoading.getDrawable();
        animationDrawable.start();
        // Setting another dismiss listener later replaces this one, and then nothing stops the
        // animation on dismiss.
        setOnDismissListener(this);
        txtMessage = findViewById(R.id.tv_message);
        // Null or empty text hides the caption entirely.
        if (!TextUtils.isEmpty(loadingText)) {
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(loadingText);
        } else {
            txtMessage.setVisibility(View.GONE);
        }
    }

    public void setLoadingText(String loadingText) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }
}
