/*
 * Shows the stored pages as a swipeable pager of thumbnails, and lets the user edit, split, delete
 * or export the page on view. Each time the window gains focus, the page list is fetched again
 * from the shared EinkClient. Any page whose thumbnail file is missing is redrawn and saved as a
 * PNG, then the pager is rebuilt. EinkClient messages about synced, deleted or split pages reload
 * the list and refresh the pager the same way. Exports start from the current page's thumbnail
 * path and are handed to the system share chooser. Image files shared in from other apps are moved
 * into the DCIM/Camera folder.
 */
package com.alvenia.digitizer.UiActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenia.digitizer.Base.MyApplication;
import com.github.chrisbanes.photoview.PhotoView;
import com.alvenia.digitizer.R;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.DBdata.PageBean;
import com.alvenia.einksdk.EinkClient.EinkClient;
import com.alvenia.einksdk.EinkClient.EinkPaintView;
import com.alvenia.einksdk.wkpaintview.utils.BitMapUtils;
import com.polidea.rxandroidble.RxBleDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.DensityUtil;

//显示页数据图片
public class PictureInfoActivity extends Activity {

    private TextView pictureinfoactivity_layout_title;//标题时间显示文本
    private TextView pictureinfoactivity_layout_smalltitle;//副标题显示文本
    private ViewPager viewPager=null;
    /**
     * Replaced, never edited, on each focus gain or page message; the pager's adapter reads this
     * field on every call, so it always sees the newest list.
     */
    private List<PageBean> pagelist;
    /**
     * Index the pager is set to in InitViewPage; it is not read anywhere else.
     */
    private int position;
    private EinkClient.EinkClienteCallbacks callbacks;//回调
    private EinkClient einkClient;//Eink客户端实例
    private EinkPaintView einkPaintView=null;//Eink画图版实例

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_pictureinfoactivity_layout);
        viewPager = (ViewPager)findViewById(R.id.pictureinfoactivity_layout_viewPager);
        pictureinfoactivity_layout_title =(TextView)findViewById(R.id.pictureinfoactivity_layout_title);
        pictureinfoactivity_layout_smalltitle =(TextView)findViewById(R.id.pictureinfoactivity_layout_smalltitle);
        einkPaintView =(EinkPaintView)findViewById(R.id.icon_panintview);
        //获取Eink客户端实例
        einkClient = ((MyApplication)getApplication()).getEinkClient();
        //Eink回调处理
        callbacks = new EinkClient.EinkClienteCallbacks() {
            @Override
            public void BluetootScanResult(RxBleDevice device) {

            }
            @Override
            public void EventBTConnectState(String s) {

            }

            @Override
            public void UserMessage(EventUserMessage msg) {
                //页面信息发生变化，需要更新数据
                if (msg.getId() == EventUserMessage.OFFLINEDATA_SYN_SUCCESS || msg.getId() == EventUserMessage.DBDATA_DELPAGE
                        || msg.getId() == EventUserMessage.DBDATA_SQLITPAGE) {
                    // These messages reload the page list; a page synced meanwhile
                    // gets its thumbnail, and the pager is told of the list before it lays out
                    // again. If no pages remain, the screen closes.
                    pagelist = einkClient.GetAllPageInfo();
                    // Runs before the pager is notified, so pages written during the sync already
                    // have a thumbnail path when their views are rebuilt.
                    UpdataAllPageIcon();
                    if (viewPager.getAdapter() != null) viewPager.getAdapter().notifyDataSetChanged();
                    if (pagelist.size() <= 0) {
                        finish();
                    }
                }
            }
        };

        //返回按钮调用，关闭页面
        findViewById(R.id.pictureinfoactivity_layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //编辑，显示该页的编辑界面
        findViewById(R.id.pictureinfoactivity_layout_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (einkClient.IsBluetoothConnected()) {
                    //开启编辑页面
                    Intent intent = new Intent(PictureInfoActivity.this, RealTimeActivity.class);
                    // Hands the editor the stored page id, not the pager index, so the page stays
                    // the same even if the list order changes there.
                    intent.putExtra("PageBeanId", pagelist.get(viewPager.getCurrentItem()).getId());
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.bleNoFindHint, Toast.LENGTH_LONG).show();
                }
            }
        });
        //删除选择
        findViewById(R.id.pictureinfoactivity_layout_bottomBar_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list field is not reloaded here; the pager is rebuilt from whatever pagelist
                // holds when the change is reported.
                einkClient.DelOnePage(pagelist.get(viewPager.getCurrentItem()));
                //删除之后，页面刷新
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });
        //拆分选择，跳转到拆分界面
        findViewById(R.id.pictureinfoactivity_layout_bottomBar_split).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike edit, no Bluetooth connection is needed before opening the split screen.
                Intent intent = new Intent(PictureInfoActivity.this, SqlitActivity.class);
                intent.putExtra("PageBeanId", pagelist.get(viewPager.getCurrentItem()).getId());
                startActivity(intent);
                finish();
            }
        });
        //导出选择
        findViewById(R.id.pictureinfoactivity_layout_bottomBar_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //显示导出格式选择
                exportDialog();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs every time focus comes back, including after dialogs and other screens. The list,
        // missing thumbnails and the whole adapter are rebuilt each time, so edits made elsewhere
        // show up here; the page on view stays.
        if (hasFocus == true) {
            //重新获取全部的页面数据
            pagelist = einkClient.GetAllPageInfo();
            if (pagelist != null) {
                UpdataAllPageIcon();//为每页更新缩略图
                InitViewPage();//更新页面
            }
        }
    }

    private void UpdataAllPageIcon(){
        /***
         * 更新页面缩略图
         */

        for (PageBean page : pagelist) {
            String iconPath = page.getPageIconPath();
            // A thumbnail is rebuilt only when the path is unset or its file is gone. Pages with a
            // file on disk cost nothing, so running this on every focus gain stays cheap.
            if (iconPath == null || new File(iconPath).exists() == false) {
                //将页面数据绘制出来
                einkClient.DrawPointToEinkView(einkClient.GetPagePoinDate(page.getId()));
                //保存为图片
                iconPath = EinkClient.DataPath+ page.getId() +".png";
                if(einkClient.SavePictrueWithBackground(iconPath,einkClient.GetEinkView()) == true) {
                    //缩略图保存到了新的路径，需要更新数据库中相应数据的路径数据
                    page.setPageIconPath(iconPath);
                    einkClient.UpdateOnePageInfo(page);
                }
                // Runs whether or not the save worked, so the next page in the loop is drawn after
                // this cleanup.
                einkClient.CleanOnLineDataOnePage();
            }
        }

    }

    private void InitViewPage() {
        /***
         * 初始化ViewPager
         */
        // A new adapter starts at page 0, so the page on view is taken first; the first time it
        // is the one tapped on the main screen.
        int current = viewPager.getAdapter() == null ? getIntent().getIntExtra("position",-1) : viewPager.getCurrentItem();
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pagelist.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Every page view is inflated fresh and gets its bitmap loaded from the thumbnail
                // file; nothing is cached between pages.
                PhotoView convertView = (PhotoView)LayoutInflater.from(getApplicationContext()).inflate(R.layout.page_baen_view, null, false);
                Bitmap bitmap = BitMapUtils.loadFromSdCard(pagelist.get(position).getPageIconPath());
                convertView.setImageBitmap(bitmap);
                container.addView(convertView);
                return convertView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Reporting POSITION_NONE makes the ViewPager drop and recreate every page on
                // notifyDataSetChanged, so deleted pages and new thumbnails show at once.
                return POSITION_NONE;
            }
        });
        ViewPager.OnPageChangeListener titles = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The create date is shown through string concatenation, whatever its type.
                pictureinfoactivity_layout_title.setText("" + pagelist.get(i).getPageCreateDate());
                pictureinfoactivity_layout_smalltitle.setText(pagelist.get(i).getPageTitle());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
        // Added to the same ViewPager on each InitViewPage call.
        viewPager.addOnPageChangeListener(titles);
        //从主界面看到的位置
        position = current;
        // Only an index past the end is pulled back. For example, 7 with 5 pages becomes 4; values
        // at or below the size pass unchanged.
        position = position > pagelist.size() ? pagelist.size()-1 : position;
        viewPager.setCurrentItem(position);
        // No page change is reported for the page already current (0): its titles are set here.
        if (viewPager.getCurrentItem() < pagelist.size()) titles.onPageSelected(viewPager.getCurrentItem());
    }

    /**
     * Holds the dialog shown most recently, which its buttons dismiss.
     */
    private Dialog exportBottomDialog;//导出对话框实例

    private void exportDialog() {
        /***
         * 弹出导出选择对话框
         */
        exportBottomDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.export_dialog_layout, null);
        exportBottomDialog.setContentView(contentView);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        // The sheet spans the screen width minus 16dp, and has an 8dp gap above the bottom edge
        // once the gravity is set to BOTTOM.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(16f);
        layoutParams.bottomMargin = DensityUtil.dip2px(8f);
        contentView.setLayoutParams(layoutParams);
        exportBottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        exportBottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog);
        exportBottomDialog.show();
        //取消导出
        contentView.findViewById(R.id.export_dialog_layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportBottomDialog.dismiss();
            }
        });
        //导出Pdf
        contentView.findViewById(R.id.export_dialog_layout_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //由缩略图路径生成导出文件路径
                String iconPath = pagelist.get(viewPager.getCurrentItem()).getPageIconPath();
                // The export path is made by swapping every ".png" in the thumbnail path. DataPath
                // + "12.png" gives DataPath + "12.pdf", the PNG export gives "12_.png" and the JPG
                // export gives "12.jpg". The exported file therefore sits next to the thumbnail.
                String exportPath = iconPath.replace(".png",".pdf");
                // The file is written before the chooser opens, so the share target gets a
                // finished file.
                savePdfFile(BitMapUtils.loadFromSdCard(iconPath),exportPath);
                SendPic(exportPath,"*.pdf");
                exportBottomDialog.dismiss();
            }
        });
        //导出Png
        contentView.findViewById(R.id.export_dialog_layout_png).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iconPath = pagelist.get(viewPager.getCurrentItem()).getPageIconPath();
                String exportPath = iconPath.replace(".png","_.png");
                savePicFile(BitMapUtils.loadFromSdCard(iconPath),exportPath, Bitmap.CompressFormat.PNG);
                SendPic(exportPath,"*.png");
                exportBottomDialog.dismiss();
            }
        });
        //导出Jpg
        contentView.findViewById(R.id.export_dialog_layout_jpg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iconPath = pagelist.get(viewPager.getCurrentItem()).getPageIconPath();
                String exportPath = iconPath.replace(".png",".jpg");
                savePicFile(BitMapUtils.loadFromSdCard(iconPath),exportPath, Bitmap.CompressFormat.JPEG);
                SendPic(exportPath,"*.jpg");
                exportBottomDialog.dismiss();
            }
        });
    }

    //分享图片
    private void SendPic(String filePath,String s) {
        // The single file is still wrapped in a list because ACTION_SEND_MULTIPLE expects
        // EXTRA_STREAM to be a list of Uris.
        File file = new File(filePath);
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        Uri imageUri = Uri.fromFile(file);
        imageUris.add(imageUri);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.setType("image/*");
        //弹出系统分享选择框
        startActivity(Intent.createChooser(shareIntent, "分享图片"));
    }

    private void savePicFile(Bitmap bitmap, String target, Bitmap.CompressFormat format) {
        /***
         * 保存图片到文件
         */
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(new File(target));
            // Quality 100 is the highest JPEG setting; for PNG the value is ignored. The stream is
            // flushed only when compress reports success, and closed either way unless an
            // exception is thrown.
            if (bitmap.compress(format, 100, fileOutputStream)) {
                fileOutputStream.flush();
            }
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The bitmap passed in is recycled here whether the write worked or failed. Callers
            // must not use it after this call.
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap.recycle();   //回收图片所占的内存
            }
        }

    }

    private void savePdfFile(Bitmap bitmap, String filePath){
        /***
         * 保存图片到pdf文件
         */
        PdfDocument document = new PdfDocument();
            // The PDF page is as large as the bitmap in pixels, so the image is drawn at 0,0 with
            // no scaling. It is the only page, numbered 1.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                    bitmap.getWidth(), bitmap.getHeight(), 1).create();

            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.save();
            document.finishPage(page);

        // Passing false replaces any earlier export at the same path instead of appending to it.
        try (FileOutputStream out = new FileOutputStream(filePath,false)) {
            document.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();

        }
        // Called after the try block, so the document is closed even when the write fails.
        document.close();
    }

    void dealMultiplePicStream(Intent intent){
/***
 * 其他app分享的图片保存到本地相册
 */
        //相册Camera目录
        String galleryPath= Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                +File.separator+"Camera"+ File.separator;
        ArrayList<Uri> arrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File externalDir = Environment.getExternalStorageDirectory();
        for (Uri streamUri:arrayList) {
            if (streamUri == null) {
                continue;
            }
            String scheme = streamUri.getScheme();
            // A null scheme is kept and read as a plain path; any scheme other than "file" is
            // skipped.
            if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
                continue;
            }
            String pathStr = streamUri.getEncodedPath();
            // Only files under external storage are moved. A path that can't be read or is outside
            // that folder is skipped without notice.
            if (pathStr == null || !isInsideDir(new File(pathStr), externalDir)) {
                continue;
            }
            // The name keeps its leading slash, e.g. "/a.jpg". Joined to galleryPath, which ends
            // in a separator, it gives "Camera//a.jpg", and java.io.File collapses the double
            // slash.
            String nameStr = pathStr.substring(pathStr.lastIndexOf("/"));
                    // The media scanner is told only about files that were actually moved.
                    if (Move(pathStr,galleryPath)) {
                        File file = new File(galleryPath + nameStr);
                        Uri uri = Uri.fromFile(file);
                        //通知媒体库扫描新文件
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));

                    }
        }



        // Shown after the loop however many files moved, including none.
        Toast.makeText(this,getString(R.string.export_success),Toast.LENGTH_LONG).show();
    }
    private static boolean isInsideDir(File file, File dir) {
        if (dir == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." and symbolic links before comparing. For example,
            // "/storage/emulated/0/../1/a.png" under "/storage/emulated/0" becomes
            // "/storage/emulated/1/a.png" and fails the check.
            String filePath = file.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            // Adding the separator makes the folder itself, and a sibling such as
            // "/storage/emulated/0x", fail the prefix test.
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //移动图片到相册目录
    public static boolean Move(String srcFile, String destPath) {

        File file = new File(srcFile);
        File destDir = new File(destPath);
        // The file keeps its name. renameTo only renames and never copies, so it returns false
        // when the move fails, for example across file systems or when the target folder is
        // missing.
        return file.renameTo(new File(destDir, file.getName()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        /***
         * 处理其他app分享过来的图片
         */
        String action = intent.getAction();
        String type = intent.getType();
        // Only multi-file shares with an image type are handled; other intents delivered to the
        // running screen are ignored.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                dealMultiplePicStream(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //重新初始化Eink客户端
        einkClient.Init(callbacks,einkPaintView,1);
    }
}
