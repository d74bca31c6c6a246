/*
 * Lets the user set or check a gesture unlock pattern, chosen by the type extra: 0 records a new
 * pattern, 1 checks against the stored one. Setting takes two entries; the first is kept in
 * gesPsd, and only a matching second entry is saved through SPUtils and announced on EventBus with
 * the pattern in obj. A correct check opens MainActivity; any other type value ignores input.
 */
package com.prisaza.bitpocket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.prisaza.bitpocket.config.Constants;
import com.prisaza.bitpocket.utils.SPUtils;
import com.github.leondevlifelog.gesturelockview.GestureLockView;

import org.greenrobot.eventbus.EventBus;

public class SetUnlockActivity extends BaseActivity {

    public static void start(Context context, int type) {
        Intent starter = new Intent(context, SetUnlockActivity.class);
        starter.putExtra("type", type);
        context.startActivity(starter);
    }

    private TextView txtMsg;
    private GestureLockView gestureLockView;
    private int type;
    private String gesPsd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type extra reads as 0, which selects the setting flow.
        type = getIntent().getIntExtra("type", 0);
        setContentView(R.layout.activity_set_unlock);
        initView();
    }

    private void initView() {
        txtMsg = findViewById(R.id.txt_msg);
        gestureLockView = findViewById(R.id.ges_view);
        gestureLockView.setOnCheckPasswordListener(new GestureLockView.OnCheckPasswordListener() {
            @Override
            public void onSuccess(String psd) {
                if (type == 0) {
                    // gesPsd stays empty until the first entry, so this branch tells whether the
                    // next entry is the confirmation.
                    if (TextUtils.isEmpty(gesPsd)) {
                        gesPsd = psd;
                        txtMsg.setText(getString(R.string.gesture_enter_again));
                    } else {
                        // The second entry must match the first one
                        if (!TextUtils.equals(psd, gesPsd)) {
                            Toast.makeText(SetUnlockActivity.this, getString(R.string.gesture_error), Toast.LENGTH_SHORT).show();
                            // gesPsd is kept on a mismatch, so the user can retry the confirmation
                            // without redrawing the first pattern.
                            return;
                        }
                        SPUtils.getInstance(SetUnlockActivity.this).setUnlockPassword(psd);
                        Message msg = Message.obtain();
                        msg.obj = psd;
                        msg.what = Constants.EVENT_BUS_SET_UNLOCK_PASSWORD;
                        EventBus.getDefault().post(msg);
                        finish();
                    }
                } else if (type == 1) {
                    // TextUtils.equals treats two nulls as equal and null against text as unequal.
                    String password = SPUtils.getInstance(SetUnlockActivity.this).getUnlockPassword();
                    if (TextUtils.equals(psd, password)) {
                        // On success this screen is replaced by MainActivity, so back does not
                        // return here.
                        Intent intent = new Intent(SetUnlockActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(SetUnlockActivity.this, getString(R.string.gesture_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(String meg) {
                // Shows the message the gesture view reports, unchanged.
                Toast.makeText(SetUnlockActivity.this, meg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
