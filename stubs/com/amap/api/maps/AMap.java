// Stand-in for the AMap map controller: keeps the camera (centre, zoom) and the markers, shows the
// centre as text and places each marker image at its offset from the centre (plain
// longitude/latitude scale, 256 px per 360 degrees at zoom 0, doubling per zoom step).
package com.amap.api.maps;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AMap {
    private final FrameLayout surface;
    private final TextView centreText;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng centre = new LatLng(0, 0);
    private float zoom = 3;

    AMap(FrameLayout surface, TextView centreText) {
        this.surface = surface;
        this.centreText = centreText;
        show();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            centre = update.target;
        }
        zoom = update.zoom;
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView view = new ImageView(surface.getContext());
        if (options.icon != null) {
            view.setImageResource(options.icon.resId);
        }
        surface.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Marker marker = new Marker(options.position, view);
        markers.add(marker);
        show();
        return marker;
    }

    private void show() {
        centreText.setText(String.format(Locale.US, "%.6f, %.6f  zoom %.0f", centre.latitude, centre.longitude, zoom));
        double pxPerDegree = 256 * Math.pow(2, zoom) / 360;
        for (Marker marker : markers) {
            marker.view.setTranslationX((float) ((marker.position.longitude - centre.longitude) * pxPerDegree));
            marker.view.setTranslationY((float) ((centre.latitude - marker.position.latitude) * pxPerDegree));
        }
    }
}
