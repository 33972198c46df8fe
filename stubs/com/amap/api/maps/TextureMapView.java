// Stand-in for the AMap map view: no map tiles. Child 0 holds the surface (a plain coloured area
// showing the centre coordinates and zoom, with the markers as small images) and, as child 1,
// the zoom controls label; see AMap for the drawing.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TextureMapView extends FrameLayout {
    private final AMap map;

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout surface = new FrameLayout(context);
        surface.setBackgroundColor(0xFFDDEBD3);
        TextView centre = new TextView(context);
        centre.setTextColor(0xFF333333);
        surface.addView(centre, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        TextView zoomControls = new TextView(context);
        zoomControls.setText("+  -");
        zoomControls.setTextColor(0xFF333333);
        zoomControls.setBackgroundColor(Color.WHITE);
        FrameLayout content = new FrameLayout(context);
        content.addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new AMap(surface, centre);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public AMap getMap() {
        return map;
    }
}
