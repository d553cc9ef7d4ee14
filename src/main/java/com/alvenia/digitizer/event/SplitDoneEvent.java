package com.alvenia.digitizer.event;

/**
 * The picture list changed: reload it.
 */
public class SplitDoneEvent {
}
