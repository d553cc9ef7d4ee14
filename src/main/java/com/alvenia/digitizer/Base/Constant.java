/*
 * Collects the app's shared constants in one static class with no state. It holds the text
 * commands sent to the connected device, all written with an "AI+" prefix, next to the reply
 * strings that mean success or failure. It also holds UUID strings for the device connection, keys
 * for stored settings and device details, default device size and pressure scales, and the
 * database file name and version. Callers combine these values themselves: they append an argument
 * after a command that ends in "=" and match incoming text against the reply strings.
 */
package com.alvenia.digitizer.Base;

import java.io.File;

public class Constant {
    // 核心数据
    public static final String SERVICE_BASE = File.separator + "EInk" + File.separator ;
    /**
     * The same folder name with no separators, for use as a relative directory name.
     */
    public static final String UPLOAD_PATH = "EInk" ; //上传目录
    /**
     * Most keys in this class have a value equal to their own name, so the key text seen in stored
     * data maps back to the constant directly.
     */
    public static final String USER_ID = "USER_ID" ;

    // 连接数据
    public static final String SERVER_HOTS = "203.0.113.10" ; // 服务器数据
    public static final String SERVER_UUID = "2f2dfff0-2e85-649d-3545-000000000000";
    /**
     * Kept in the same 8-4-4-4-12 layout as SERVER_UUID, so both can be handled as UUID text in
     * the same way.
     */
    public static final String SERVER_UUID_MASK = "11111111-1111-1111-1111-000000000000";

    /**
     * These four strings differ from one another only in the first group, so a change to one
     * character there can silently turn one channel into another.
     */
    public static final String NOTIFY_UUID = "2f2dfff4-2e85-649d-3545-3586428f5da3"; //回复
    public static final String WRITE_UUID = "2f2dfff5-2e85-649d-3545-3586428f5da3";
    public static final String DATA_NOTIFY_UUID = "2f2dfff1-2e85-649d-3545-3586428f5da3"; //可靠接收
    public static final String UPDATE_WRITE_UUID = "2f2dfff2-2e85-649d-3545-3586428f5da3";

    // 固件命令
    public static final String INS_MODIFY_NAME = "AI+NAME="; // 修改设备名称
    public static final String INS_MODIFY_NAME_SUCCESS = "NAME=OK"; // 修改成功
    public static final String INS_MODIFY_NAME_FAIL = "NAME=ERR"; // 修改失败
    public static final String INS_GET_POWER = "AI+POWER"; // 获得电池电量
    /**
     * This success text is only a prefix and also begins the failure reply "POWER=ERR". A
     * startsWith check for success therefore matches failure too, so test INS_GET_POWER_FAIL
     * first.
     */
    public static final String INS_GET_POWER_SUCCESS = "POWER="; // 成功
    public static final String INS_GET_POWER_FAIL = "POWER=ERR"; // 失败
    public static final String INS_LOWP_STAGE = "AI+LOWP"; // 进入低功耗模式
    public static final String INS_LOWP_STAGE_SUCCESS = "LOWP=OK"; // 进入低功耗模式成功
    public static final String INS_LOWP_STAGE_FAIL = "LOWP=ERR"; // 进入失败

    /**
     * Each STAGE reply is its command without the "AI+" prefix, so the stage digit in the reply
     * tells which request it answers.
     */
    public static final String INS_RECEPTION_STAGE = "AI+STAGE=0"; //  收发模式
    public static final String INS_RECEPTION_STAGE_COMPLETE = "STAGE=0"; //  成功
    public static final String INS_BACKSTAGE_STAGE = "AI+STAGE=1"; // 离线模式
    public static final String INS_BACKSTAGE_STAGE_COMPLETE = "STAGE=1"; // 成功

    public static final String INS_OPEN_SYNC = "AI+BACK=0"; // 允许后台同步
    public static final String INS_OPEN_SYNC_COMPLETE = "BACK=0"; // 成功
    public static final String INS_CLOSE_SYNC = "AI+BACK=1"; // 关闭后台同步
    public static final String INS_CLOSE_SYNC_COMPLETE = "BACK=1"; // 成功

    public static final String INS_GUIDE_CONNECT = "AI+CON=0"; // 允许受控连接
    /**
     * Both CON commands expect the same reply "CON=IC", so the reply alone can't tell them apart;
     * the caller must remember which one it sent.
     */
    public static final String INS_GUIDE_CONNECT_COMPLETE = "CON=IC"; // 成功
    public static final String INS_UNGUIDE_CONNECT = "AI+CON=1"; // 不允许受控连接
    public static final String INS_UNGUIDE_CONNECT_COMPLETE = "CON=IC"; // 成功

    public static final String INS_GET_FIRMWARE_VERSION = "AI+VER"; // 获得固件版本
    public static final String INS_GET_FIRMWARE_VERSION_COMPLETE = "VER="; // 成功

