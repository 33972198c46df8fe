// Stand-in for AMap's Marker: a small image view on the stand-in map.
package com.amap.api.maps.model;

import android.view.View;

public final class Marker {
    public final LatLng position;
    public final View view;

    public Marker(LatLng position, View view) {
        this.position = position;
        this.view = view;
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
