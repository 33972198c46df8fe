// Stand-in for AMap's BitmapDescriptor: a marker image, here an app drawable resource.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    public final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
