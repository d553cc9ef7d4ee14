/*
 * Runs in the background and uploads stored pictures whose bin or png file has not yet been
 * recorded as uploaded. Uploads are started by an UploadEvent, or by an hourly timer whose network
 * check starts them when the device is on connected WiFi and no upload is in progress.
 * UploadReceiver receives the upload broadcasts and switches the shared uploadState between busy
 * and idle. On each completed upload it sets the bin or picture flag in the UploadRecord table,
 * and isUploaded reads those flags to decide which pictures still need sending. onCreate registers
 * the receiver, the timer and the EventBus subscription, and onDestroy releases each of them.
 */
package com.alvenia.digitizer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.upload.UploadController;
import com.alvenia.digitizer.upload.impl.DefaultUploadController;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.entity.local.UploadRecord;
import com.alvenia.digitizer.event.UploadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.ex.DbException;

public class CheckUploadService extends Service {
    //1表示上传中，-1表示空闲
    private volatile int uploadState = -1;
    private UploadReceiver uploadReceiver;//上传广播
    private UploadController uploadController;
    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        uploadController = new DefaultUploadController();
        uploadReceiver = new UploadReceiver();
        // Only broadcasts with this action reach uploadReceiver.
        IntentFilter filter = new IntentFilter("alvenia.uploadservice.broadcast.status");
        registerReceiver(uploadReceiver,filter);
        //1分钟后开始，每小时检查一次
        timer = new Timer();
        // java.util.Timer runs CheckTask on its own background thread, so the network check and
        // any uploads it starts do not run on the main thread.
        timer.schedule(new CheckTask(),60*1000,3600_000);

