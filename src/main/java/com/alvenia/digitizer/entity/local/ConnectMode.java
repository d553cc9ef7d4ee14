package com.alvenia.digitizer.entity.local;

/**
 * Held by DigitizerApplication; setting it there creates a ConnectModeChangedEvent.
 */
public enum ConnectMode {
    OLMODE,
    /**
     * 配对
     */
    PAIRMODE,
    /**
     * 正常使用
     */
    NORMAL,
    /**
     * 离线
     */
    OFMODE,
    /**
     * 调试
     */
    DEBUG,
    /**
     * 升级
     */
    UPDATE
}
