/*
 * Wraps one Session for passing around as an event; the field is public and can also be read or
 * set through its getter and setter.
 */
package com.sollebex.app.pages.session;

import com.sollebex.app.db.Session;

public class UpdateSessionEvent {
    public Session session;

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }
}