    public static final String INS_OPEN_OL_TYPE = "AI+MODE=1"; // 在线模式
    /**
     * Unlike the STAGE replies, these don't repeat the command's digit: "AI+MODE=1" is answered
     * with "MODE+OL=…" and "AI+MODE=0" with "MODE+OFF=…".
     */
    public static final String INS_OPEN_OL_TYPE_SUCCESS = "MODE+OL=OK"; // 成功
    public static final String INS_OPEN_OL_TYPE_FAIL = "MODE+OL=ERR"; // 失败
    public static final String INS_OPEN_OFFLINE_TYPE = "AI+MODE=0"; // 离线模式
    public static final String INS_OPEN_OFFLINE_TYPE_SUCCESS = "MODE+OFF=OK"; // 成功
    public static final String INS_OPEN_OFFLINE_TYPE_FAIL = "MODE+OFF=ERR"; // 失败

    public static final String INS_OL_TYPE_PAGE = "AI+FLIP"; // 翻页
    public static final String INS_OL_PAGE_SUCCESS = "FLIP=OK"; // 成功

    /**
     * QUERY_PAGE_SIZE "AI+PAGE" is a prefix of this and of RESPONSE_DATE, so a startsWith test for
     * it also matches "AI+PAGE=3" and "AI+PAGE_DATE=…"; compare longer strings first.
     */
    public static final String INS_SYNC_PAGE = "AI+PAGE="; // 传输页面
    public static final String INS_SYNC_COMPLETE = "AI+SYNC=CP"; // 传输完成
    /**
     * Every command in this class starts with this text, so it only tells commands from replies,
     * not one command from another.
     */
    public static final String INS_SYNC_DATA = "AI+"; // 命令

    public static final String CHECK_DATA = "AI+CHECK="; // 校验

    public static final String QUERY_PAGE_SIZE = "AI+PAGE";
    /**
     * "PAGE=" also begins OFFLINE_PAGE_OK and OFFLINE_PAGE_ERROR, so check "PAGE=OK" and
     * "PAGE=ERR" before treating a reply as a page count.
     */
    public static final String RESPONSE_PAGE_SIZE = "PAGE=";

    public static final String RESPONSE_DATE = "AI+PAGE_DATE=";

    /**
     * This starts with REQUEST_DATA "AI+GETPAGE", so a prefix match for REQUEST_DATA also accepts
     * this command.
     */
    public static final String QUERY_PAGE_SIZE_OLD = "AI+GETPAGE_OLD";
    public static final String SET_LOGLV = "AI+LOGLEVEL=";
    public static final String SET_LOGLV_OK = "LOGLEVEL=OK";
    public static final String SET_LOGLV_ERR = "LOGLEVEL=ERR";
    public static final String SET_RTC = "AI+RTC=";
    public static final String REQUEST_PRODID = "AI+PRODID";
    public static final String RESPONSE_PRODID = "PRODID=";
    public static final String REQUEST_TPSIZE = "AI+TPPARAMS";
    public static final String RESPONSE_TPSIZE = "TPPARAMS=";
    public static final String REQUEST_BLE_VERSOIN = "AI+BLEVER";
    public static final String RESPONSE_BLE_VERSOIN = "BLEVER=";
    public static final String SET_OTAMODE = "AI+OTA";
    public static final String OTA_OK = "OTA=OK";
    public static final String OTA_ERR = "OTA=ERR";
    public static final String SET_BLE_OTAMODE = "AI+BLEOTA";
    public static final String SET_BLE_OTAMODE_OK = "BLEOTA=OK";
    public static final String REQUEST_LOG = "AI+GETLOG";
    /**
     * Unlike most replies, the log markers keep the "AI+" prefix, so matching for replies can't
     * rely on the prefix being absent.
     */
    public static final String RESPONSE_LOG_BGGIN = "AI+LOG_BEGIN";
    public static final String RESPONSE_LOG_END = "AI+LOG_END";

    public static final String REQUEST_DATA = "AI+GETPAGE";
    public static final String QUERY_DATA_INFO = "AI+DATAINFO";
    public static final String RESPONSE_DATA_INFO = "DATAINFO=";
    public static final String RESPONSE_OF_NOTIFY = "AI+PAGE_NOTIFY";
    public static final String OFFLINE_PAGE_BEGIN = "AI+DATA_BEGIN";
    public static final String OFFLINE_PAGE_EDN = "AI+DATA_END";
    /**
     * Unlike the other page markers, this end marker has no "AI+" prefix.
     */
    public static final String OFFLINE_APP_PAGE_EDN = "APP_END";

    /**
     * The size and CRC values are appended after "=", in the same way as INS_MODIFY_NAME.
     */
    public static final String OFFLINE_PAGE_SIZE = "AI+PAGE_SIZE=";
    public static final String OFFLINE_CRC = "AI+PAGE_CRC=";
    public static final String OFFLINE_PAGE_OK = "PAGE=OK";
    public static final String OFFLINE_PAGE_ERROR = "PAGE=ERR";

