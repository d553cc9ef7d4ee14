/*
 * Base for the app's activities. On creation each one is recorded with ActivityCollector, gets
 * xUtils view injection and a ready loading dialog, and registers with EventBus. The registration
 * is undone on destroy. Saving instance state is turned off.
 */
package com.alvenia.digitizer.ui.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.alvenia.digitizer.event.MessageEvent;
import com.alvenia.digitizer.util.ActivityCollector;
import com.alvenia.digitizer.util.DialogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.x;

public abstract class BaseActivity extends AppCompatActivity {

    public Dialog dialog;
    public ACProgressFlower loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        x.view().inject(this);
        loadingDialog = DialogUtil.createLoadingDialog(this);
        // EventBus rejects a subscriber that has no @Subscribe method. The empty onMessageEvent
        // below lets every subclass register, and a subclass can override it to handle
        // MessageEvent on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){

    }

    /**
     * Nothing here assigns dialog, so a subclass must set it before calling this.
     */
    public void dismissDialog(){
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is deliberately not saved
    }
}
