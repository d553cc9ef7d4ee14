package com.alvenia.einksdk.Bluetooth;

/**
 * Holds one raw point line such as "AI+111,222,333", unparsed.
 */
public class EventBTPoint {

    String pointBean;
    public EventBTPoint(String pointBean){
        this.pointBean = pointBean;
    }

    public String getPointString() {
        return pointBean;
    }

    public void setPointBean(String pointBean) {
        this.pointBean = pointBean;
    }
}
