/*
 * Gson maps a location message's content here; the coordinates sit inside location_share as
 * doubles, so callers read them through getLocation_share(), which is null when the JSON has no
 * location_share object.
 */
package com.sollebex.app.im.msg_model;

/**
 * Content of a location message: {"location_share":{"latitude","longitude"},"uuid"}.
 */
public class LocationInfo {

    public LocationShare location_share;

    public LocationShare getLocation_share() {
        return location_share;
    }

    public static class LocationShare {
        public double latitude;
        public double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
