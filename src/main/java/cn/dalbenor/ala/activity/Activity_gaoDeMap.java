/*
 * Shows a map with a marker at each stored lost record's coordinates and one at the phone's
 * current converted location, plus a tab that swaps the map for a list of the same records. The
 * records are read once from LostDao in onCreate and shared by the markers, the list adapter and
 * the camera fit. setUpMap clears and redraws every marker, and loadMapViewData moves the camera
 * to cover all points. Both run on a RECIRE_LOCATION broadcast and on an accepted tap of the
 * locate button, and the camera fit also runs when the map finishes loading. Each marker's title
 * carries its record index so getInfoWindow can find the record to show.
 */
package cn.dalbenor.ala.activity;

import base.BaseActivity;

import R.DisplayUtil;

import adapter.MapDeviceAdapter;
import app.LocationTracker;
import app.storage.LostDao;
import model.LostRecord;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.utils.AMapUtil;
import cn.dalbenor.ala.widget.ActionBar;
import cn.dalbenor.lib.util.DateUtil;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.List;

public class Activity_gaoDeMap extends BaseActivity implements
        AMap.OnMarkerClickListener, AMap.OnMarkerDragListener, AMap.InfoWindowAdapter,
        View.OnClickListener, LocationTracker.OnCoordinatesChanged {
    Context mContext = this;
    MapView mapView;
    AMap aMap;
    RelativeLayout rl_showMapPage, rl_showLostListPage, rl_gaode_map;
    ListView lv_lostList;
    MapDeviceAdapter _lostListAdapter;
    /**
     * Marker titles are indexes into this list, so its order must stay fixed while those markers
     * are on the map.
     */
    List<LostRecord> _losts;
    ImageView iv_moveToShowPhoneLocation;
    ActionBar actionBar;
    Resources mResources;
    /**
     * mapView.onCreate must run before initView, which calls getMap. _losts must be loaded before
     * initView because setUpMap and the adapter both read it. The phone location may not exist
     * yet; a later RECIRE_LOCATION broadcast redraws with whatever location is available then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaode_map);
        mapView = findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);
        // Paired with unregisterReceiver in onDestroy, so the receiver stays registered for the
        // whole activity lifetime, not just while the activity is visible.
        registerReceiver(receiver, new IntentFilter("RECIRE_LOCATION"));
        _losts = LostDao.findAll();
        LocationTracker.getInstance().startLocating();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is started; onStop removes it again.
        LocationTracker.listeners.add(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationTracker.listeners.remove(this);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RECIRE_LOCATION")) {
                // Redraws only when AMapUtil.checkReady accepts the map, then refits the camera so
                // a newly available phone location is included.
                if (AMapUtil.checkReady(Activity_gaoDeMap.this, aMap)) {
                    setUpMap();
                    loadMapViewData(aMap);
                }
            }
        }
    };

    void initView() {
        mResources = getResources();
        aMap = mapView.getMap();
        // If the check fails, the map gets no listeners or markers until a broadcast or a tap on
        // the locate button calls setUpMap.
        if (AMapUtil.checkReady(this, aMap)) {
            setUpMap();
        }
        _lostListAdapter = new MapDeviceAdapter(_losts, mContext);
        actionBar = findViewById(R.id.actionbar);
        actionBar.setTitle(mContext.getResources().getString(R.string.lost_history_activity_title));
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setLeftImage(R.drawable.back);
        actionBar.setLeftLayoutListenner(this);
        actionBar.setRightGongOrVisibility(View.GONE);
        iv_moveToShowPhoneLocation = findViewById(R.id.iv_moveToShowPhoneLocation);
        iv_moveToShowPhoneLocation.setOnClickListener(this);
        rl_showMapPage = findViewById(R.id.rl_showMapPage);
        // A gray background marks the active tab. The map tab starts active, which matches the map
        // being visible and the list gone below.
        rl_showMapPage.setBackgroundResource(R.drawable.tab_button_left_gray);
        rl_showMapPage.setOnClickListener(this);
        rl_showLostListPage = findViewById(R.id.rl_showLostListPage);
        rl_showLostListPage.setBackgroundResource(R.drawable.tab_button_right);
        rl_showLostListPage.setOnClickListener(this);
        rl_gaode_map = findViewById(R.id.rl_gaode_map);
        rl_gaode_map.setVisibility(View.VISIBLE);
        lv_lostList = findViewById(R.id.lv_lost_list);
        lv_lostList.setVisibility(View.GONE);
        lv_lostList.setAdapter(_lostListAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        mapView.onDestroy();
    }

    /**
     * Can be called repeatedly: the markers are rebuilt from scratch each time, because
     * showLostLocationAndPhoneLocationIntoMap clears the map first.
     */
    void setUpMap() {
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setOnMarkerClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMarkerDragListener(this);
        aMap.setOnMapLoadedListener(new MapLoadedListener());
        showLostLocationAndPhoneLocationIntoMap();
    }

    public void showLostLocationAndPhoneLocationIntoMap() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_location);
        Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_location);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(myBitmap);
        // Removes earlier markers so that redraws don't add duplicates.
        aMap.clear();
        // 设置每个标记的经纬度位置
        for (int i = 0; i < _losts.size(); i++) {
            LostRecord lost = _losts.get(i);
            LatLng latLng = new LatLng(lost.latitude, lost.longitude);
            // The title holds the list index as text, and getInfoWindow parses it back to find the
            // record; the MAC goes in the snippet. Markers are draggable, but the drag callbacks
            // here leave the stored records untouched.
            aMap.addMarker(new MarkerOptions().position(latLng).title(String.valueOf(i))
                    .snippet(lost.mac).icon(bitmapDescriptor).draggable(true)
                    );
        }

        // 绘制当前手机位置
        Location phoneLocation = LocationTracker.getInstance().getConvertedLocation();
        if (phoneLocation != null) {
            LatLng latLng = new LatLng(phoneLocation.getLatitude(), phoneLocation.getLongitude());
            // The title is size + 1, which is never a valid index. With 3 records, the lost
            // markers are titled "0" to "2" and this one "4", so getInfoWindow finds no record and
            // keeps the layout's own text.
            Marker marker = aMap.addMarker(new MarkerOptions().position(latLng)
                    .title((_losts.size() + 1) + "").snippet("Phone Location")
                    .icon(myBitmapDescriptor).draggable(true)
                    );
            // Only the phone marker opens its window right away; lost markers show theirs when
            // clicked.
            marker.showInfoWindow();
        }
    }

    /**
     * Builds the whole window view from view_gaode and fills it from _losts only when the parsed
     * title is a valid index. The parse sits outside the try, so every marker on this map needs a
     * numeric title. If inflating fails, the error is printed and null is returned.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getInfoWindow(Marker marker) {
        View v = null;
        int postion = Integer.parseInt(marker.getTitle());
        try {
            v = getLayoutInflater().inflate(R.layout.view_gaode, null);
            TextView tv_tagName = v.findViewById(R.id.tv_tag_name);
            TextView tv_lostAddr = v.findViewById(R.id.tv_devices_address);
            TextView tv_lostTime = v.findViewById(R.id.tv_lost_time);
            if (postion < _losts.size()) {
                LostRecord lost = _losts.get(postion);
                tv_tagName.setText(lost.getDeviceName());
                tv_lostAddr.setText(lost.address);
                tv_lostTime.setText(DateUtil.toString(lost.getDate()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Returning null here leaves the window's look to the view that getInfoWindow builds.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    /**
     * Returning false keeps the map's default click handling, which opens the marker's info
     * window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * The two tabs switch between the map and the list by toggling visibility. The locate button
     * redraws and refits the map, and the action bar's left area closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_showMapPage:
                rl_showMapPage.setBackgroundResource(R.drawable.tab_button_left_gray);
                rl_showLostListPage.setBackgroundResource(R.drawable.tab_button_right);
                lv_lostList.setVisibility(View.GONE);
                rl_gaode_map.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_showLostListPage:
                rl_showMapPage.setBackgroundResource(R.drawable.tab_button_left);
                rl_showLostListPage.setBackgroundResource(R.drawable.tab_button_right_gray);
                lv_lostList.setVisibility(View.VISIBLE);
                rl_gaode_map.setVisibility(View.GONE);
                break;
            case R.id.iv_moveToShowPhoneLocation:
                // Ignore repeated taps within 800 ms
                long time = System.currentTimeMillis();
                long timeD = time - lastClickTime;
                if (0 < timeD && timeD < 800) {
                    lastClickTime = time;
                    tapAccepted = false;
                } else {
                    tapAccepted = true;
                }
                lastClickTime = time;
                if (tapAccepted) {
                    // Unlike the other paths, this one skips checkReady, so the redraw runs
                    // whenever the map object exists.
                    if (aMap != null) {
                        setUpMap();
                        loadMapViewData(aMap);
                    }
                }
                break;
            case R.id.id_left_layout:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Fits the camera to all points once the map reports that it has loaded.
     */
    class MapLoadedListener implements AMap.OnMapLoadedListener {
        @Override
        public void onMapLoaded() {
            loadMapViewData(aMap);
        }
    }

    /**
     * Debounce state for the locate button; only onClick reads or writes these fields.
     */
    long lastClickTime;
    boolean tapAccepted = true;

    /**
     * The parameter shadows the field, and every caller here passes the field. The bounds cover
     * each lost record, plus the phone location when one is known.
     */
    void loadMapViewData(AMap aMap) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Guards build() so it runs only after at least one point is included. With no records and
        // no location, the camera stays where it is.
        boolean needBuildBounds = false;
        for (LostRecord info : _losts) {
            LatLng laglng = new LatLng(info.latitude, info.longitude);
            builder.include(laglng);
            needBuildBounds = true;
        }

        Location phoneLocation = LocationTracker.getInstance().getConvertedLocation();
        if (phoneLocation != null) {
            LatLng laglng = new LatLng(phoneLocation.getLatitude(), phoneLocation.getLongitude());
            builder.include(laglng);
            needBuildBounds = true;
        }

        if (needBuildBounds) {
            LatLngBounds bounds = builder.build();
            // The padding is in pixels: the DisplayUtil.dpToPx result for 7, times 14. A result of
            // 14, for example, gives 196 px of padding around the bounds.
            int inset = DisplayUtil.dpToPx(mContext, 7) * 14;
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, inset));
        }
    }

    @Override
    public void onChange(Location wgs84Location, Location gcj02Location) {

    }
}
