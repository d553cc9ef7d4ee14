/*
 * First message after the socket opens, carrying the application key.
 */
package com.alvenia.digitizer.myscript.bean;

import java.io.Serializable;

public class InitRequest implements Serializable {

    public String type = "applicationKey";
    public String applicationKey = "YOUR_APPLICATION_KEY";
}
