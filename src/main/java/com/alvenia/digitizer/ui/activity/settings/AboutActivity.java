/*
 * Shows the About screen. The toolbar becomes the action bar with its title hidden, and a fixed
 * version string is displayed. Back closes the screen, and the protocol entry opens
 * ProtocolActivity in its close-only mode.
 */
package com.alvenia.digitizer.ui.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.activity.guide.ProtocolActivity;
import com.alvenia.digitizer.ui.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.aboutactivity_layout)
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(value = R.id.aboutactivity_layout_back)
    private ImageButton backButton;
    @ViewInject(value = R.id.aboutactivity_layout_toolbar)
    private Toolbar toolbar;
    @ViewInject(value = R.id.aboutactivity_layout_versionName)
    private TextView versionText;
    @ViewInject(value = R.id.aboutactivity_layout_protocol)
    private TextView protocolButton;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar();
        initViews();
    }


    private void initViews() {
        backButton.setOnClickListener(AboutActivity.this);
        protocolButton.setOnClickListener(AboutActivity.this);
        // The version is a literal here rather than read from the installed package, so it changes
        // only when this line does.
        versionText.setText("Examplesoft Eink V1.2.1");

    }


    private void initToolbar() {
        // Runs first so that getSupportActionBar returns this toolbar's bar before its title is
        // hidden.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aboutactivity_layout_back: {
                finish();
                break;
            }
            case R.id.aboutactivity_layout_protocol: {
                Intent intent = new Intent(AboutActivity.this, ProtocolActivity.class);
                // A true extra under ProtocolActivity's simple name makes that screen show the
                // close tip. When tapped, it then neither updates FIRST_USE nor starts device
                // selection.
                intent.putExtra(ProtocolActivity.class.getSimpleName(), true);
                startActivity(intent);

                break;
            }

            default:
                break;
        }

    }
}
