/*
 * Full-screen splash screen that computes thumbnail width and height from the display width and
 * stores them through DisplayUtil. One second later it opens ProtocolActivity on first use, or
 * MainActivity otherwise, and removes itself through ActivityCollector.
 */
package com.alvenia.digitizer.ui.activity;

import common.lib.android.util.tools.PreferenceUtil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.ui.activity.guide.ProtocolActivity;
import com.alvenia.digitizer.ui.base.BaseActivity;
import com.alvenia.digitizer.util.ActivityCollector;
import com.alvenia.digitizer.util.DisplayUtil;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.splashactivity_layout)
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initViews();
    }

    private void initViews() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen width minus 24 dp of margin, split into 3 columns on large screens and 2
        // otherwise. For example, 1080 px at density 3 gives (1080 - 72) / 2 = 504, or 336 with 3
        // columns. The height is the width times the height ratio.
        int width = (int) ((metrics.widthPixels - metrics.density * 24) / (DigitizerApplication.getInstance().isLargeScreen()?3:2));
        DisplayUtil.setThumbHeight(this, (int) (width * DisplayUtil.getHeightRatio()));
        DisplayUtil.setThumbWidth(this, width);

        // The next screen opens after 1000 ms on the main thread, unless the splash was closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Fullscreen is cleared before the next screen opens.
                SplashActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Intent intent = new Intent();
                // FIRST_USE defaults to true, so ProtocolActivity opens until some other code
                // stores false under that key.
                if (PreferenceUtil.getBoolean(SplashActivity.this, "FIRST_USE", true)) {
                    intent.setClass(getApplicationContext(), ProtocolActivity.class);
                } else {
                    intent.setClass(getApplicationContext(), MainActivity.class);
                }
                startActivity(intent);
                //跳转后移除启动页
                ActivityCollector.remove(SplashActivity.class);

            }
        }, 1000);
    }
}