    public static final String OFFLINE_LZMA = "AI+LZMA";

    /** Direction. */
    public static final String DIRECTION = "DIRECTION";
    /** Direction top. */
    public static final String DIRECTION_TOP = "DIRECTION_TOP";
    /** Direction right. */
    public static final String DIRECTION_RIGHT = "DIRECTION_RIGHT";
    /** Direction bottom. */
    public static final String DIRECTION_BOTTOM = "DIRECTION_BOTTOM";
    /** Direction left. */
    public static final String DIRECTION_LEFT = "DIRECTION_LEFT";

    public static final String REGUIDE = "REGUIDE";        // 受控
    public static final String OLTYPE = "OLTYPE";        // 模式
    public static final String WRITE = "WRITE";        // 进入手写模式

    public static final String UPDATE_TIME = "UPDATE_TIME";        // 更新时间
    public static final String FIRST_USE = "FIRST_USE";        // 首次使用
    public static final String UPLOAD_ID_DATA = "UPLOAD_ID_DATA";        // 上传ID
    public static final String UPLOAD_ID_PICTURE = "UPLOAD_ID_PICTURE";        // 上传ID

    // 定义空得Key
    public static final String DEVICE_DEFAUT = "" ; //空
    /**
     * These are floats, so dividing an int coordinate by them keeps the fraction: 540 /
     * DEVICE_WIDTH is 0.5, where dividing by an int 1080 would give 0.
     */
    public static final float DEVICE_WIDTH = 1080.00f ;//设备宽
    public static final float DEVICE_HEIGHT = 1510.00f ; //设备高

    public static final float DEVICE_POINTRATE=133.0f; //压感精度
    /**
     * As a float, a raw pressure of 512 divided by this gives 0.5 rather than truncating to 0.
     */
    public static final float DEVICE_PRESSURE=1024.0f;//压感

    public static final String DEVICE_POWER = "DEVICE_POWER" ; // 电池电量
    public static final String DEVICE_MAC = "DEVICE_MAC" ; // 设备MAC
    public static final String DEVICE_NAME = "DEVICE_NAME" ; // 设备名称
    /**
     * This key's value is "FIRMWARE_VERSION", not its own constant name, so look it up by the
     * constant rather than by the name pattern.
     */
    public static final String DEVICE_FIRMWARE_VERSION = "FIRMWARE_VERSION" ; // 固件版本
    public static final String DEVICE_PRODID = "DEVICE_PRODID" ; // 产品编号
    public static final String DEVICE_TP_HEIGHT = "DEVICE_TP_HEIGHT" ; // TP_HEIGHT
    public static final String DEVICE_TP_WIDTH = "DEVICE_TP_WIDTH" ; // TP_WIDTH
    public static final String DEVICE_TP_PRESSURE = "DEVICE_TP_PRESSURE" ; // TP_PRESSURE
    public static final String DEVICE_TP_POINTRATE = "DEVICE_TP_POINTRATE" ; // TP_POINTRATE
    public static final String DEVICE_TP_SIZE = "DEVICE_TP_SIZE" ; // TP_SIZE
    public static final String DEVICE_DISPLAY_FIRMWARE_VERSION = "DEVICE_DISPLAY_FIRMWARE_VERSION" ; // 固件版本

    public static final int LINE_COUNT = 50 ;        // 列表数量
    public static final int FIRMWARE_VERSION = 127 ;        // 固件版本
    /**
     * These pairing flags are strings, so compare them with equals(), not as numbers.
     */
    public static final String PAIR_OF = "1";
    public static final String PAIR_OL = "0";

    // 数据库
    public static final String DATABASE_FILE_NAME = "digitizer.db";
    public static final int DATABASE_VERSION = 3;

    // 标签数据
    public static final String THUMB_WIDTH = "THUMB_WIDTH" ; // 缩略图宽度
    /**
     * Keys for the saved thumbnail size, used in the same way as the DEVICE_* keys above.
     */
    public static final String THUMB_HEIGHT = "THUMB_HEIGHT" ; //缩略图高度

    // 签名密度
    public static final String MIN_HANDWRITING = "MIN_HANDWRITING";
    public static final String MAX_HANDWRITING = "MAX_HANDWRITING";
    // 签名尺寸
    public static final String SIGNATUREPAD_WIDTH = "SIGNATUREPAD_WIDTH";
    public static final String SIGNATUREPAD_HEIGHT = "SIGNATUREPAD_HEIGHT";
    // FTP账户
    public static final String FTP_USER = "FTP_USER_PLACEHOLDER";
    public static final String FTP_PWD = "FTP_PASSWORD_PLACEHOLDER";
    // 服务器名
    public static final String SERVER_DATA = "rawData";
    public static final String SERVER_PICTURE = "picture";
}
