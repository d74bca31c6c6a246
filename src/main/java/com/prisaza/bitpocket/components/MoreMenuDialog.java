/*
 * Shows a small dialog with no title, pinned to the bottom end corner of the screen, with three
 * items. Each item's click first dismisses the dialog, then calls the matching listener method if
 * a listener is set. The listener is read at click time, so it can be set before or after show.
 */
package com.prisaza.bitpocket.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import androidx.annotation.NonNull;

import com.prisaza.bitpocket.R;

/**
 * The DApp browser's more menu. A tap closes the menu and reports the item to the listener.
 */
public class MoreMenuDialog extends Dialog {

    /**
     * Read when an item is tapped; while it is null, taps only close the menu.
     */
    private OnMenuClickListener onMenuClickListener;

    public interface OnMenuClickListener {
        void onCopyClicked();
        void onClearClicked();
        void onHomeClicked();
    }

    public MoreMenuDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because a window feature can't be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_more_menu);

        Window window = getWindow();
        if (window != null) {
            // Replaces the default dialog background with a transparent one.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM | Gravity.END);
        }

        setupItem(R.id.menu_copy, () -> onMenuClickListener.onCopyClicked());
        setupItem(R.id.menu_clear, () -> onMenuClickListener.onClearClicked());
        setupItem(R.id.menu_home, () -> onMenuClickListener.onHomeClicked());
    }

    private void setupItem(int id, Runnable action) {
        findViewById(id).setOnClickListener(v -> {
            dismiss();
            if (onMenuClickListener != null) {
                action.run();
            }
        });
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.onMenuClickListener = listener;
    }
}
