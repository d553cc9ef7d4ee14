/*
 * Pairs a numeric id with display text for messages meant for the user, posted by the service on
 * EventBus. The ids are grouped by tens, and each id constant has a matching _STR text. Some texts
 * end in a colon or "=", and the service appends the device's raw reply after some of them, so the
 * text plus "VER=..." forms the shown message.
 */
package com.alvenia.einksdk.Bluetooth;

public class EventUserMessage {
    Object obj;

    //  是否断开连接
    public final static int BlUETOOTH_DISCONNECT = 11;
    public final static String BlUETOOTH_DISCONNECT_STR = "蓝牙连接断开";

    /**
     * The service posts this when a command is requested while no connection exists.
     */
    public final static int BlUETOOTH_NEEDCONNECT = 12;
    public final static String BlUETOOTH_NEEDCONNECT_STR = "请连接蓝牙设备";

    public final static int BlUETOOTH_RENAME_SUCCESS = 13;
    public final static String BlUETOOTH_RENAME_SUCCESS_STR = "设置蓝牙名称成功";

    public final static int BlUETOOTH_RENAME_ERR = 14;
    public final static String BlUETOOTH_RENAME_ERR_STR = "设置蓝牙名称失败";

    public final static int POWER_STATUS = 41;
    public final static String POWER_STATUS_STR = "当前电量为：";

    public final static int POWER_LOW_STATUS = 42;
    public final static String POWER_LOW_STATUS_STR = "当前电量低";

    public final static int HAND_WRITINT_VERSION = 43;
    public final static String HAND_WRITINT_VERSION_STR = "固件版本：";

    /**
     * The service appends "sent/length" after this text for each progress callback.
     */
    public final static int HAND_WRITINT_TRANS_DATA_SENT = 44;
    public final static String HAND_WRITINT_TRANS_DATA_SENT_STR = "固件下载进度：";

    public final static int HAND_WRITINT_TRANS_DATA_SUCCESS = 45;
    public final static String HAND_WRITINT_TRANS_DATA_SUCCESS_STR = "固件下载完成！";

    public final static int HAND_WRITINT_TRANS_DATA_FAILED = 46;
    public final static String HAND_WRITINT_TRANS_DATA_FAILED_STR = "固件下载失败！";

    public final static int OFFLINEDATA_PAGE = 21;
    public final static String OFFLINEDATA_PAGE_STR = "当前有离线数据页=";

    public final static int USERREQUEST_PAGETURN = 31;
    public final static String USERREQUEST_PAGETURN_STR = "用户请求翻页";

    public final static int USERREQUEST_OFFLINE_SUCCESS = 32;
    public final static String USERREQUEST_OFFLINE_SUCCESS_STR = "离线模式设置成功";

    public final static int USERREQUEST_ONLINE_SUCCESS = 33;
    public final static String USERREQUEST_ONLINE_SUCCESS_STR = "实时模式设置成功";

    public final static int OFFLINEDATA_GETED_DATA = 22;
    public final static String OFFLINEDATA_GETED_DATA_STR = "接收到一页离线数据";

    public final static int OFFLINEDATA_SYN_SUCCESS = 23;
    public final static String OFFLINEDATA_SYN_SUCCESS_STR = "离线数据同步完成";

    public final static int ONLINEDATA_SAVEPAGE = 24;
    public final static String ONLINEDATA_SAVEPAGE_STR = "在线数据保存成功";

    public final static int DBDATA_DELPAGE = 25;
    public final static String DBDATA_DELPAGE_STR = "删除一页数据";
    public final static int DBDATA_SQLITPAGE = 26;
    public final static String DBDATA_SQLITPAGE_STR = "拆分一页数据完成";
    public final static int DBDATA_MARGEPAGE = 27;
    public final static String DBDATA_MARGEPAGE_STR = "合并一页数据完成";


    /**
     * Both fields stay changeable through the setters after construction.
     */
    public EventUserMessage(int id, String message){
        this.id = id;
        this.message = message;
    }

    int id;
    String message;
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        // Returns Object's default class-and-hash text, not the id or the message.
        return super.toString();
    }
}
