/*
 * Turns a Location into a readable address on a background thread using the platform Geocoder. It
 * then stores the address in MainService._phoneAddrNow and notifies the listeners registered on
 * MainService._locationService that the phone location changed. LocationService starts one task
 * per accepted location and passes empty strings, which doInBackground ignores.
 */
package cn.dalbenor.ala.locate_service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.OnPhoneLocationChangedEventListener;
import cn.dalbenor.ala.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

class AsyncTaskToGetAddressName extends AsyncTask<String, Void, String> {

    private Location _location;
    private Context _context;

    AsyncTaskToGetAddressName(Context context, Location location) {
        this._context = context;
        this._location = location;
    }


    /**
     * Takes the first geocoder match and joins its country name and address lines with commas. For
     * example, country "X" with lines "A" and "B" gives "X,A,B"; with no address lines the result
     * is just "X,". The failure text from resources is returned when the location is null, when no
     * match comes back, or when the lookup throws IOException.
     */
    @Override
    protected String doInBackground(String... params) {
        String address_name = "";
        address_name = _context.getString(R.string.failed_get_location_information);
        if (this._location != null) {
            double longitude = this._location.getLongitude(); //经度
            double latitude = this._location.getLatitude();   //纬度
            Geocoder geocoder = new Geocoder(_context, Locale.getDefault());
            try {
                List<Address> listAddresses = geocoder.getFromLocation(latitude, longitude, 1); //解析经纬度
                if (listAddresses != null && listAddresses.size() > 0) {
                    Address address = listAddresses.get(0);
                    address_name = address.getCountryName() + ",";
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) { //街道信息，从小到大
                        address_name += address.getAddressLine(i);
                        if (i < address.getMaxAddressLineIndex()) {
                            address_name += ",";
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                address_name = _context.getString(R.string.failed_get_location_information);
            }
        }
        return address_name;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * AsyncTask runs this on the main thread. The address is stored first so the listeners read
     * the new value, and the listener loop is posted to run after the current main-thread message.
     */
    @Override
    protected void onPostExecute(String names) {
        super.onPostExecute(names);
        MainService._phoneAddrNow = names;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // call listener
                for (OnPhoneLocationChangedEventListener listener : MainService._locationService.onPhoneLocationChangedEventHandler) {
                    listener.onPhoneLocationChanged();
                }
            }
        });

    }
}
