/*
 * Main screen for a Bluetooth writing device: it shows stored pages as a grid of thumbnails, lets
 * the user select pages to delete or merge, and reports connection, battery, offline-sync and
 * firmware state in one label. The shared EinkClient comes from the application in onCreate, gets
 * the callbacks object on each onResume, and is released in onDestroy. Each time the window
 * regains focus, the page list is read from the client, missing thumbnails are rendered and saved,
 * and a new grid adapter is installed. Client messages that change stored pages run the same
 * reload through the callbacks. The adapter holds the edit mode, and the visible bars and buttons
 * mirror it.
 */
package com.alvenia.digitizer.UiActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenia.digitizer.Base.MyApplication;
import com.alvenia.digitizer.Base.PageHistoryGridViewAdapter;
import common.lib.android.util.tools.PreferenceUtil;
import com.alvenia.digitizer.R;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.DBdata.PageBean;
import com.alvenia.einksdk.EinkClient.EinkClient;
import com.alvenia.einksdk.EinkClient.EinkPaintView;
import com.polidea.rxandroidble.RxBleDevice;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    private StickyGridHeadersGridView mainactivity_layout_list;
    private EinkPaintView einkPaintView = null;
    private PageHistoryGridViewAdapter gridViewAdapter = null;

    private RelativeLayout bottomBar = null;
    private ImageButton addButton = null;
    private ImageButton settingButton = null;
    private ImageButton editButton = null;
    private ImageButton cancelButton = null;
    private ImageButton delButton = null;
    private TextView einkTag = null;

    private EinkClient einkClient;
    private EinkClient.EinkClienteCallbacks callbacks;
    private List<PageBean> pagelist;
    private ImageButton combine = null;

    /**
     * Total page count of the running offline sync. It is taken from the first count reported
     * while it is 0, and it is reset to 0 when the count reaches 0.
     */
    private int PageTotal = 0;
    private String versionStr = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_mainactivity_layout);
        //执行最简单的控件初始化操作
        bottomBar = (RelativeLayout) findViewById(R.id.mainactivity_layout_bottomBar);
        addButton = (ImageButton) findViewById(R.id.mainactivity_layout_addPage);
        settingButton = (ImageButton) findViewById(R.id.mainactivity_layout_settings);
        editButton = (ImageButton) findViewById(R.id.mainactivity_layout_edit);
        cancelButton = (ImageButton) findViewById(R.id.mainactivity_layout_cancel);
        mainactivity_layout_list = (StickyGridHeadersGridView) findViewById(R.id.mainactivity_layout_list);
        delButton = (ImageButton) findViewById(R.id.mainactivity_layout_bottomBar_delete);
        einkTag = (TextView) findViewById(R.id.mainactivity_layout_type);
        combine = (ImageButton) findViewById(R.id.mainactivity_layout_bottomBar_combine);


        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While offline data is being synced, a toast is shown instead of the real-time
                // screen.
                if(einkClient.IsSyncOffLineData()){


                    Toast.makeText(getApplicationContext(),R.string.sync_realtime_tip, Toast.LENGTH_LONG).show();
                }else {
                    startActivity(new Intent(MainActivity.this, RealTimeActivity.class));
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetUpEditMod();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetUpEditMod();
            }
        });

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected pages are first gathered and their flags cleared, and only then is
                // DelOnePage called for each one. The grid itself is rebuilt only when a
                // page-change message reaches UserMessage, or on refocus.
                List<PageBean> delPages = new ArrayList<>();
                // Outside edit mode the delete button does nothing.
                if (gridViewAdapter.isEdit()) {
                    for (int i = 0; i < gridViewAdapter.getCount(); i++) {
                        if (gridViewAdapter.getItemSeled(i)) {
                            gridViewAdapter.setItemSeled(i, false);
                            delPages.add((PageBean) gridViewAdapter.getItem(i));
                        }
                    }
                    for (PageBean page : delPages) {
                        einkClient.DelOnePage(page);
                    }
                }

            }
        });

        combine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike delete, this handler does not check edit mode, and it clears every
                // selection flag even when too few pages are selected to merge.
                ArrayList<PageBean> datalist = new ArrayList<>();
                for (int i = 0; i < gridViewAdapter.getCount(); i++) {
                    if (gridViewAdapter.getItemSeled(i)) {
                        gridViewAdapter.setItemSeled(i, false);
                        datalist.add((PageBean) gridViewAdapter.getItem(i));
                    }
                }
                // A merge needs at least two pages. For example, with three pages selected they
                // are merged once and then each of the three is deleted.
                if (datalist.size() > 1) {
                    einkClient.MergePageDate(datalist);
                    // 合并后删除原页面
                    for (PageBean page:datalist) {
                        einkClient.DelOnePage(page);
                    }
                }
            }
        });

        callbacks = new EinkClient.EinkClienteCallbacks() {

            //可以在这个地方获取到所有的搜索设备
            @Override
            public void BluetootScanResult(RxBleDevice dev) {

            }

            //这里是蓝牙连接状态变化的回调
            @Override
            public void EventBTConnectState(String stateInfo) {


                // The full connection-state text must match exactly; any other state, such as
                // connecting, leaves the label unchanged.
                if (stateInfo.equals("RxBleConnectionState{DISCONNECTED}")){

                    einkTag.setText(R.string.unConnect);
                }
                else if (stateInfo.equals("RxBleConnectionState{CONNECTED}")){
                    //蓝牙连接成功后
                    einkTag.setText(R.string.setting_connect_tip);
                }

            }

            //下面介绍一自定义的消息，也就是还没有具体转化为事件的消息就在这返回，可以在SDK提供的事件信息进行转化的。
            @Override
            public void UserMessage(EventUserMessage userMessage) {
                //添加一个条件就是更新当前电池信息
                if(userMessage.getId()==EventUserMessage.POWER_STATUS){
                    String message = userMessage.getMessage();
                    // The event prefix and then "POWER=" are cut off. For example, a message of
                    // that prefix plus "POWER=18" gives 18. A non-numeric remainder makes
                    // Integer.valueOf throw NumberFormatException.
                    String powerReply = message.substring(EventUserMessage.POWER_STATUS_STR.length());
                    int power = Integer.valueOf(powerReply.substring("POWER=".length()));
                    // Integer division gives 0 only for 0 to 24 (24/25 = 0, 25/25 = 1), so the
                    // low-battery text appears below 25. Higher values leave the label as it was.
                    if((power/25)==0){
                        einkTag.setText(R.string.lowBattery);
                    }

                }
                //更新离线数据的页面数量
                else if(userMessage.getId() == EventUserMessage.OFFLINEDATA_PAGE){
                    String message = userMessage.getMessage();
                    String countText =message.substring(EventUserMessage.OFFLINEDATA_PAGE_STR.length());
                    int readPageCount = Integer.valueOf(countText);
                    // For example, reported counts 5, 4, 0 give the texts for 5 of 5 and 4 of 5.
                    // At 0 the total is reset and the label is cleared, ready for the next sync.
                    if (PageTotal==0){
                        PageTotal=readPageCount;

                    }
                    einkTag.setText(getString(R.string.sync)+readPageCount+getString(R.string.xiegang)+PageTotal+getString(R.string.youkuohao));

                    if(readPageCount==0){
                        PageTotal=0;
                        einkTag.setText("");
                    }
                }
                //更新固件
                else if(userMessage.getId()==EventUserMessage.HAND_WRITINT_VERSION){
                    String version = userMessage.getMessage().substring(EventUserMessage.HAND_WRITINT_VERSION_STR.length());
                    int currentV = versionStr2Int(version);
                    // The device's version is compared with a fixed target version. Only a lower
                    // device version opens the update screen, with request code 1111; the result
                    // arrives in onActivityResult.
                    int nextV = versionStr2Int("VER=00010207120404");
                    if((nextV>currentV)){
                        Intent intent = new Intent(getApplicationContext(), UpdateFirmwareActivity.class);
                        intent.putExtra("Path", "file:///sdcard/1.bin##1.bin");
                        startActivityForResult(intent, 1111);
                    }
                }
                //更新所有的界面图标
                else if(userMessage.getId() == EventUserMessage.OFFLINEDATA_SYN_SUCCESS
                        ||userMessage.getId()==EventUserMessage.DBDATA_DELPAGE
                        ||userMessage.getId()==EventUserMessage.DBDATA_SQLITPAGE
                        ||userMessage.getId()==EventUserMessage.DBDATA_MARGEPAGE){
                    // The same reload runs as on refocus, except that the existing adapter is
                    // kept, so edit mode is unchanged. UPDATE_TIME stores wall-clock milliseconds.
                    pagelist = einkClient.GetAllPageInfo();
                    UpdataAllPageIcon();
                    gridViewAdapter.setList(pagelist);
                    gridViewAdapter.notifyDataSetChanged();
                    PreferenceUtil.putLong(MainActivity.this, "UPDATE_TIME", System.currentTimeMillis());
                }
            }
        };

        // einkClient is fetched last in onCreate. The listeners above read it only when an event
        // fires, which happens after onCreate has returned.
        einkPaintView = (EinkPaintView) findViewById(R.id.icon_panintview);
        einkClient = ((MyApplication) getApplication()).getEinkClient();
    }

    //把版本号码字符转化为数值
    private int versionStr2Int(String version){
        // Characters 6 to 11 are read as three two-digit hex fields and weighted 1000000, 1000 and
        // 1. For example, "0A0B0C" gives 10*1000000 + 11*1000 + 12 = 10011012. Each field is at
        // most 255, below 1000, so the order of versions is kept. Input shorter than 12 characters
        // throws StringIndexOutOfBoundsException.
        String s = version.substring(6, 12);
        return Integer.parseInt(s.substring(0, 2), 16) * 1000000 + Integer.parseInt(s.substring(2, 4), 16) * 1000 + Integer.parseInt(s.substring(4, 6), 16);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any screen returning RESULT_OK stores an empty string
        // under FIRMWARE_VERSION.
        if (resultCode == RESULT_OK) {
            PreferenceUtil.putString(getApplication(), "FIRMWARE_VERSION", "");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs each time the window regains focus. The list, icons and a new adapter are
            // rebuilt, which drops any selection; the edit mode stays.
            pagelist = einkClient.GetAllPageInfo();
            // A null list leaves the grid, icons and label untouched.
            if (pagelist != null) {
                updateEinkview();
                UpdataAllPageIcon();
                InitGridView();
                if (!einkClient.IsBluetoothConnected()) {
                    einkTag.setText(R.string.unConnect);
                }else{
                    einkTag.setText("");
                    // These only send requests; the replies come back through UserMessage as the
                    // power and version messages handled above.
                    einkClient.GetHandWritingPower();
                    einkClient.GetHandWritingVersion();
                }
            }
        }

    }
    //更新顶部固定的手绘显示
    private void updateEinkview() {
        float width = einkPaintView.getWidth();
        float hight = einkPaintView.getHeight();
        float padRatio = 0.7152318f;
        // The view is shrunk to the largest rectangle with width/height equal to padRatio, then
        // centred. For example, 800x1000 gives 0.8 > 0.7152, so the width becomes 1000*0.7152318 =
        // 715 and the height stays 1000. If the size is still 0x0, 0/0 is NaN, the test fails, and
        // the height stays 0.
        if ((width / hight) > padRatio) {
            width = hight * padRatio;

        } else {
            hight = width / padRatio;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) hight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        einkPaintView.setLayoutParams(params);
        // With the default 0, setBackgroundResource removes the background.
        int id = PreferenceUtil.getInt(getApplicationContext(), "WALLPAPER_SELECT_ID", 0);
        einkPaintView.setBackgroundResource(id);
    }
    //初始化Grid布局
    private void InitGridView() {
        // A new adapter takes the edit mode of the one it replaces, matching the bars shown.
        boolean isEditMod = gridViewAdapter != null && gridViewAdapter.isEdit();
        gridViewAdapter = new PageHistoryGridViewAdapter(this);
        gridViewAdapter.setList(pagelist);
        gridViewAdapter.setEdit(isEditMod);
        mainactivity_layout_list.setAdapter(gridViewAdapter);
        mainactivity_layout_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (gridViewAdapter.isEdit()) {
                    // Each tap toggles the tapped item. Combine is made clickable once two or more
                    // items are selected.
                    gridViewAdapter.setItemOnclick(view, position, !gridViewAdapter.getItemSeled(position));
                    if(getCountSeled()>=2){
                        combine.setClickable(true);
                    }
                } else {
                    // Outside edit mode, the grid position is passed as the page index to the
                    // detail screen.
                    Intent intent = new Intent(MainActivity.this, PictureInfoActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            }
        });
    }
    //获取在编辑状态下，所有选中item的数量
    private int getCountSeled(){
        // Counts the selected items by scanning every item of the adapter, O(n).
        int total = gridViewAdapter.getCount();
        int selected=0;
        for(int i=0;i<total;i++){
            if(gridViewAdapter.getItemSeled(i)){
                selected++;
            }
        }
        return selected;
    }

    //更新所有的图标
    private void UpdataAllPageIcon() {
        for (PageBean page : pagelist) {
            String path = page.getPageIconPath();
            // A thumbnail is rebuilt only when the page has no path or its file no longer exists.
            if (path == null || !(new File(path).exists())) {
                // The page's points are drawn into the client's shared view, which is then saved
                // as <DataPath><id>.png.
                einkClient.DrawPointToEinkView(einkClient.GetPagePoinDate(page.getId()));
                path = EinkClient.DataPath + page.getId() + ".png";
                // The path is recorded and stored only when the save succeeds, so a failed page is
                // tried again on the next reload.
                if (einkClient.SavePictrueWithBackground(path, einkClient.GetEinkView())) {
                    page.setPageIconPath(path);
                    einkClient.UpdateOnePageInfo(page);
                }
                // Runs for each page that was rebuilt, whether or not its save succeeded, before
                // the next page is drawn.
                einkClient.CleanOnLineDataOnePage();
            }
        }
    }
    //设置编辑状态
    private void SetUpEditMod() {
        // Flips the adapter's current edit flag; the edit and cancel buttons both call this.
        boolean isEditMod = false;
        if (gridViewAdapter.isEdit() == false) {
            isEditMod = true;
        }
        gridViewAdapter.setEdit(isEditMod);
        if (isEditMod) {
            bottomBar.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            // INVISIBLE keeps these buttons' space in the layout, while GONE in the other branch
            // also removes the bottom bar's space.
            settingButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.INVISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            settingButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared client when the app's last screen goes: not when this screen is
        // only made again (rotation), nor while another main screen stays below it.
        if (isFinishing() && isTaskRoot()) {
            einkClient.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callbacks are registered again on every resume; they were built in onCreate, so they
        // already exist.
        einkClient.Init(callbacks, einkPaintView, 1);

    }
}
