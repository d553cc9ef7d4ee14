/*
 * Sent on a ready connection before each new recognition, in place of init.
 */
package com.alvenia.digitizer.myscript.bean;

import java.io.Serializable;

public class ResetRequest implements Serializable {
    public String type = "reset";
}
