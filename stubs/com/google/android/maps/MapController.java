// Stand-in for the Google Maps v1 add-on's MapController (served by no registry): sets the centre and
// zoom of its MapView at once, with no animation.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
    }

    public void setZoom(int zoomLevel) {
        mapView.zoom = zoomLevel;
    }
}
