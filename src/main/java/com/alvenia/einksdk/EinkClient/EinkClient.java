/*
 * Fronts the SDK for an app: method calls become EventCenterMessage posts on the EventBus default
 * bus for the Bluetooth side, page and point storage calls go to a bound EinkDBService, and scan,
 * connection-state and user-message events come back to the app's EinkClienteCallbacks on the main
 * thread. Incoming pen points arrive as EventBTPoint strings, are parsed into PointBean values and
 * turned into MotionEvents by the EinkPaintView, which draws them. Init must run before the
 * storage and drawing methods, since it sets callbacks, view and mode and binds both services;
 * onDestroy undoes the bus registration and both bindings.
 */
package com.alvenia.einksdk.EinkClient;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alvenia.einksdk.Bluetooth.BluetoothAction;
import com.alvenia.einksdk.Bluetooth.BluetoothService;
import com.alvenia.einksdk.Bluetooth.EventBTConnectState;
import com.alvenia.einksdk.Bluetooth.EventBTPoint;
import com.alvenia.einksdk.Bluetooth.EventBTScanReslut;
import com.alvenia.einksdk.Bluetooth.EventCenterMessage;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.DBdata.EinkDBService;
import com.alvenia.einksdk.DBdata.PageBean;
import com.alvenia.einksdk.DBdata.PointBean;
import com.alvenia.einksdk.wkpaintview.utils.BitMapUtils;
import com.polidea.rxandroidble.RxBleDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.x;

public class EinkClient {
    public  static final String PATH_DB= "digitizer.db";
    /**
     * Static and shared by all instances, so the last constructed client decides it; with no path
     * given it becomes the app's external files directory as text, and a null directory turns into
     * the text "null" through string concatenation.
     */
    public  static       String DataPath=null;

    public Context mContext;
    private EinkClienteCallbacks einkCallbacks;
    private EinkPaintView einkPaintView;
    private BluetoothService btService;
    private EinkDBService dbSerbice;

    private static final String TAG = "EinkClient";

    /**
     * Set only when bindService returned true, so the matching unbind runs only for a binding that
     * was made, and a second onDestroy does nothing.
     */
    private boolean mShouldUnbindBT;
    private boolean mShouldUnbindDB;

    private int CurrMod;

    /**
     * SetMod tests only ONLINEMOD; every other value, ERASER included, selects offline data there.
     * PRESSURE_PEN is the pen type EinkPaintView sets when it is built.
     */
    public static final int ONLINEMOD  = 0;
    public static final int OFFLINEMOD = 1;
    public static final int ERASER = 2;
    public static final int PRESSURE_PEN = 8;


    /**
     * The context must be an Application, because it is cast for the xUtils setup, otherwise a
     * ClassCastException follows. Registering here lets bus events reach this object from
     * construction on.
     */
    public EinkClient(Context context,String dataPath) {

        mContext = context;

        if (dataPath==null){
            DataPath = mContext.getExternalFilesDir(null)+"";
        }else {
            DataPath=dataPath;
        }

        EventBus.getDefault().register(this);
        x.Ext.init((Application)mContext);
        x.Ext.setDebug(true);

    }


    /**
     * Returns false and keeps the previous callbacks when either the context or the argument is
     * null.
     */
    public boolean SetCallbacks(EinkClienteCallbacks einkcallbacks) {
        boolean bRet = false;
        if (mContext != null && einkcallbacks != null) {
            einkCallbacks = einkcallbacks;
            bRet = true;
        }
        return bRet;
    }

    /**
     * When a view was already set, the unsaved online page is first discarded through the database
     * service and the old view cleared, so nothing carries over to the new view.
     */
    public void SetEinkView(EinkPaintView einkview) {
        if (einkPaintView!=null){
            CleanOnLineDataOnePage();
        }
        einkPaintView = einkview;
    }

    public EinkPaintView GetEinkView() {
        return einkPaintView;
    }

