/*
 * Creates one EinkClient when the app process starts and returns that same instance to every
 * caller.
 */
package com.alvenia.digitizer.Base;

import android.app.Application;

import com.alvenia.einksdk.EinkClient.EinkClient;

public class MyApplication extends Application {

    private EinkClient einkClient = null ;

    @Override
    public void onCreate() {
        super.onCreate();

        // The trailing "/" lets the client append file names directly to the app's private files
        // directory.
        einkClient = new EinkClient(this, getFilesDir() + "/");
    }

    /**
     * 共有一个EinkClient，全局获取
     * */
    public EinkClient getEinkClient() {
        return einkClient ;
    }

}
