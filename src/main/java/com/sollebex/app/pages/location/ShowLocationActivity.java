/*
 * Shows a map screen for one coordinate pair passed in through open(). onCreate reads the two
 * doubles, adds a marker and moves the camera there. The TextureMapView's lifecycle calls are
 * forwarded from the activity's onCreate, onResume, onPause and onDestroy, which the map view
 * needs in order to create, draw and free its resources.
 */
package com.sollebex.app.pages.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.lanraria.app.R;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

/**
 * Full-screen map of a shared location: centred on the point at zoom 18 with the location marker.
 */
public class ShowLocationActivity extends AppCompatActivity {
    TextureMapView map;

    public static void open(Context context, double latitude, double longitude) {
        Intent intent = new Intent(context, ShowLocationActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location);
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        // A missing extra defaults to 0, so without extras the marker sits at latitude 0,
        // longitude 0.
        LatLng latLng = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        map = findViewById(R.id.map);
        // The view gets its own onCreate, with the saved state, before getMap and the marker use
        // it.
        map.onCreate(savedInstanceState);
        AMap aMap = map.getMap();
        aMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location)));
        // moveCamera applies at once, without animation, centring the point at zoom 18.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
    }

    @Override
    protected void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        map.onPause();
    }

    @Override
    protected void onDestroy() {
        // The map is destroyed before super.onDestroy, so it frees its resources while the
        // activity is still alive.
        map.onDestroy();
        super.onDestroy();
    }
}
