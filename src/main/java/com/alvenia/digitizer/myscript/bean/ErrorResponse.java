/*
 * Gson target for a reply of type error; onMessage reads only error.result.message, to report it
 * or to detect the session time limit.
 */
package com.alvenia.digitizer.myscript.bean;

import java.io.Serializable;

public class ErrorResponse implements Serializable {
    public String type;
    public Error error;

    public static class Error implements Serializable {
        public Result result;

        public static class Result implements Serializable {
            public String message;
            public String colNumber;
            public String error;
            public String lineNumber;
            public String status;
        }
    }
}
