/*
 * Reply to reset; a result of success starts recognition of the stored picture.
 */
package com.alvenia.digitizer.myscript.bean;

import java.io.Serializable;

public class ResetResponse implements Serializable {
    public String type;
    public String result;
}
