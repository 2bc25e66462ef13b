package com.evvizo.mobile.api;

import java.util.Map;

/*
 * Simple object for containing the data to be posted as an event
 * by {@link EvvizoAPICommunicator#postEventToURL}.
 */
public final class EvvizoEvent {
  /*
   * The event type as a String.
   */
  public String _eventType;

  /*
   * A map of attribute keys to their
   * corresponding values.
   */
  public Map<String, String> _eventAttributes;

  /*
   * Create a <code>EvvizoEvent</code> with an event name and a map of attributes.
   */
  public EvvizoEvent(String eventType, Map<String, String> eventAttributes) {
    this._eventType = eventType;
    this._eventAttributes = eventAttributes;
  }
}
