// Stand-in for the Google Maps v1 add-on's MapView (served by no registry). As a renderer it draws no
// tiles: it keeps the centre and zoom that its MapController sets, draws its overlays and hands every
// touch event to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return new MapController(this);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /** The stand-in shows no zoom controls. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Empty in this stub, whereas the add-on's MapView shows its zoom controls on this call.
     */
    public void displayZoomControls(boolean takeFocus) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : overlays)
            overlay.draw(canvas, this, false, getDrawingTime());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the add-on's MapView, a drag never pans the map here; only the overlays see the
        // event.
        for (Overlay overlay : overlays)
            if (overlay.onTouchEvent(event, this))
                break;
        invalidate();
        return true;
    }
}
