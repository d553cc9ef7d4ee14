package com.alvenia.digitizer.event;

/**
 * A message for every screen (BaseActivity).
 */
public class MessageEvent {
}
