/*
 * Carries one offline page's raw packets to EinkDBService.onEventDbPointData; len keeps the packet
 * count taken at construction.
 */
package com.alvenia.einksdk.DBdata;

import java.util.List;

public class EventDbPointData {

    List<byte[]> bytesList;
    int len;

    public EventDbPointData(List<byte[]> bytesList){

        this.bytesList = bytesList;
        this.len = bytesList.size();
    }

    public List<byte[]> getBytesList() {
        return bytesList;
    }

    /**
     * Replaces the contents in place, so the list given to the constructor changes too.
     */
    public void setBytesList(List<byte[]> bytesList) {
        this.bytesList.clear();
        this.bytesList.addAll(bytesList);
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }
}
