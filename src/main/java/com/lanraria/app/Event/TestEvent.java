package com.lanraria.app.Event;

/**
 * Test event for the event channels; carries nothing.
 */
public class TestEvent {
}
