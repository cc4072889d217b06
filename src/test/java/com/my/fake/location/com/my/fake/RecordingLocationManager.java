/*
 * Shadows LocationManager for the tests: addTestProvider and setTestProviderLocation throw
 * SecurityException while refused is set, each accepted location is appended to pushed, and
 * removeTestProvider only sets removed. These fields are static and shared by every test, so
 * LocationTest clears them before each one.
 */
package com.my.fake.location.com.my.fake;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric drops the test-provider calls: this shadow records what reaches the GPS test provider
 * after the real LocationManager's own checks, and can refuse as a device where mock locations are
 * not allowed does.
 */
@Implements(LocationManager.class)
public class RecordingLocationManager extends ShadowLocationManager {
    static final List<Location> pushed = new ArrayList<Location>();
    static boolean refused, removed;

    @RealObject LocationManager real;

    @Implementation
    protected void addTestProvider(String provider,
            android.location.provider.ProviderProperties properties) {
        refuseIfNotAllowed();
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        refuseIfNotAllowed();
        // Refuse first, then run the real method, then record, so a location that makes either
        // step throw never lands in pushed.
        reflector(Real.class, real).setTestProviderLocation(provider, location);
        pushed.add(location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        removed = true;
    }

    private static void refuseIfNotAllowed() {
        if (refused)
            throw new SecurityException("mock locations are not allowed");
    }

    @ForType(LocationManager.class)
    interface Real {
        /**
         * Direct runs LocationManager's own code rather than this shadow's, which would otherwise
         * call itself again.
         */
        @Direct
        void setTestProviderLocation(String provider, Location location);
    }
}
