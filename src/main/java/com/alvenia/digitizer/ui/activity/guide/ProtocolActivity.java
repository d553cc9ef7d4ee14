/*
 * Shows the protocol text with one tap target whose behaviour depends on a boolean intent extra
 * keyed by this class's simple name. Without the extra (first use), tapping records FIRST_USE as
 * false and opens GuideSelectDeviceActivity. With it, as the About screen sends it, the label
 * becomes the close tip and tapping only closes.
 */
package com.alvenia.digitizer.ui.activity.guide;

import common.lib.android.util.tools.PreferenceUtil;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.base.GuideBaseActivity;
import com.alvenia.digitizer.util.ActivityCollector;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.protocolactivity_layout)
public class ProtocolActivity extends GuideBaseActivity implements View.OnClickListener {
    @ViewInject(value = R.id.protocolactivity_layout_agree)
    private TextView agreeView;
    /**
     * False by default, so a missing extra or a failed read leads to the first-use flow.
     */
    private boolean showCloseTip = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        agreeView.setOnClickListener(ProtocolActivity.this);
        try {
            showCloseTip = this.getIntent().getBooleanExtra(ProtocolActivity.class.getSimpleName(), false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (showCloseTip) {
            agreeView.setText(R.string.close_tip);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.protocolactivity_layout_agree: {
                if (!showCloseTip) {
                    PreferenceUtil.putBoolean(ProtocolActivity.this, "FIRST_USE", false);
                    startActivity(new Intent(ProtocolActivity.this, GuideSelectDeviceActivity.class));
                }
                // Runs in both modes and closes this screen through ActivityCollector after any
                // next screen is started.
                ActivityCollector.finishActivity(ProtocolActivity.class);
                break;
            }
            default:
                break;
        }
    }
}