    public EinkClienteCallbacks GetEinkClienteCallbacks(){
        return einkCallbacks;
    }

    public int GetCurrMod() {
        return CurrMod;
    }

    /**
     * The service references become non-null only when each connection callback fires, after this
     * method returns, so storage calls made right after Init can still find dbSerbice null.
     */
    public void Init(EinkClienteCallbacks einkcallbacks, EinkPaintView einkview, int mod) {
        // Registered again after onDestroy, as the services are bound again below.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        SetCallbacks(einkcallbacks);
        SetEinkView(einkview);
        SetMod(mod);
        doBindService_BT();
        doBindService_DB();
    }

    public void onDestroy() {
        // Lets go of the event bus and both services; the next Init takes them again.
        EventBus.getDefault().unregister(this);
        doUnbindService_BT();
        doUnbindService_DB();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBTPoint(EventBTPoint point){
        String ePoint = point.getPointString();
        if(null!= ePoint&&null!= einkPaintView){
            // The first three characters are a prefix and are skipped; a string shorter than three
            // throws StringIndexOutOfBoundsException.
            ePoint = ePoint.substring(3);
            String fields[] = ePoint.split(",");
            if(3 == fields.length) {
                // Fields are hexadecimal and go to PointBean in order: after the prefix, "1A,2B,0"
                // gives 26, 43, 0. A non-hex field throws NumberFormatException, and any count
                // other than three fields is ignored.
                PointBean pointBean = new PointBean(Integer.valueOf(fields[0], 16).intValue(), Integer.valueOf(fields[1], 16).intValue(), Integer.valueOf(fields[2], 16).intValue());
                // A null event means the view held the point back or the reading was an idle
                // zero-pressure one, so nothing is drawn.
                MotionEvent event = einkPaintView.getMotionEvent( pointBean );
                if(null!= event)
                    einkPaintView.onBluetoothDeviceDataReceived(event);
            }
        }
    }
    private ServiceConnection mConnectionBT = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            btService = ((BluetoothService.LocalBinder)service).getService();
        }
        public void onServiceDisconnected(ComponentName className) {
            btService = null;
        }
    };
    void doBindService_BT() {
        // BIND_AUTO_CREATE starts the service if needed; a false result leaves the flag clear, so
        // onDestroy skips the unbind.
        if (mContext.bindService(new Intent(mContext,BluetoothService.class), mConnectionBT, Context.BIND_AUTO_CREATE)) {
            mShouldUnbindBT = true;
        } else {
            Log.e("MY_APP_TAG", "Error: The requested service doesn't " +
                    "exist, or this client isn't allowed access to it.");
        }
    }
    void doUnbindService_BT() {
        if (mShouldUnbindBT) {
            mContext.unbindService(mConnectionBT);
            mShouldUnbindBT = false;
        }
    }

    private ServiceConnection mConnectionDB = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            dbSerbice = ((EinkDBService.LocalBinder)service).getService();
        }
        public void onServiceDisconnected(ComponentName className) {
            dbSerbice = null;
        }
    };
    void doBindService_DB() {
        if (mContext.bindService(new Intent(mContext,EinkDBService.class), mConnectionDB, Context.BIND_AUTO_CREATE)) {
            mShouldUnbindDB = true;
        } else {
            Log.e("MY_APP_TAG", "Error: The requested service doesn't " +
                    "exist, or this client isn't allowed access to it.");
        }
    }
    void doUnbindService_DB() {
        if (mShouldUnbindDB) {
            mContext.unbindService(mConnectionDB);
            mShouldUnbindDB = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBTScanReslut(EventBTScanReslut result){
        // einkCallbacks is used directly, so SetCallbacks must have succeeded before scan,
        // connection or user-message events arrive.
        einkCallbacks.BluetootScanResult(result.getDevice());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBTConnectState(EventBTConnectState state){
        einkCallbacks.EventBTConnectState(state.getDescription());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUserMessage(EventUserMessage message){
        einkCallbacks.UserMessage(message);
    }



    public interface EinkClienteCallbacks {
        public void BluetootScanResult(RxBleDevice device);
        public void EventBTConnectState(String description);
        public void UserMessage(EventUserMessage message);
    }

    /**
     * 开始查找电子笔
     */

    public void StartScanBluetooth(){
        // Bluetooth commands are posted on the bus rather than called on btService, so they need
        // no bound service here; the work is done by whichever subscriber takes
        // EventCenterMessage.
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.START_SCAN,null ));
    }
    /**
     * 停止搜索
     */
    public void StopScanElueTooth(){
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.STOP_SCAN,null));
    }
    /**
     * 连接电子笔
     */
    public void StartConnectDevice(RxBleDevice device){
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.START_CONNECT,device));
    }
    /**
     * 通过MAC连接电子笔
     */
    public void StartConnectDevice(String mac){
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.START_CONNECT_WITH_MAC,mac));
    }
    /**
     * 断开电子笔连接
     */
    public void StopConnectDevice(){
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.STOP_CONNECT,null));
    }


    /**
     * 返回当前时候已经连接了蓝牙
     * @return  true 蓝牙已经连接 false 蓝牙已经断开连接
     */
    public boolean IsBluetoothConnected(){
        // Reports false while the Bluetooth service is not bound, rather than failing.
        boolean bRet=false;
        if (btService!=null){
            bRet=btService.isConnected();
        }
        return bRet;
    }


    // 查询当前连接的蓝牙设备名称
    public String GetBluetoothName(){
        // Call only after the Bluetooth service has connected, since btService is used directly
        // here and in GetBluetoothDevice.
        return btService.getDeviceName();
    }

    // 查询当前连接的蓝牙设备
    public RxBleDevice GetBluetoothDevice(){
        return btService.getDevice();
    }

    /**
     * 设定当前工作模式
     * @param bMode  ONLINEMOD 在线模式  OFFLINEMOD 离线模式
     */
    public void SetMod(int bMode){
        // The mode is stored before the request is posted, so GetCurrMod already reports it; for
        // example SetMod(1) posts START_GET_BT_OFFLINE_DATA.
        CurrMod = bMode;
        if (CurrMod==ONLINEMOD){
            EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.START_GET_BT_ONLINE_DATA,null ));
        }else {
            EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.START_GET_BT_OFFLINE_DATA,null ));
        }
    }

    public void ReNameBlutthootDevice(String name){
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.DEVICE_RENAME,name));
    }

    public List<PageBean> GetAllPageInfo(){
        // This and the storage methods below call dbSerbice directly, so they need the database
        // binding from Init to have connected.
        return dbSerbice.GetAllPageInfo();
    }

    public void UpdateOnePageInfo(PageBean pageBean){
        dbSerbice.UpdateOnePageInfo(pageBean);
    }

    /**
     * 通过PageId来查询当前页的头信息
     * @param PageId  页码
     * @return 查询到的当页的头信息
     */
    public PageBean GetPageInfo(int PageId){
        return dbSerbice.GetOnePageInfo(PageId);
    }

    /**
     * 根据Page的呢ID查询当前页的所有点信息
     * @param PageId  页码ID
     * @return  当前页所有点信息的列表
     */
    public List<PointBean> GetPagePoinDate(int PageId){
        return dbSerbice.GetAllPointByPageId(PageId);
    }

    /**
     * 查询当前页的LineStart到LineEnd的点信息
     * @param PageId 当前页面ID
     * @param LineStart 开始行号
     * @param LineEnd 结束行号
     * @return 点信息列表
     */
    public List<PointBean> GetPageBeanOneLine(int PageId,int LineStart,int LineEnd){
        return dbSerbice.GetBeanByLineId(PageId,LineStart,LineEnd);
    }




    /**
     * Saves the pending online page first and only then clears the view; the result is always
     * true, because the database call returns nothing here.
     */
    public boolean SaveOnLineDataOnePage(){
        dbSerbice.SaveOnLineDataOnePage();
        einkPaintView.clearAll();
        return true;
    }

    public boolean UpdateOnLineDataOnePage(int PageId){
        dbSerbice.UpdateOnLineDataOnePage(PageId);
        einkPaintView.clearAll();
        return true;
    }


    /**
     * Drops the pending online page and clears the view; SetEinkView also calls this when a view
     * is replaced.
     */
    public boolean CleanOnLineDataOnePage(){
        dbSerbice.CleanOnLineDataOnePage();
        einkPaintView.clearAll();
        return true;
    }

    /**
     * Unlike the online-page methods, this leaves the view untouched.
     */
    public boolean DelOnePage(PageBean pagebean){
        dbSerbice.DelOnePage(pagebean);
        return true;
    }

    public void SqlitOnePage(int pageId,int lineIndex){
        dbSerbice.SqlitOnePage(pageId,lineIndex);
    }

    public void MergePageDate(ArrayList<PageBean> pagebeans){
        dbSerbice.MergePageDate(pagebeans);
    }


    public void DrawPointToEinkView(List<PointBean> dataList){
        einkPaintView.DrawPointToEinkView(dataList);
    }

    /*
     *  设置手写是否启用软件优化
     *  <p></p>
     *  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;true  启用
     *  <p></p>
     *  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;false  不启用
     *
     */
    public void SetEinkViewOptimize(boolean bPressureOptimize){
        // One flag drives both pressure optimisation and point buffering, so this method cannot
        // set them apart.
        einkPaintView.setPressureOptimize(bPressureOptimize);
        einkPaintView.setbPointOptmize(bPressureOptimize);

    }

    public boolean SavePicture(String path){
        boolean bRet = false;
        einkPaintView.saveBitmap(path);
        // Success is judged only by a file existing at path afterwards, so a file left there
        // earlier also yields true.
        File file = new File(path);
        if(file.exists())
            bRet= true;
        return bRet;
    }

    public  boolean SavePictrueWithBackground(String path,View bkView){
        File file;
        boolean bRet = false;

        // Only bkView, with its children, is rendered and saved, so pen strokes appear only if the
        // paint view is drawn as part of bkView.
        BitMapUtils.saveToSdCard(path,loadBitmapFromView(bkView));
        file = new File(path);
        if (file.exists())
            bRet=true;

        return bRet;
    }

    private Bitmap loadBitmapFromView(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        // The view must already be laid out: a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Painted white first, so transparent parts of the view come out white instead of clear.
        c.drawColor(Color.WHITE);
        // Lays the view out where it is: draw() starts at the bitmap's (0,0) wherever the view
        // sits, and the view on screen keeps its place.
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return bmp;
    }

    /**
     * 获取手写笔电池电量
     */
    public void GetHandWritingPower() {
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.GET_HW_POWER,null ));

    }

    /**
     * 获取手写笔固件版本
     */
    public void GetHandWritingVersion() {
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.GET_HW_VER,null ));

    }

    /**
     * 开始手写笔固件升级
     *  <p></p>
     *  bFromAssets 为 true 时从 assets 读取固件，否则读取本地文件
     */
    public void StartHandWritingUpdate(String FilePath,boolean bFromAssets) {
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.START_HW_UPDATE,(bFromAssets?"assets://":"file://")+FilePath ));
    }

    /**
     * FirmPath is posted as given, with no prefix added, so any scheme must already be part of it.
     */
    public void StartHandWritingUpdate(String FirmPath) {
        EventBus.getDefault().post(new EventCenterMessage(BluetoothAction.START_HW_UPDATE,FirmPath));
    }

    public boolean IsSyncOffLineData(){
        return  dbSerbice.IsSyncOffLineData();
    }
}
