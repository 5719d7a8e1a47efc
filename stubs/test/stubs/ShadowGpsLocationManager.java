/*
 * Stand-in for the GPS device's legacy status calls. Robolectric at SDK 35 throws for
 * LocationManager.addGpsStatusListener and getGpsStatus, which the phones W_service was written
 * for have. This shadow keeps the listeners and answers a GpsStatus built from the current
 * GnssStatus; registered in src/test/resources/robolectric.properties.
 */
package stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> gpsListeners = new CopyOnWriteArraySet<>();
    private GnssStatus current;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return current == null ? null : GpsStatus.create(current, 0);
    }

    /** A new satellite status: the GNSS callbacks get it, and the GpsStatus listeners are told. */
    @Override
    public void simulateGnssStatus(GnssStatus status) {
        current = status;
        super.simulateGnssStatus(status);
        for (GpsStatus.Listener listener : gpsListeners)
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
