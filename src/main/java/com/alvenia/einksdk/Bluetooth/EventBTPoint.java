/*
 * Carries one raw point line, such as "AI+111,222,333", which the service posts after checking its
 * comma position and length.
 */
package com.alvenia.einksdk.Bluetooth;

public class EventBTPoint {

    String pointString;
    public EventBTPoint(String pointString){
        this.pointString = pointString;
    }

    public String getPointString() {
        return pointString;
    }

    public void setPointString(String pointString) {
        this.pointString = pointString;
    }
}
