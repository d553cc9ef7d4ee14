package com.alvenia.digitizer.event;

/**
 * DigitizerApplication's connect mode changed.
 */
public class ConnectModeChangedEvent {
}
