package com.alvenia.digitizer.myscript;

/**
 * What MyScriptService reports: what is 1 for a result (data is the text), 2 when a recognition
 * starts, 3 for an error (data is its message).
 */
public interface RecognitionListener {
    void onResult(String data, int what);
}
