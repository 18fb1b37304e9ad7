/*
 * Turns one Location into a readable address string off the main thread. doInBackground hands off
 * to reverseGeocode, which asks Geocoder for a single result and joins the country name and
 * address lines with commas. It falls back to the failed_get_location_information text when the
 * location is null, no address is found or an IOException occurs. onPostExecute passes the string
 * to publishResult, which stores it in MainService.phoneAddress and posts a notification to every
 * listener on the tracker's list.
 */
package app.location;

import cn.dalbenor.ala.OnPhoneLocationChangedEventListener;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class ReverseGeocodeTask extends AsyncTask {
    private Context context;
    private Location location;

    ReverseGeocodeTask(Context context, Location location) {
        this.context = context;
        this.location = location;
    }

    protected String reverseGeocode(String... params) {
        StringBuilder builder = new StringBuilder(this.context.getString(R.string.failed_get_location_information));
        if (this.location != null) {
            double longitude = this.location.getLongitude();
            double latitude = this.location.getLatitude();
            Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());
            try {
                // Geocoder lookups can block, which is why this runs in doInBackground; at most
                // one address is asked for.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    builder = new StringBuilder(address.getCountryName() + ",");
                    // The bound is inclusive because getMaxAddressLineIndex is the last valid
                    // index; country "X" with lines "A" and "B" yields "X,A,B".
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        builder.append(address.getAddressLine(i));
                        if (i < address.getMaxAddressLineIndex()) {
                            builder.append(",");
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                builder = new StringBuilder(this.context.getString(R.string.failed_get_location_information));
            }
        }
        return builder.toString();
    }

    protected void publishResult(String addressText) {
        super.onPostExecute(addressText);
        MainService.phoneAddress = addressText;
        // Listeners are called from a later message on the main looper, not inside onPostExecute
        // itself.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Iterator it = MainService.locationTracker.listeners.iterator();
                while (it.hasNext()) {
                    ((OnPhoneLocationChangedEventListener) it.next()).onPhoneLocationChanged();
                }
            }
        });
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast relies on the caller passing a String[], as LocationTracker does.
        return reverseGeocode((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        publishResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
