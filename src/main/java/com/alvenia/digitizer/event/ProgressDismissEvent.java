package com.alvenia.digitizer.event;

/**
 * A waiting dialog can close.
 */
public class ProgressDismissEvent {
}
