/*
 * GeocoderService: a stand-in for the platform's geocoding service (a server that cannot be had here).
 *
 * Geocoder.getFromLocation answers with the addresses a test has set in `answer`, or fails as when offline
 * (IOException) while it is null. Use with @Config(shadows = GeocoderService.class).
 */
package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderService {
    public static List<Address> answer;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
        if (answer == null) {
            throw new IOException("grpc failed");
        }
        return answer;
    }
}
