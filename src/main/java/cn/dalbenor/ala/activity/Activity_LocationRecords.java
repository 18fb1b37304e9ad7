/*
 * Shows the stored records for one device, looked up in LostDao by the MAC passed in the launching
 * intent, as a list and, when the Google map is the chosen map, as a marker on a map. onCreate
 * loads the records, starts the asynchronous map setup and attaches a RecordAdapter that is given
 * this activity. showRecord puts a single red marker on one record. It only draws once the map
 * callback has set map and onResume has made the map layout visible; before that it does nothing.
 */
package cn.dalbenor.ala.activity;

import base.BaseActivity;

import adapter.RecordAdapter;
import app.storage.LostDao;
import model.Constants;
import model.LostRecord;

import R.PrefsHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.dalbenor.ala.R;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class Activity_LocationRecords extends BaseActivity implements View.OnClickListener {

    RelativeLayout backButton;
    ListView recordList;
    List<LostRecord> records;
    GoogleMap map;
    RelativeLayout mapLayout;

    /**
     * MAC taken from the intent extra, or an empty string when the extra is absent; it is the only
     * key used for the LostDao lookup.
     */
    String deviceMac;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_records);

        backButton = findViewById(R.id.id_back);
        backButton.setOnClickListener(this);

        recordList = findViewById(R.id.id_list);
        mapLayout=findViewById(R.id.id_map_layout);

        if (getIntent().hasExtra(Constants.keyDevicesMac))
            deviceMac = getIntent().getStringExtra(Constants.keyDevicesMac);
        else
            deviceMac = "";

        // Loaded before initMap, so the map callback can read records; that callback reads element
        // 0 only after checking the size.
        records = LostDao.findByMac(deviceMac);

        initMap();
        RecordAdapter recordAdapter = new RecordAdapter(records, this, this);
        recordList.setAdapter(recordAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults to "GoogleMap" when the preference is unset, and the comparison ignores case;
        // any other value leaves the map layout's visibility unchanged.
        String mapChoose = PrefsHelper.getString(Constants.keyMapChoose, "GoogleMap");
        if (mapChoose.equalsIgnoreCase("GoogleMap")) {
            mapLayout.setVisibility(View.VISIBLE);
        }
    }

    void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.id_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // configure the map's UI controls
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setZoomGesturesEnabled(true);
                // Scrolling is off while zoom gestures stay on, so the camera stays centred on the
                // marked record and the user can only zoom.
                map.getUiSettings().setScrollGesturesEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                //设置显示正常地图
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                if (records.size() > 0) {
                    // Once the map exists, the first record is flagged as shown and marked by
                    // default.
                    records.get(0).shownOnMap = true;
                    showRecord(0);
                }
            }
        });
    }

    /**
     * Clears every marker first, so only one record is marked at a time, then moves the camera
     * without animation to zoom 18 on it. Nothing happens while the map layout is hidden or map is
     * still null; position must be a valid index into records.
     */
    public void showRecord(int position) {
        if (mapLayout.getVisibility() == View.VISIBLE) {
            if (map != null) {
                map.clear();
                LostRecord record = records.get(position);
                LatLng latLng = new LatLng(record.latitude, record.longitude);
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_red));
                map.addMarker(markerOptions);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_back) {
            finish();
        }
    }
}
