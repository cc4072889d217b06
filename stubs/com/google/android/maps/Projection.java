// Stand-in for the Google Maps v1 add-on's Projection (served by no registry): Web Mercator on
// 256-pixel tiles, for the MapView's centre, zoom and size.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * A null out throws a NullPointerException in this stub, unlike the Maps add-on's Projection,
     * which allocates and returns a new Point.
     */
    public Point toPixels(GeoPoint in, Point out) {
        double[] world = world(in), center = world(mapView.getMapCenter());
        out.x = (int) Math.round(world[0] - center[0] + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(world[1] - center[1] + mapView.getHeight() / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double size = worldSize(), center[] = world(mapView.getMapCenter());
        double worldX = x - mapView.getWidth() / 2.0 + center[0];
        double worldY = y - mapView.getHeight() / 2.0 + center[1];
        double longitude = worldX / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))));
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    private double worldSize() {
        return 256 * Math.pow(2, mapView.getZoomLevel());
    }

    private double[] world(GeoPoint point) {
        double size = worldSize(), latitude = Math.toRadians(point.getLatitudeE6() / 1E6);
        double x = (point.getLongitudeE6() / 1E6 + 180) / 360 * size;
        double y = (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * size;
        return new double[] { x, y };
    }
}
