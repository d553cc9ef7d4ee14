/*
 * Live drawing screen for one page: strokes from the device are shown on the paint view and saved
 * through EinkClient. With a "PageBeanId" extra, the first save goes to that page. The page's
 * earlier strokes are drawn back onto the view on each focus gain. Without the extra, or after any
 * page-turn save, saves create a new page. A page-turn message and the back button both trigger a
 * save. A toggled wallpaper list sets the paint view's background, and that choice is kept in
 * preferences.
 */
package com.alvenia.digitizer.UiActivity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.alvenia.digitizer.Base.MyApplication;
import common.lib.android.util.tools.PreferenceUtil;
import com.alvenia.digitizer.Base.WallPictureUtil;
import com.alvenia.digitizer.R;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.EinkClient.EinkClient;
import com.alvenia.einksdk.EinkClient.EinkPaintView;
import com.polidea.rxandroidble.RxBleDevice;

public class RealTimeActivity extends Activity{
    private EinkClient.EinkClienteCallbacks callbacks=null;//Eink客户端回调
    private EinkClient einkClient;//Eink客户端
    /**
     * -1 means "save as a new page".
     */
    private int pageBeanId=-1;//需要实时显示的页面实例id
    private EinkPaintView einkView=null;//Eink画图板实例
    private View wallpaperLayout=null;//背景图显示布局
    boolean isWallpaperLayoutVis=false;//背景布局显示标志
    private RadioGroup wallpaper_sel=null;//背景布局按钮组

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载画图板
        setContentView(R.layout.old_realtimeactivity_layout);
        einkView =(EinkPaintView)findViewById(R.id.online_panintview);
        //查找背景布局
        wallpaperLayout = findViewById(R.id.realtimeactivity_layout_wallpaper_list_lt);
        //查找背景布局按钮组
        wallpaper_sel = (RadioGroup)wallpaperLayout.findViewById(R.id.wallpaper_sel);
        //保存页面实例id（保存页面使用）
        pageBeanId = getIntent().getIntExtra("PageBeanId",-1);
        //回调处理
        callbacks = new EinkClient.EinkClienteCallbacks() {
            @Override
            public void BluetootScanResult(RxBleDevice device) {

            }

            @Override
            public void EventBTConnectState(String s) {

            }

            @Override
            public void UserMessage(EventUserMessage msg) {
                //收到保存消息时保存页面
                if (msg.getId() == EventUserMessage.USERREQUEST_PAGETURN) {
                    //如果pageBeanId不等于-1，则保存到当前文件，否则新建文件保存
                    if (pageBeanId != -1) {
                        // The edited page is saved once by id; every later page turn falls through
                        // to SaveOnLineDataOnePage.
                        einkClient.UpdateOnLineDataOnePage(pageBeanId);
                    } else {
                        einkClient.SaveOnLineDataOnePage();
                    }
                    // Resetting to -1 also stops onWindowFocusChanged from redrawing the old
                    // page's strokes on the next focus gain.
                    pageBeanId =-1;//重置pageBeanId
                }
            }
        };
        //获取Eink客户端
        einkClient = ((MyApplication)getApplication()).getEinkClient();
        //返回按钮处理
        findViewById(R.id.realtimeactivity_layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //保存当前实时编辑的文档
                if (pageBeanId != -1) {
                    // Same save choice as a page turn, so leaving never drops unsaved strokes. The
                    // id is not reset because the screen closes right after.
                    einkClient.UpdateOnLineDataOnePage(pageBeanId);
                } else {
                    einkClient.SaveOnLineDataOnePage();
                }
                finish();
            }
        });
        //显示隐藏背景图片选择
        findViewById(R.id.realtimectivity_layout_bottomBar_wallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag starts false and the layout is shown and hidden only through this
                // toggle.
                isWallpaperLayoutVis = !isWallpaperLayoutVis;
                if (isWallpaperLayoutVis) {
                    wallpaperLayout.setVisibility(View.VISIBLE);
                } else {
                    wallpaperLayout.setVisibility(View.GONE);
                }
            }
        });
        //背景图片选择
        wallpaper_sel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each of the seven radio buttons maps in order to
                // WallPictureUtil.WallPaperPic[0..6]. Any other checkedId, such as -1 after the
                // group is cleared, leaves id at -1 and changes nothing.
                int id = -1;
                if (checkedId == R.id.radioButton1) {
                    id = WallPictureUtil.WallPaperPic[0];
                } else if (checkedId == R.id.radioButton2) {
                    id = WallPictureUtil.WallPaperPic[1];
                } else if (checkedId ==R.id.radioButton3) {
                    id = WallPictureUtil.WallPaperPic[2];
                }
                else if (checkedId ==R.id.radioButton4) {
                    id = WallPictureUtil.WallPaperPic[3];
                }
                else if (checkedId ==R.id.radioButton5) {
                    id = WallPictureUtil.WallPaperPic[4];
                }
                else if (checkedId ==R.id.radioButton6) {
                    id = WallPictureUtil.WallPaperPic[5];

                }
                else if (checkedId ==R.id.radioButton7) {
                id = WallPictureUtil.WallPaperPic[6];
                }
                if (id != -1) {
                    einkView.setBackgroundResource(id);
                    // The stored resource id is read back by updateEinkview on the next focus
                    // gain.
                    PreferenceUtil.putInt(RealTimeActivity.this, "WALLPAPER_SELECT_ID", id);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus==true) {
            // Runs on every focus gain, so the view size and wallpaper are applied again after
            // dialogs or other screens.
            updateEinkview();
            //如果是进行文档编辑，则需要把该文档的轨迹显示在画图板上
            if (pageBeanId != -1) {
                //重新显示之前画的点
                einkClient.DrawPointToEinkView(einkClient.GetPagePoinDate(pageBeanId));
            }

        }
    }

    private void updateEinkview() {
        /***
         * 画图板初始化，对画图板设置尺寸和背景图片
         */
        float watchWidth = einkView.getWidth();
        float watchHight = einkView.getHeight();
        //画图板宽高比
        float padRatio = 0.7152318F;
        // The view is shrunk to the given width-to-height ratio, centered, along whichever side is
        // too long. For 1080x1500, 0.72 > ratio, so the width becomes 1500*0.7152318 ≈ 1072. For
        // 1000x1500, the height becomes 1000/0.7152318 ≈ 1398.
        if (watchWidth/watchHight > padRatio) {
            watchWidth = watchHight*padRatio;
        } else {
            watchHight = watchWidth/padRatio;
        }

        // The float sizes are cut to whole pixels by the int cast, not rounded.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)watchWidth, (int)watchHight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        einkView.setLayoutParams(params);
        // Default 0 is passed to setBackgroundResource, which removes the background when no
        // wallpaper has been chosen.
        int wallPaperId = PreferenceUtil.getInt(getApplicationContext(), "WALLPAPER_SELECT_ID", 0);
        einkView.setBackgroundResource(wallPaperId);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        /***
         *重新拉起时需要恢复eink客户端业务处理
         */
        super.onResume();
        // Called on every resume with this screen's callbacks and paint view. The page-turn save
        // handler above is used only when the client calls back through these callbacks.
        einkClient.Init(callbacks,einkView,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
