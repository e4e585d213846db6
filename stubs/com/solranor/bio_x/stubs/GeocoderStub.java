/*
 * Stand-in for the geocoding service under Robolectric: Geocoder.getFromLocation answers the
 * nearest place of the table below as an Address (locality, country code, latitude, longitude)
 * when it lies within 50 km of the asked location; otherwise an empty list.
 */
package com.solranor.bio_x.stubs;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStub {
    private static final double RANGE_KM = 50.0;
    private static final double EARTH_RADIUS_KM = 6371.0;

    private static final Object[][] PLACES = {
        { "Paris", "FR", 48.8566, 2.3522 }, { "Lyon", "FR", 45.7640, 4.8357 },
        { "Marseille", "FR", 43.2965, 5.3698 }, { "Toulouse", "FR", 43.6047, 1.4442 },
        { "Reykjavík", "IS", 64.1466, -21.9426 }, { "Nairobi", "KE", -1.2921, 36.8219 },
        { "São Paulo", "BR", -23.5505, -46.6333 }, { "Rio de Janeiro", "BR", -22.9068, -43.1729 },
        { "London", "GB", 51.5074, -0.1278 }, { "Berlin", "DE", 52.5200, 13.4050 },
        { "Madrid", "ES", 40.4168, -3.7038 }, { "Rome", "IT", 41.9028, 12.4964 },
        { "Brussels", "BE", 50.8503, 4.3517 }, { "Geneva", "CH", 46.2044, 6.1432 },
        { "Amsterdam", "NL", 52.3676, 4.9041 }, { "Lisbon", "PT", 38.7223, -9.1393 },
        { "Dakar", "SN", 14.7167, -17.4677 }, { "Cairo", "EG", 30.0444, 31.2357 },
        { "Lagos", "NG", 6.5244, 3.3792 }, { "Johannesburg", "ZA", -26.2041, 28.0473 },
        { "New York", "US", 40.7128, -74.0060 }, { "Montréal", "CA", 45.5017, -73.5673 },
        { "Mexico City", "MX", 19.4326, -99.1332 }, { "Buenos Aires", "AR", -34.6037, -58.3816 },
        { "Tokyo", "JP", 35.6762, 139.6503 }, { "Beijing", "CN", 39.9042, 116.4074 },
        { "Mumbai", "IN", 19.0760, 72.8777 }, { "Sydney", "AU", -33.8688, 151.2093 },
        { "Singapore", "SG", 1.3521, 103.8198 }, { "Moscow", "RU", 55.7558, 37.6173 },
    };

    /**
     * Android's Geocoder throws IllegalArgumentException for a latitude outside -90..90 or a
     * longitude outside -180..180 and may return up to maxResults addresses; this stub checks
     * neither coordinate and returns at most one address, whatever maxResults is above zero.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Object[] nearest = null;
        double nearestKm = RANGE_KM;
        for (Object[] place : PLACES) {
            double km = distanceKm(latitude, longitude, (Double) place[2], (Double) place[3]);
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        List<Address> addresses = new ArrayList<>();
        if (nearest != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLocality((String) nearest[0]);
            address.setCountryCode((String) nearest[1]);
            address.setLatitude((Double) nearest[2]);
            address.setLongitude((Double) nearest[3]);
            addresses.add(address);
        }
        return addresses;
    }

    /** Great-circle distance (haversine). */
    private static double distanceKm(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}
