/*
 * Stand-in for Google's fused location service: LocationServices.getFusedLocationProviderClient gives
 * a client whose getLastLocation() completes with the LocationManager's last known location (GPS,
 * else network, else fused; or null). Other calls fail as unsupported.
 */
package com.solranor.bio_x.stubs;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class LocationStub {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) { return client(activity); }

    /** Sets the GPS provider's last known location in the LocationManager. */
    public static Location setLastLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf(manager(RuntimeEnvironment.getApplication())).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    public static Location lastLocation(Context context) {
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER }) {
            try {
                Location location = manager(context).getLastKnownLocation(provider);
                if (location != null) return location;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static FusedLocationProviderClient client(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] { FusedLocationProviderClient.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // The location comes from the LocationManager's last known fixes, not from
                        // a fused estimate as in Play services, and the task is already complete
                        // when returned.
                        case "getLastLocation": return Tasks.forResult(lastLocation(context));
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "FusedLocationProviderClient stand-in";
                        default:
                            UnsupportedOperationException e = new UnsupportedOperationException(method.getName());
                            if (method.getReturnType() == Task.class) return Tasks.forException(e);
                            throw e;
                    }
                });
    }
}
