/*
 * Application singleton that sets up the app's shared infrastructure and holds state that other
 * components reach through getInstance. onCreate first publishes the instance. It then initialises
 * xUtils, opens the xUtils database with its upgrade steps and creates the RxAndroidBle client.
 * Next it sets the upload namespace, starts BluetoothService, CheckUploadService and
 * MyScriptService, and reads the wallpaper flag. Afterwards it stores the connected BLE device,
 * the connection mode (each change posted on the default EventBus), a shared log buffer, and the
 * touch-panel limits that PointBean.obtain checks samples against.
 */
package com.alvenia.digitizer;

import common.lib.android.util.tools.PreferenceUtil;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.res.Configuration;

import com.alvenia.digitizer.Base.MyApplication;
import com.alvenia.digitizer.entity.local.ConnectMode;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.event.ConnectModeChangedEvent;
import com.alvenia.digitizer.myscript.MyScriptService;
import com.alvenia.digitizer.service.BluetoothService;
import com.alvenia.digitizer.service.CheckUploadService;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.List;

import net.gotev.uploadservice.UploadService;

import org.greenrobot.eventbus.EventBus;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DigitizerApplication extends MyApplication{
    /**
     * Set in onCreate and never cleared; getInstance returns null before Application.onCreate has
     * run.
     */
    private static DigitizerApplication instance = null;
    private RxBleDevice connectedDevice;
    private RxBleClient bleClient;

    /**
     * StringBuffer methods are synchronized, and appendLog builds the message plus newline before
     * its single append, so each logged line goes in whole even from several threads.
     */
    private StringBuffer logBuffer = new StringBuffer();

    private DbManager dbManager;

    /**
     * Null until setConnectMode is first called.
     */
    private ConnectMode connectMode;


    private BluetoothGatt gatt;

    private boolean useWallpaper;

    /**
     * Set true when the upgrade listener adds the updateTime column, which happens on an upgrade
     * from version 2, or from version 1 when the wallpaperId step also succeeded; otherwise it
     * changes only through setDbUpgraded.
     */
    private static boolean dbUpgraded;

    public static boolean isDbUpgraded() {
        return dbUpgraded;
    }

    public static void setDbUpgraded(boolean dbUpgraded) {
        DigitizerApplication.dbUpgraded = dbUpgraded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any initialisation so getInstance already works for code run by the
        // steps below and by the services they start.
        instance = this;
        // xUtils has to be initialised before initDatabase calls x.getDb.
        initXUtils();
        initDatabase();
        initBleClient();
        initUploadService();
        startServices();
        useWallpaper = getResources().getBoolean(R.bool.use_wallpaper);
    }


    public boolean isUseWallpaper(){
        return useWallpaper;
    }

    private void startServices(){
        startService(new Intent(this, BluetoothService.class));
        startService(new Intent(this, CheckUploadService.class));
        startService(new Intent(this, MyScriptService.class));
    }

    private void initUploadService(){
        // Set your package name here
        UploadService.NAMESPACE = "alvenia";
    }

    private void initBleClient(){
        RxBleClient.setLogLevel(Integer.MAX_VALUE);
        bleClient = RxBleClient.create(this);
    }

    private void initXUtils(){
        x.Ext.init(this);
        x.Ext.setDebug(true);
    }

    private void initDatabase() {
        // Database digitizer.db at schema version 3; every open switches on write-ahead logging,
        // and the table-create listener does nothing.
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("digitizer.db")
                .setDbVersion(3)
                .setDbOpenListener(db -> db.getDatabase().enableWriteAheadLogging())
                .setTableCreateListener((db, table) -> {
                })
                .setDbUpgradeListener((db, oldVersion, newVersion) -> {
                    // Upgrades only: opening at the same or a lower version skips both the column
                    // changes and the line cleanup below.
                    if(newVersion > oldVersion){
                        // Cases fall through so each pending step runs in order: from version 1
                        // both wallpaperId and updateTime are added, from version 2 only
                        // updateTime. If adding wallpaperId fails, the break leaves the switch
                        // without trying updateTime, but the line cleanup still runs.
                        switch (oldVersion) {
                            case 1:
                                try {
                                    db.addColumn(PictureBean.class, "wallpaperId");
                                } catch (DbException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            case 2:
                                try{
                                    db.addColumn(PictureBean.class,"updateTime");
                                    dbUpgraded = true;
                                }catch (DbException exception){
                                    exception.printStackTrace();
                                }
                            default:
                                break;
                        }
                        // Runs after any upgrade: for every picture that has lines, its last line
                        // is deleted.
                        try {
                            List<PictureBean> pictureBeans = db.findAll(PictureBean.class);
                            // null when no picture was ever stored (the table doesn't exist)
                            if (pictureBeans == null) {
                                return;
                            }
                            for (PictureBean pictureBean : pictureBeans){
                                List<LineBean> lineBeans = pictureBean.getLines(db);
                                if (lineBeans == null || lineBeans.isEmpty()) {
                                    continue;
                                }
                                LineBean lastLine = lineBeans.get(lineBeans.size() - 1);
                                db.deleteById(LineBean.class, lastLine.getId());
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setAllowTransaction(false);
        dbManager = x.getDb(daoConfig);
    }

    public DbManager getDbManager(){
        return dbManager;
    }
    public static DigitizerApplication getInstance(){
        return instance;
    }

    public RxBleDevice getConnectedDevice() {
        return connectedDevice;
    }

    public void setConnectedDevice(RxBleDevice connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    public RxBleClient getBleClient() {
        return bleClient;
    }

    public StringBuffer getLogBuffer() {
        return logBuffer;
    }

    public void appendLog(String msg){
        // Each message becomes one newline-terminated line in logBuffer.
        logBuffer.append(msg + "\n");
    }

    public ConnectMode getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(ConnectMode connectMode) {
        this.connectMode = connectMode;
        // Posted on every call, even when the mode is unchanged; the event carries no data, so
        // subscribers read the new value back through getConnectMode.
        EventBus.getDefault().post(new ConnectModeChangedEvent());
    }

    public int getDeviceTpWidth(){
        // Width limit for pen x coordinates, 1080 when nothing is stored; height and pressure
        // below default to 1510 and 1024 the same way.
        return PreferenceUtil.getInt(this, "DEVICE_TP_WIDTH", 1080);
    }
    public int getDeviceTpPressure(){
        return PreferenceUtil.getInt(this, "DEVICE_TP_PRESSURE", 1024);
    }
    public int getDeviceTpHeight(){
        return PreferenceUtil.getInt(this, "DEVICE_TP_HEIGHT", 1510);
    }

    /**
     * 记录GATT
     *
     * @param gatt Gatt
     */
    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public boolean isLargeScreen() {
        // Keeps only the size bits of screenLayout and compares them, so large and xlarge both
        // count: SCREENLAYOUT_SIZE_XLARGE (4) ≥ SCREENLAYOUT_SIZE_LARGE (3) gives true, normal (2)
        // gives false.
        return (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
