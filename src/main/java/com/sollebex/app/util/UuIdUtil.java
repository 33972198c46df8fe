/*
 * Returns a new random (version 4) UUID on each call.
 */
package com.sollebex.app.util;

import java.util.UUID;

/**
 * Message ids.
 */
public class UuIdUtil {

    public static UUID getUuid() {
        return UUID.randomUUID();
    }
}