        // Needed for onUploadEvent to receive posts, and must stay paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed service's checks end with it.
        timer.cancel();
        // Undoes the registration from onCreate; unregisterReceiver throws if the receiver was
        // never registered.
        unregisterReceiver(uploadReceiver);

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadEvent(UploadEvent uploadEvent) {
        // Action 1 uploads pending pictures and 0 cancels all uploads. Action 2 only logs the
        // network check, but that check can itself start uploads when on WiFi and idle. Any other
        // action is ignored.
        if (uploadEvent.getAction() == 1) {
            uploadPendingPictures();
        } else if (uploadEvent.getAction() == 0) {
            cancelUploads();
        } else if (uploadEvent.getAction() == 2) {
            Log.e("HGL", "onUploadEvent: check "+isNetworkReady());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 上传挂起的图片<p>
     */
    private void uploadPendingPictures() {
        // Starts as an empty list, so a DbException leaves nothing to upload rather than a null.
        List<PictureBean> pictureBeans = new ArrayList<>();
        try {
            pictureBeans = DigitizerApplication.getInstance().getDbManager().findAll(PictureBean.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (pictureBeans != null) {
            for (PictureBean bean : pictureBeans) {
                // A live picture is sent again whenever either of its two files lacks a record.
                // For example, with bin recorded and png not, the second isUploaded call returns
                // false and the picture is uploaded. The check costs up to two queries per
                // picture.
                if (!bean.isDelete() && (!isUploaded(bean.getId(),true)||!isUploaded(bean.getId(),false)) ) {
                    uploadPicture(bean);
                }
            }
        }
    }


    /**
     * 上传标注好的图片
     */
    private void uploadPicture(PictureBean pictureBean) {
        // What is sent for the picture is decided by the controller.
        uploadController.upload(pictureBean);
    }


    private void cancelUploads() {
       uploadController.cancelAll();
    }

    /**
     * 仅在WIFI已连接时认为网络就绪，空闲时顺便触发上传
     *
     * @return true表示网络就绪
     */
    private boolean isNetworkReady() {
        //判断网络
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only an active network of type WiFi in state CONNECTED returns true. Mobile data returns
        // false at the type check, and WiFi that is still CONNECTING reaches the final false, in
        // both cases without starting uploads.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            //只在WIFI模式下同步
            return false;
        }
        NetworkInfo.State state = networkInfo.getState();
        if (state == null) {
            return false;
        }
        if (state.equals(NetworkInfo.State.CONNECTED)) {
            // When called from CheckTask, the uploads started here run on the timer thread.
            if (uploadState == -1) {
                //可继续上传啊
                uploadPendingPictures();
            }
            return true;
        }

        return false;
    }

    /**
     * @param pictureId
     * @param isBin     true表示查bin文件，false表示png
     */
    public boolean isUploaded(int pictureId, boolean isBin) {
        // Stays false if the query fails, so a database error makes the file count as not uploaded
        // and it is sent again. Only the first record for the picture is consulted.
        boolean uploaded = false;
        try {
            UploadRecord uploadRecord = DigitizerApplication.getInstance().getDbManager().selector(UploadRecord.class).where("pictureId", "=", pictureId).findFirst();
            if (isBin) {
                uploaded = (uploadRecord != null && uploadRecord.isBin());
            } else {
                uploaded = (uploadRecord != null && uploadRecord.isPicture());
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return uploaded;
    }

    /**
     * onReceive and shouldAcceptEventFrom only defer to the library; the state and record handling
     * is in the remaining callbacks.
     */
    public  class UploadReceiver extends UploadServiceBroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        protected boolean shouldAcceptEventFrom(UploadInfo uploadInfo) {
            return super.shouldAcceptEventFrom(uploadInfo);
        }

        /**
         * Any onProgress callback marks the service busy, and onError, onCompleted and onCancelled return it to idle.
         */
        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {
            super.onProgress(context, uploadInfo);
            uploadState = 1;
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception e) {
            super.onError(context, uploadInfo, serverResponse, e);
            uploadState = -1;
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            super.onCompleted(context, uploadInfo, serverResponse);
            // The upload id's suffix says which file finished, and its text before the first comma
            // is the picture id. Integer.decode also accepts 0x hex and leading-zero octal, so
            // "12,x.bin" gives picture 12 with the bin flag.
            String name = uploadInfo.getUploadId();
           if(name.endsWith("bin")) {
                int pictureId = Integer.decode(name.split(",")[0]);
                try {
                    UploadRecord uploadRecord = DigitizerApplication.getInstance().getDbManager().selector(UploadRecord.class).where("pictureId", "=", pictureId).findFirst();
                    // A new record is saved with only this file's flag set. An existing one is
                    // updated, so the other file's flag is kept.
                    if (uploadRecord == null) {
                        uploadRecord = new UploadRecord();
                        uploadRecord.setPictureId(pictureId);
                        uploadRecord.setBin(true);
                        DigitizerApplication.getInstance().getDbManager().save(uploadRecord);
                    } else {
                        uploadRecord.setBin(true);
                        DigitizerApplication.getInstance().getDbManager().update(uploadRecord);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }

            }else if(name.endsWith("png")){
                int pictureId = Integer.decode(name.split(",")[0]);
                try {
                    UploadRecord uploadRecord = DigitizerApplication.getInstance().getDbManager().selector(UploadRecord.class).where("pictureId", "=", pictureId).findFirst();
                    if (uploadRecord == null) {
                        uploadRecord = new UploadRecord();
                        uploadRecord.setPictureId(pictureId);
                        uploadRecord.setPicture(true);
                        DigitizerApplication.getInstance().getDbManager().save(uploadRecord);
                    } else {
                        uploadRecord.setPicture(true);
                        DigitizerApplication.getInstance().getDbManager().update(uploadRecord);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }

            }
            Log.e("HGL", "upload onCompleted: "+name);

            // Going idle here lets the next isNetworkReady call start uploads again.
            uploadState = -1;
        }

        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            super.onCancelled(context, uploadInfo);

            uploadState = -1;
        }
    }

    private class CheckTask extends TimerTask{
        @Override
        public void run() {
            // The boolean result is discarded; the call is made for its side effect of starting
            // uploads when on WiFi and idle.
            isNetworkReady();
        }
    }

}
