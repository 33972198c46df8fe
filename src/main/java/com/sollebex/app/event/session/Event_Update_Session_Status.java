/*
 * Empty event type with no fields, so subscribers can only tell it apart by its class.
 */
package com.sollebex.app.event.session;

public class Event_Update_Session_Status {
}
