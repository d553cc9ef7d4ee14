/*
 * Base for the guide screens. It runs the common activity setup and then ActivityUtil.setup, and
 * it reports through the boolean "REGUIDE" intent extra whether the screen was opened again.
 */
package com.alvenia.digitizer.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.alvenia.digitizer.util.ActivityUtil;

public abstract class GuideBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.setup(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public boolean isReguideMode() {
        return getIntent().getBooleanExtra("REGUIDE", false);
    }
}
