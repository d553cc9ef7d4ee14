/*
 * Answer to an HMAC challenge: the challenge echoed back with its hex HMAC and the application
 * key.
 */
package com.alvenia.digitizer.myscript.bean;

import java.io.Serializable;

public class HcCheckRequest implements Serializable {

    public String type = "hmac";
    public String applicationKey = "YOUR_APPLICATION_KEY";
    public String hmac;
    public String challenge;

}
