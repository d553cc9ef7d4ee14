/*
 * Stores pen strokes as pages. It takes them from the Bluetooth layer over EventBus and serves
 * them to bound clients through LocalBinder. Text notifications are split into "\r\n"-terminated
 * messages. Online point messages queue in a buffer that a caller later turns into a page. Offline
 * replies drive a page-by-page request chain whose packets arrive through EventDbPointData and are
 * checked by size and CRC32 before saving. Each page is a PageBean row created by GetNewPageId;
 * its points go to the database and, as text, to one shared data file whose offset and length the
 * row keeps.
 */
package com.alvenia.einksdk.DBdata;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alvenia.einksdk.Bluetooth.BluetoothAction;
import com.alvenia.einksdk.Bluetooth.EventCenterMessage;
import com.alvenia.einksdk.Bluetooth.EventNotifyCommand;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.EinkClient.EinkClient;
import com.alvenia.digitizer.entity.local.LineBean;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.util.ByteUtils;
import common.lib.android.util.tools.DateUtil;
import com.alvenia.einksdk.bytes.PointDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class EinkDBService extends Service {

    private final String TAG = "EinkDBService";

    /**
     * Each message from the device ends with this pair; a partial message stays in notifyBuffer
     * until its terminator arrives.
     */
    private final String NOTIFY_END_FLAG = "\r\n";
    private final IBinder mBinder = new LocalBinder();

    /**
     * Opened in initDB; every query and save in this class goes through db, which
     * UpdateDbVsersion_OnePage also points at the manager given to the upgrade callback.
     */
    DbManager.DaoConfig daoConfig = null;
    DbManager db = null;

    /**
     * Raw online messages of the form "AI+xxx,yyy,zzz". They stay here until a save succeeds, so a
     * failed save can be retried. Added on the event thread and read on the caller's, both under
     * this service's lock.
     */
    private List<String> OnLineDataBufferList = new ArrayList<>();

    /**
     * Packets of the offline page now being received; cleared on AI+DATA_BEGIN, added to on each
     * EventDbPointData, then concatenated for the CRC check and decoding.
     */
    private List<byte[]> OffLineDataBufferList = new LinkedList<>();
    /**
     * Pages the device reported as still stored in its last PAGE= reply; while above zero, each
     * finished page triggers another AI+PAGE request.
     */
    private int OLDdataPageNum = 0;
    /**
     * Expected byte length of the current offline page, parsed from hex: AI+PAGE_SIZE=1F4 gives
     * 500.
     */
    private int OLDataOnePageSize = 0;
    private String OLDataPageDate = null;
    /**
     * Hex CRC32 the device announced for the current page, compared ignoring case with the
     * computed one.
     */
    private String OLDataPageCRC = null;

    public EinkDBService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The database must be open before registering, since a notification can be delivered as
        // soon as this subscriber is on the bus.
        initDB();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
    }


    /**
     * Sets the static data file path first, then opens the database at version 4; the upgrade
     * listener converts old picture tables into pages.
     */
    private void initDB() {

        EinkDataFilePath = EinkClient.DataPath + File.separator + "EinkDataFile.txt"; // beside the database
        daoConfig = new DbManager.DaoConfig()
                .setDbName(EinkClient.PATH_DB)
                .setDbDir(new File(EinkClient.DataPath))
                .setDbVersion(4)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        // 开启WAL
                        db.getDatabase().enableWriteAheadLogging();
                    }
                })
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                        // Runs the whole conversion for any upgrade, whatever the old and new
                        // version numbers are.
                        UpdateDbVsersion(db);
                    }
                });
        db = x.getDb(daoConfig);
    }

    /**
     * Converts every old PictureBean into a new page: points from all its lines are flattened in
     * order, copied into the new PointBean type and passed with a filled PageBean to
     * UpdateDbVsersion_OnePage. A DbException ends the loop for the remaining pictures and is only
     * logged.
     */
    public void UpdateDbVsersion(DbManager oldDb) {

        List<PointBean> newPoints = new ArrayList<>();
        List<com.alvenia.digitizer.entity.local.PointBean> oldPoints = new ArrayList<>();
        List<PictureBean> oldPages = null;

        try {
            oldPages = oldDb.selector(PictureBean.class).findAll();
            for (PictureBean onePage : oldPages) {

                // Both lists are reused for each picture; clearing them here keeps one picture's
                // points out of the next.
                newPoints.clear();
                oldPoints.clear();
                List<LineBean> oldLines = onePage.getLines(oldDb);
                for (LineBean oneLine : oldLines) {
                    oldPoints.addAll(oneLine.getPoints(oldDb));
                }
                for (com.alvenia.digitizer.entity.local.PointBean onePoint : oldPoints) {
                    PointBean newPoint = new PointBean();
                    newPoint.setX(onePoint.getX());
                    newPoint.setY(onePoint.getY());
                    newPoint.setP(onePoint.getRealP()); // without the colour bit, so pen-up is 0
                    newPoints.add(newPoint);
                }
                PageBean newPage = new PageBean();
                newPage.setExtendLong(onePage.getPictureTime());
                // The icon path points into the app's files directory under the old picture name.
                newPage.setPageIconPath(this.getApplication().getFilesDir().getAbsolutePath() + File.separator + onePage.getPictureName());
                newPage.setPageDataFrom(2);
                newPage.setExtendInt2(onePage.getWallpaperId());

                if (!newPoints.isEmpty()) { // a picture without points makes no page
                    UpdateDbVsersion_OnePage(oldDb, newPoints, newPage);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one migrated page: creates its row through GetNewPageId, assigns line ids by pen-up
     * points, copies the old picture's fields onto that row and saves the points through
     * SaveEinkData.
     */
    public boolean UpdateDbVsersion_OnePage(DbManager oldDb, List<PointBean> pointList, PageBean newPage) {

        int linId = 0;
        List<PointBean> newPointList = new ArrayList<>();
        // Every helper called below reads the db field, so it is pointed at the manager handed to
        // the upgrade callback.
        db = oldDb;
        int newPid = GetNewPageId();

        // A last point still pressed gets a copy at the same spot with pressure 0, so the final
        // line is closed and counted; the caller guarantees a non-empty list.
        PointBean lastPoint = pointList.get(pointList.size() - 1);
        if (lastPoint.getP() != 0) {
            pointList.add(new PointBean(lastPoint.getX(), lastPoint.getY(), 0));
        }

        // The line id advances after each pen-up point: pressures 5,7,0,3,0 give line ids
        // 0,0,0,1,1 and a line count of 2.
        for (PointBean onePoint : pointList) {

            onePoint.setPageId(newPid);
            onePoint.setLineId(linId);
            newPointList.add(onePoint);
            if (onePoint.getP() == 0) {
                linId++;
            }
        }
        // Setting the id makes the update below target the row GetNewPageId has just created.
        newPage.setId(newPid);
        try { // only these columns: the row keeps its file offset, date and title
            db.update(newPage, "ExtendLong", "PageIconPath", "PageDataFrom", "ExtendInt2");//更新一张笔记的页面数据
        } catch (DbException e) {
            e.printStackTrace();
        }
        return SaveEinkData(newPointList, newPid, linId);
    }

    /**
     * Received text that does not yet end in a message terminator; it starts as null.
     */
    private String notifyBuffer;

    /**
     * Runs on EventBus's background thread, reassembling messages from chunks of any size and
     * acting on each in turn.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventNotifyCommand(EventNotifyCommand event) {

        //先将收到的数据，缓存到缓冲区
        notifyBuffer += new String(event.getBuffer());
        // Concatenating onto the initial null field yields a literal "null" prefix, which is
        // removed here.
        if (notifyBuffer.startsWith("null")) {
            notifyBuffer = notifyBuffer.substring("null".length());
        }

        // Drains every complete message; the text after the last terminator waits for the next
        // chunk.
        while (true) {

            int indexEnd = notifyBuffer.indexOf(NOTIFY_END_FLAG);
            if (indexEnd == -1) {
                return;
            }
            //从缓存中取一条消息
            String oneMessage = notifyBuffer.substring(0, indexEnd).trim();
            notifyBuffer = notifyBuffer.substring(indexEnd + NOTIFY_END_FLAG.length());

            // An online point message must have its first comma right after three characters and
            // be exactly 14 characters long, as in "AI+0A1,0B2,000"; messages of this shape with
            // another length are dropped without further matching.
            if (oneMessage.startsWith("AI+") && (oneMessage.indexOf(',') == "AI+xxx".length())) {
                if (oneMessage.length() == "AI+000,000,000".length()) {
                    synchronized (this) {
                        // Stored under the service lock, which the synchronized save, update and
                        // clear methods also hold.
                        OnLineDataBufferList.add(oneMessage);
                    }
                }
                continue;

            }

            if (oneMessage.equals("MODE+OL=OK")) {
                Log.e(TAG, "onEventNotifyCommand: 接收到onLine " + oneMessage);
                EventBus.getDefault().post(new EventCenterMessage(
                        BluetoothAction.USER_MESSAGE,
                        new EventUserMessage(EventUserMessage.USERREQUEST_ONLINE_SUCCESS, EventUserMessage.USERREQUEST_ONLINE_SUCCESS_STR)));
                continue;
            }

            // Entering offline mode also starts the sync chain by asking the device how many pages
            // it holds.
            if (oneMessage.equals("MODE+OFF=OK")) {
                Log.e(TAG, "onEventNotifyCommand: 接收到onLine " + oneMessage);

                EventBus.getDefault().post(new EventCenterMessage(
                        BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.USERREQUEST_OFFLINE_SUCCESS, EventUserMessage.USERREQUEST_OFFLINE_SUCCESS_STR)));
                EventBus.getDefault().post(new EventCenterMessage(
                        BluetoothAction.SET_BT_NOTIFY, "AI+PAGE"));
                continue;
            }
            if (oneMessage.equals("AI+PAGE_NOTIFY")) {

                EventBus.getDefault().post(new EventCenterMessage(
                        BluetoothAction.SET_BT_NOTIFY, "AI+PAGE"));

                continue;
            }

            if (oneMessage.startsWith("PAGE=")) {

                // Parsed as decimal, unlike the hex page size below.
                OLDdataPageNum = Integer.valueOf(oneMessage.substring(("PAGE=").length()));
                if (OLDdataPageNum > 0) {//不为0才读取数据
                    EventBus.getDefault().post(new EventCenterMessage(
                            BluetoothAction.SET_BT_NOTIFY, "AI+DATAINFO"));

                } else {//为0 说明离线数据同步完成
                    EventBus.getDefault().post(new EventCenterMessage(
                            BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.OFFLINEDATA_SYN_SUCCESS, EventUserMessage.OFFLINEDATA_SYN_SUCCESS_STR)));

                }
                EventBus.getDefault().post(new EventCenterMessage(
                        BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.OFFLINEDATA_PAGE, EventUserMessage.OFFLINEDATA_PAGE_STR + OLDdataPageNum)));
                continue;
            }
            // A positive size asks for the page data; a size of zero requests nothing further.
            if (oneMessage.startsWith("AI+PAGE_SIZE=")) {

                OLDataOnePageSize = Integer.valueOf(oneMessage.substring("AI+PAGE_SIZE=".length()), 16);
                if (OLDataOnePageSize > 0) {
                    EventBus.getDefault().post(new EventCenterMessage(
                            BluetoothAction.SET_BT_NOTIFY, "AI+GETPAGE"));
                }
                continue;
            }
            // The page date is skipped without being stored.
            if (oneMessage.startsWith("AI+PAGE_DATE=")) {

                continue;
            }
            if (oneMessage.startsWith("AI+PAGE_CRC=")) {

                OLDataPageCRC = oneMessage.replace("AI+PAGE_CRC=", "");
                continue;
            }
            // Starts a fresh page, so packets from a previous page do not count toward this page's
            // size and CRC.
            if (oneMessage.startsWith("AI+DATA_BEGIN")) {
                OffLineDataBufferList.clear();
                continue;
            }
            if (oneMessage.startsWith("AI+DATA_END")) {

                try {
                    // This blocks the background delivery thread for 500 ms, longer than the
                    // 300 ms windows the page's packets are gathered in. Later notifications
                    // wait behind it.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Asks the Bluetooth layer for the buffer it has gathered.
                EventBus.getDefault().post(new EventCenterMessage(
                        BluetoothAction.GET_BUFFER, null));
                continue;
            }
            if (oneMessage.equals("AI+FLIP")) {
                EventBus.getDefault().post(new EventCenterMessage(
                        BluetoothAction.USER_MESSAGE,
                        new EventUserMessage(EventUserMessage.USERREQUEST_PAGETURN, EventUserMessage.USERREQUEST_PAGETURN_STR)));
                continue;
            }
        }
    }


    /**
     * Runs on the posting thread. It adds the received packets to the current page and checks them
     * against the announced size and CRC. After that it asks for the next page while pages remain
     * and tells the Bluetooth layer to clear its buffer.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventDbPointData(EventDbPointData event) {

        // Packets accumulate across deliveries until the next AI+DATA_BEGIN clears them.
        OffLineDataBufferList.addAll(event.getBytesList());


        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // On a failed check nothing is saved or acknowledged, but the next page is still requested
        // below.
        if (CheckOffLineDataCRC()) {  //校验页面数据的CRC码

            // More than ten packets are needed to save; a page that passes the check with fewer is
            // acknowledged but not stored.
            if (OffLineDataBufferList.size() > 10) {
                SaveOffLineDataOnePage(); //数据包数大于10，则保存一页数据到数据库
            }
            EventBus.getDefault().post(new EventCenterMessage(
                    BluetoothAction.SYNC_BT_DATD_OK, null));
        } else {
            Log.i(TAG, "onNotifyCommandEvent: CheckCRC() == ERR");
        }

        if (OLDdataPageNum > 0) {//不为0才读取数据

            EventBus.getDefault().post(new EventCenterMessage(
                    BluetoothAction.SET_BT_NOTIFY, "AI+PAGE"));
        }

        EventBus.getDefault().post(new EventCenterMessage(
                BluetoothAction.CLEAN_BUFFER, null));
    }

    /**
     * Fills a saved page's row with its line and point counts, the database ids of its first and
     * last points, and the length of its text in the data file.
     */
    private void UpdatePageBeanToDB(int pageID, int lineCnt, int pointCnt, int firstPointID,
                                    int lastPointID, long fileDateLen) {

        try {
            PageBean pb = db.findById(PageBean.class, pageID);
            pb.setLineCount(lineCnt);
            pb.setPointCount(pointCnt);
            pb.setFirstPointId(firstPointID);
            pb.setLastPointId(lastPointID);
            pb.setEinkFileDateLen(fileDateLen);
            db.update(pb);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by initDB, so the static writer below works only once the service has been created.
     */
    static String EinkDataFilePath;


    /**
     * Appends the text at the end of the shared data file, creating the file if absent; returns
     * false on any I/O error.
     */
    public static boolean WritToEinkDBFile(String str) {
        boolean isOK = true;
        FileWriter fw = null;
        try {
            fw = new FileWriter(EinkDataFilePath, true);

            fw.write(str);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            isOK = false;
        }

        return isOK;
    }

    /**
     * Skips offset characters and reads size characters, the span a page row records, then parses
     * them back into points. Returns null when size is 0 or the file cannot be read.
     */
    public List<PointBean> ReadPointFromeEinkDataFile(int offset, int size) {


        FileReader reader = null;
        char[] chars = new char[size];
        List<PointBean> list = null;
        try {
            reader = new FileReader(EinkDataFilePath);
            reader.skip(offset);
            reader.read(chars);
            reader.close();
            if (chars.length != 0) {
                list = PointDecoder.parsePoints(new String(chars));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Saves a page's points twice, then its row. saveBindingId gives each point its database id,
     * and the row records the first and last of these ids. The points' text is then appended to
     * the data file; its length, together with the offset GetNewPageId stored, is the span
     * ReadPointFromeEinkDataFile reads back. The row is updated only if both writes succeed, and
     * an empty list writes nothing and returns false.
     */
    public boolean SaveEinkData(List<PointBean> list, int pageID, int lineCnt) {

        boolean isOk = false;

        if (list.size() > 0) {//有数据才保存
            boolean savedToDb = true;
            try {
                db.saveBindingId(list);//写到数据库标记处
            } catch (DbException e) {
                e.printStackTrace();
                savedToDb = false;
            }
            //写到文件标记处
            if (savedToDb && WritToEinkDBFile(list.toString())) {//写到文件成功，再更新页码数据
                UpdatePageBeanToDB(pageID, lineCnt, list.size(), list.get(0).getId(),
                        list.get(list.size() - 1).getId(), list.toString().length());
                isOk = true;
            }
        }

        Log.e(TAG, "SaveEinkData: CurrPageId = " + pageID + " LineCount" + lineCnt);
        pageIdCache = -1; // saving may have changed the cached points in place

        return isOk;
    }


    /**
     * Concatenates the packets and accepts them only if the total length equals the announced page
     * size and the CRC32, as uppercase hex, matches the announced CRC ignoring case. It expects an
     * AI+PAGE_CRC message to have set OLDataPageCRC.
     */
    private boolean CheckOffLineDataCRC() {

        //校验数据
        byte[] data = new byte[0];
        for (byte[] packet : OffLineDataBufferList) {
            data = ByteUtils.concat(data, packet);
        }
        if (data.length != OLDataOnePageSize) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        String CRC32Key = Long.toHexString(crc.getValue());
        CRC32Key = CRC32Key.toUpperCase();
        if (!OLDataPageCRC.equalsIgnoreCase(CRC32Key)) {
            return false;
        }
        return true;
    }

    /**
     * One-page read cache: the id of the page held (-1 when none), its points, and for each line
     * id the index of that line's first point.
     */
    private int pageIdCache = -1;
    List<PointBean> dataPointCache = null;
    HashMap<Integer, Integer> lineMapCache = new HashMap<>();

    /**
     * Decodes the concatenated offline packets into a new page and numbers its lines by pen-up
     * points, as the migration does.
     */
    private boolean SaveOffLineDataOnePage() {

        int CurrLineCount = 0;
        List<PointBean> list = new ArrayList<>();

        int newPageId = GetNewPageId();
        //拼接数据
        byte[] data = new byte[0];
        for (byte[] packet : OffLineDataBufferList) {
            data = ByteUtils.concat(data, packet);
        }

        List<PointBean> dbPointData = PointDecoder.decodePoints(data);//解码

        // Expects at least one decoded point; a last point still pressed gets a pen-up copy, so
        // the final line is closed and counted.
        PointBean lastPoint = dbPointData.get(dbPointData.size() - 1);
        if (lastPoint.getP() != 0) {
            dbPointData.add(new PointBean(lastPoint.getX(), lastPoint.getY(), 0));//最后一个点的笔状态一定是Pen_Status_UP
        }

        for (PointBean pointBean : dbPointData) {

            pointBean.setPageId(newPageId);
            pointBean.setLineId(CurrLineCount);
            list.add(pointBean);
            if (pointBean.getP() == 0) {//笔状态是UP
                CurrLineCount++;
            }
        }

        return SaveEinkData(list, newPageId, CurrLineCount);
    }

    /**
     * Once more than ten online messages are buffered, turns them into a new page and clears the
     * buffer only after a successful save, so a failed save can be retried. Each message becomes a
     * point from three hex fields: "AI+0A1,0B2,000" gives x 161, y 178 and pressure 0.
     */
    public synchronized boolean SaveOnLineDataOnePage() {

        boolean isOk = false;
        if (OnLineDataBufferList.size() > 10) {

            int CurrLineCount = 0;
            int CurrPointCount = 0;
            List<PointBean> list = new ArrayList<>();

            int newPageId = GetNewPageId();
            PointBean point = null;

            for (String data : OnLineDataBufferList) {
                if (null != data) {
                    String strData = data.substring(3);

                    String strings[] = strData.split(",");
                    if (3 == strings.length) {
                        point = new PointBean(Integer.valueOf(strings[0], 16)
                                , Integer.valueOf(strings[1], 16)
                                , Integer.valueOf(strings[2], 16));
                        point.setPageId(newPageId);
                        point.setLineId(CurrLineCount);

                        if (point.getP() == 0 && CurrPointCount == 0) {
                            continue;
                        }
                        list.add(point);
                        CurrPointCount++;

                        if (point.getP() <= 0) {//笔状态是UP
                            CurrLineCount++;
                            CurrPointCount = 0;
                        }
                    }
                }
            }

            isOk = SaveEinkData(list, newPageId, CurrLineCount);
            if (isOk) {
                CleanOnLineDataOnePage();
            }
        }
        return isOk;
    }

    /**
     * Returns the old page's points moved to a new page id, with line ids shifted by
     * CurrLineCount; these are the cached objects themselves, edited in place.
     */
    private List<PointBean> UpdataPointBean(int oldPageId, int newPageId, int CurrLineCount) {

        List<PointBean> listPoint = GetAllPointByPageId(oldPageId);

        for (PointBean pb : listPoint) {
            pb.setPageId(newPageId);
            pb.setLineId(pb.getLineId() + CurrLineCount);
        }
        return listPoint;
    }

    /**
     * Joins pages in list order into one new page, shifting each page's line ids by the lines that
     * come before it. Pages of 3 and 2 lines give ids 0-2 and 3-4 and a count of 5. The source
     * pages stay stored, and a successful merge also clears the online buffer.
     */
    public boolean MergePageDate(ArrayList<PageBean> listPages) {

        List<PointBean> list = new ArrayList<>();

        int newPageId = GetNewPageId();
        int CurrLineCount = 0;

        for (PageBean pageBean : listPages) {

            list.addAll(UpdataPointBean(pageBean.getId(), newPageId, CurrLineCount));
            CurrLineCount += pageBean.getLineCount();
        }

        boolean isOk = SaveEinkData(list, newPageId, CurrLineCount);
        if (isOk) {
            CleanOnLineDataOnePage();
        }

        EventBus.getDefault().post(new EventCenterMessage(
                BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.DBDATA_MARGEPAGE,
                EventUserMessage.DBDATA_MARGEPAGE_STR)));

        return isOk;
    }


    /**
     * Copies the old page's points into a new page and continues line numbering after the old
     * page's line count with the buffered online strokes; the new page replaces the old one.
     */
    public synchronized boolean UpdateOnLineDataOnePage(int OldPageId) {

        boolean isOk = false;

        // Nothing happens until more than ten online messages are buffered; the old page is
        // deleted only after the new one is saved.
        if (OnLineDataBufferList.size() > 10) {

            int CurrLineCount = 0;
            int CurrPointCount = 0;

            int newPageId = GetNewPageId();
            List<PointBean> listPoint = GetAllPointByPageId(OldPageId);

            for (int i = 0; i < listPoint.size(); i++) {
                listPoint.get(i).setPageId(newPageId);
            }
            CurrLineCount = GetLineCountByPageId(OldPageId);

            PointBean point = null;

            for (String data : OnLineDataBufferList) {
                if (null != data) {
                    String strData = data.substring(3);

                    String strings[] = strData.split(",");
                    if (3 == strings.length) {
                        point = new PointBean(Integer.valueOf(strings[0], 16)
                                , Integer.valueOf(strings[1], 16)
                                , Integer.valueOf(strings[2], 16));
                        point.setPageId(newPageId);
                        point.setLineId(CurrLineCount);

                        if (point.getP() == 0 && CurrPointCount == 0) {
                            continue;
                        }
                        listPoint.add(point);
                        CurrPointCount++;

                        if (point.getP() <= 0) {//笔状态是UP
                            CurrLineCount++;
                            CurrPointCount = 0;
                        }
                    }
                }
            }

            isOk = SaveEinkData(listPoint, newPageId, CurrLineCount);
            if (isOk) {
                CleanOnLineDataOnePage();
                DelOnePage(GetOnePageInfo(OldPageId));
            }
        }
        return isOk;
    }

    /**
     * Shares the service lock with the event handler's adds; because the online save methods hold
     * that lock while calling this, no message can arrive between a save and the clear.
     */
    public synchronized boolean CleanOnLineDataOnePage() {

        OnLineDataBufferList.clear();
        return true;
    }

    //拆分一页数据
    public void SqlitOnePage(int pageID, int lineIndex) {

        int newPageId = GetNewPageId();
        List<PointBean> listPoint = GetBeanByLineId(pageID, 0, lineIndex);
        for (int j = 0; j < listPoint.size(); j++) {
            listPoint.get(j).setPageId(newPageId);
        }
        SaveEinkData(listPoint, newPageId, lineIndex + 1);

        int secondFirstLine = lineIndex + 1;
        newPageId = GetNewPageId();
        // The source page is read from the file again here, because the first save reset the
        // cache.
        listPoint = GetBeanByLineId(pageID, secondFirstLine, GetLineCountByPageId(pageID) - 1);

        for (int j = 0; j < listPoint.size(); j++) {
            listPoint.get(j).setPageId(newPageId);
            listPoint.get(j).setLineId(listPoint.get(j).getLineId() - secondFirstLine);
        }
        SaveEinkData(listPoint, newPageId, GetLineCountByPageId(pageID) - secondFirstLine);

        EventBus.getDefault().post(new EventCenterMessage(
                BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.DBDATA_SQLITPAGE, EventUserMessage.DBDATA_SQLITPAGE_STR)));
    }

    /**
     * Ordered by ExtendLong with the descending flag set, so the newest creation time comes first.
     */
    public List<PageBean> GetAllPageInfo() {
        List<PageBean> list = null;
        try {
            list = db.selector(PageBean.class)
                    .orderBy("ExtendLong", true)
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // xUtils finds null until the table exists (no page saved yet): the screens get no pages.
        return list == null ? new ArrayList<PageBean>() : list;
    }

    public PageBean GetOnePageInfo(int pageId) {

        PageBean pb = null;
        try {
            pb = db.findById(PageBean.class, pageId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return pb;
    }

    public void UpdateOnePageInfo(PageBean pageBean) {
        try {
            db.saveOrUpdate(pageBean);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared cached list when the same page is asked for again. Otherwise it reads the
     * page's text span from the data file and rebuilds the line index: line ids 0,0,1,1,1,2 give
     * {0:0, 1:2, 2:5}. Returns null for a missing page or unreadable text.
     */
    public List<PointBean> GetAllPointByPageId(int pageID) {

        if (this.pageIdCache == pageID && this.pageIdCache != -1) {
            return dataPointCache;
        } else {
            PageBean pb = GetOnePageInfo(pageID);
            if (pb == null) {
                return null;
            }
            this.dataPointCache = ReadPointFromeEinkDataFile((int) pb.getEinkFileOffset(), (int) pb.getEinkFileDateLen());
            this.pageIdCache = pageID;
            lineMapCache.clear();
            if (dataPointCache != null) {
                int lastLineId = -1;
                for (int tt = 0; tt < dataPointCache.size(); tt++) {
                    if (dataPointCache.get(tt).getLineId() != lastLineId) {
                        lastLineId = dataPointCache.get(tt).getLineId();
                        lineMapCache.put(lastLineId, tt);
                    }
                }
            }
            return this.dataPointCache;
        }
    }


    /**
     * Expects the page row to exist.
     */
    public int GetLineCountByPageId(int pageId) {
        PageBean pb = GetOnePageInfo(pageId);
        return pb.getLineCount();//不读取文件
    }

    public List<PointBean> GetBeanByLineId(int pageId, int lineBegin, int lineEnd) {
        List<PointBean> list = GetAllPointByPageId(pageId);
        List<PointBean> lisResult = new ArrayList<>();
        for (int linId = lineBegin; linId <= lineEnd; linId++) {
            int beginIndex = lineMapCache.get(linId);
            int endIndex = 0;
            if (linId + 1 < lineMapCache.size()) {
                endIndex = lineMapCache.get(linId + 1);
            } else {
                endIndex = list.size();
            }
            for (int dataIndex = beginIndex; dataIndex < endIndex; dataIndex++) {
                lisResult.add(list.get(dataIndex));
            }
        }
        return lisResult;
    }

    /**
     * Creates and saves a page row at once and returns its database id. The row's file offset is
     * the data file's current length, so this page's text must be the next thing appended; a save
     * of another page in between would shift it.
     */
    public int GetNewPageId() {

        File einkFile = new File(EinkDataFilePath);
        PageBean pageBean = new PageBean();
        pageBean.setPageCreateDate(DateUtil.format(System.currentTimeMillis(), new SimpleDateFormat("yyyy-MM-dd")));
        pageBean.setPageCreatTime(DateUtil.format(System.currentTimeMillis(), new SimpleDateFormat("HH:mm:ss")));
        pageBean.setPageTitle("Note " + pageBean.getPageCreateDate() + " " + pageBean.getPageCreatTime());
        pageBean.setExtendLong(System.currentTimeMillis());
        pageBean.setEinkFileOffset((einkFile.exists()) ? einkFile.length() : 0);

        try {
            db.saveBindingId(pageBean);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return pageBean.getId();
    }

    /**
     * Deletes the row; the page's text in the data file is not touched.
     */
    public void DelOnePage(PageBean pageBean) {

        try {
            db.delete(pageBean);
        } catch (DbException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new EventCenterMessage(
                BluetoothAction.USER_MESSAGE, new EventUserMessage(EventUserMessage.DBDATA_DELPAGE, "删除一页数据 " + " id= " + pageBean.getId())));
    }

    /**
     * True while the last PAGE= reply reported pages still on the device.
     */
    public boolean IsSyncOffLineData() {
        return OLDdataPageNum > 0;
    }

    /**
     * Hands the running service to clients bound within the same process.
     */
    public class LocalBinder extends Binder {

        public EinkDBService getService() {
            return EinkDBService.this;
        }
    }
}
