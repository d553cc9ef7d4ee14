/*
 * Server challenge of type hmacChallenge; createHmac signs its challenge string.
 */
package com.alvenia.digitizer.myscript.bean;

import java.io.Serializable;

public class HcResponse implements Serializable {
    public String type;
    public String challenge;
}
