/*
 * Shows the stored records of all devices on a Google map or, through two tabs, as a list.
 * onCreate registers a receiver for the "RECIRE_LOCATION" broadcast, loads every record from
 * LostDao, builds the views and requests the map. The map-ready callback and each broadcast both
 * call showDevices inside a try/catch that discards any exception. showDevices marks one record
 * chosen by date and adds a green marker for the phone's position. After the map loads it fits the
 * camera to all records plus the phone. The receiver is unregistered in onDestroy.
 */
package cn.dalbenor.ala.activity;

import base.BaseActivity;

import R.AppUtils;
import R.DisplayUtil;

import adapter.MapDeviceAdapter;
import app.LocationTracker;
import app.storage.LostDao;
import permission.PermissionRequester;
import model.LostRecord;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.widget.ActionBar;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class Activity_googleMap extends BaseActivity implements View.OnClickListener {

    RelativeLayout mapTab;
    RelativeLayout listTab;

    RelativeLayout mapLayout;
    ListView listView;


    ActionBar actionBar;
    Context context = this;
    GoogleMap map;
    /**
     * Loaded once in onCreate and shared by the list adapter, showDevices and the bounds
     * calculation; later broadcasts redraw this same list.
     */
    List<LostRecord> devices;
    MapDeviceAdapter listAdapter = null;

    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // While map is still null, a non-empty list makes showDevices throw at
                // map.clear(); the catch drops that and any other exception.
                showDevices(devices);
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_map);

        // Registered in onCreate and unregistered in onDestroy, so broadcasts redraw the map for
        // the activity's whole lifetime, even while it is not visible.
        registerReceiver(locationReceiver, new IntentFilter("RECIRE_LOCATION"));

        devices = LostDao.findAll();
        initViews();
        initMap();
    }

    void initViews() {
        listAdapter = new MapDeviceAdapter(devices, context);
        actionBar = findViewById(R.id.id_actionbar);
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setLeftImage(R.drawable.return_general_backout_btn);
        actionBar.setTitle(context.getResources().getString(R.string.LOCATION));
        actionBar.setRightGongOrVisibility(View.GONE);
        actionBar.setLeftLayoutListenner(this);

        mapTab = findViewById(R.id.id_map_tab);
        // The map tab starts selected: these backgrounds match the map branch of onClick.
        mapTab.setBackgroundResource(R.drawable.map_btn_2);
        mapTab.setOnClickListener(this);

        listTab = findViewById(R.id.id_list_tab);
        listTab.setBackgroundResource(R.drawable.map_btn_1);
        listTab.setOnClickListener(this);

        mapLayout = findViewById(R.id.id_map_container);
        mapLayout.setVisibility(View.VISIBLE);

        listView = findViewById(R.id.id_map_list);
        listView.setVisibility(View.GONE);

        listView.setAdapter(listAdapter);
    }

    public void initMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.id_google_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // configure the map's UI controls
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setZoomGesturesEnabled(true);
                map.getUiSettings().setScrollGesturesEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                //设置显示正常地图
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                try {
                    showDevices(devices);
                } catch (Exception e) {
                }

            }
        });
    }

    void showDevices(List<LostRecord> records) {
        // choose the record to mark by its date
        LostRecord recent = null;
        // The first record is the starting pick; each later record replaces the pick when
        // AppUtils.isOnOrAfter(pick's date, its date) holds. With three records the check runs
        // twice, and an empty list leaves recent null.
        for (int i = 0; i < records.size(); i++) {
            if (i == 0)
                recent = records.get(0);
            else {
                LostRecord newOne = records.get(i);
                if(AppUtils.isOnOrAfter(recent.getDate(),newOne.getDate()))
                    recent = newOne;
            }
        }
        // With an empty list nothing is drawn, the map is not cleared and no phone location is
        // requested.
        if (recent == null) return;

        LatLng latLng = new LatLng(recent.latitude, recent.longitude);
        // The icon is the device's cropped photo, loaded by MAC and scaled to 38 by 38; the
        // snippet joins the address with the record date's locale string.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .title(recent.getDeviceName())
                .snippet(recent.address + ":" + recent.getDate().toLocaleString())
                .icon(BitmapDescriptorFactory.fromBitmap(AppUtils.scaleBitmap(AppUtils.loadCropPhoto(this, recent.mac), 38, 38)));
        // Clearing here removes markers from any earlier call, so each broadcast redraws the
        // device and phone markers from scratch.
        map.clear();
        map.addMarker(markerOptions);

        // Get current location
        Location defaultLocation = null;
        // The phone position is the first non-null of the tracker's converted location, its GPS
        // location, and the network provider's last known fix.
        LocationTracker locationTracker = LocationTracker.getInstance();
        locationTracker.startLocating();

        // 1. Get converted location
        defaultLocation = locationTracker.getConvertedLocation();

        // 2. Get from GPS provide
        if (defaultLocation == null) {
            defaultLocation = locationTracker.getGpsLocation();
        }

        // 3. Get from network
        if (defaultLocation == null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only when both fine and coarse location permissions are missing does it request them
            // and return. In that case the device marker stays on the map without a phone marker
            // or a camera fit.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.checkPermissions();
                return;
            }
            // Can still be null when the network provider has no fix, which leads to the failure
            // toast below.
            defaultLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // show location on map
        if (defaultLocation != null) {
            LatLng defaultLatLng = new LatLng(defaultLocation.getLatitude(), defaultLocation.getLongitude());
            markerOptions = new MarkerOptions()
                    .position(defaultLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_green))
                    .title("Phone")
                    .snippet(getString(R.string.user_phone));
            map.addMarker(markerOptions);
        } else
            AppUtils.showToast(this, getString(R.string.GettingLocationhasfailed));

        // Enlarge the map enclose all devices
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasPos = false;
        final int padding;
        // Iterates the devices field rather than the records parameter, so every stored record
        // widens the bounds, not just the marked one.
        for (LostRecord r : devices) {
            builder.include(new LatLng(r.latitude, r.longitude));
            hasPos = true;
        }
        if(defaultLocation!=null){
            builder.include(new LatLng(defaultLocation.getLatitude(), defaultLocation.getLongitude()));
            hasPos = true;
        }
        // builder.build() throws when no point was included, so it is only called once hasPos has
        // been set.
        if(hasPos){
            final LatLngBounds bounds=builder.build();
            padding = DisplayUtil.dpToPx(context, 14);
            // newLatLngBounds needs the map to be laid out, so the camera move waits for the
            // loaded callback; a later call to showDevices replaces this callback.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Padding is four times 14 dp; for example, if dpToPx returns 42, the padding
                    // is 168 px.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding * 4));

                    // a single position has no extent to fit: zoom to street level
                    if (bounds.northeast.equals(bounds.southwest)) {
                        map.animateCamera(CameraUpdateFactory.zoomTo(17f));
                    }
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(locationReceiver);
    }

    @Override
    public void onClick(View v) {
        // id_left_layout closes the screen. Tab clicks only swap which of listView and mapLayout
        // is visible and restyle both tabs; the data is not reloaded.
        if (v.getId() == R.id.id_left_layout)
            finish();
        else if (v.getId() == R.id.id_map_tab) {
            mapTab.setBackgroundResource(R.drawable.map_btn_2);
            listTab.setBackgroundResource(R.drawable.map_btn_1);
            listView.setVisibility(View.GONE);
            mapLayout.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.id_list_tab) {
            // The list branch uses different drawables from the default state set in initViews,
            // while the map branch restores map_btn_2 and map_btn_1.
            mapTab.setBackgroundResource(R.drawable.map_tab_normal);
            listTab.setBackgroundResource(R.drawable.list_tab_pressed);
            listView.setVisibility(View.VISIBLE);
            mapLayout.setVisibility(View.GONE);
        }
    }
}
