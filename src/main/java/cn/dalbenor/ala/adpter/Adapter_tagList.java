/*
 * Feeds a ListView of tag devices: it keeps the full DeviceInfo list, builds a name-filtered copy
 * for display in updateDeviceInfoListForDisplay, and binds each visible row in getView. Each row
 * combines stored DeviceInfo fields with live Bluetooth state looked up by MAC through BT
 * (connection time, battery, signal, distance). It also reads DBTable_Settings for the preset
 * range. Tapping a row's alert icon cycles its mode, redraws the icon, shows a toast and writes
 * the change through DBTable_MyTags. The display list starts empty, so no rows appear until the
 * filter method has run at least once.
 */
package cn.dalbenor.ala.adpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.dalbenor.ala.ActivityMgr;
import cn.dalbenor.ala.DalbenorAlarmApplication;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.data.DeviceSettingInfo;
import cn.dalbenor.ala.db.DBTable_MyTags;
import cn.dalbenor.ala.db.DBTable_Settings;
import cn.dalbenor.ala.utils.Utils;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Adapter_tagList extends BaseAdapter
{
    /**
     * Source list supplied by the caller; filtering reads from it but never changes it.
     */
    public List<DeviceInfo> _deviceInfoList;
    /**
     * Rows actually shown; getCount, getItem and getView all index into this list, not the source
     * list.
     */
    private ArrayList<DeviceInfo> _deviceInfoListForDisplay;
    private Context mContext;


    public Adapter_tagList(List<DeviceInfo> deviceInfoList, Context mContext)
    {
        this._deviceInfoList=deviceInfoList;
        this.mContext = mContext;


        _deviceInfoListForDisplay = new ArrayList<>();
    }

    /**
     * Rebuilds the display list with a case-insensitive substring match on each device name, then
     * tells the view to redraw. For example, the filter " Key " becomes "key" and matches a device
     * named "My KEYS".
     */
    public void updateDeviceInfoListForDisplay(String filterString)
    {
        filterString = filterString.trim().toLowerCase();

        // Cleared first so repeated calls replace the previous result instead of appending to it.
        _deviceInfoListForDisplay.clear();

        if (filterString != null && !filterString.trim().isEmpty())
        {
            for (DeviceInfo di : _deviceInfoList)
            {
                // While a filter is active, devices with a null or empty name never match and are
                // left out.
                if (di._name != null && !di._name.isEmpty())
                {
                    if (di._name.toLowerCase().contains(filterString.toLowerCase()))
                        _deviceInfoListForDisplay.add(di);
                }
            }
        }
        else
        {
            // An empty or all-space filter shows every device, in source order.
            _deviceInfoListForDisplay.addAll(_deviceInfoList);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (_deviceInfoListForDisplay == null)
            return 0;

        return _deviceInfoListForDisplay.size();
    }

    @Override
    public Object getItem(int position) {
        return _deviceInfoListForDisplay.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Row views are recycled: the view lookups happen once per new view and are cached in a
        // Holder stored as the view's tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_tag_list, null);
            holder = new Holder();
            holder.iv_devices_logo = (ImageView) convertView.findViewById(R.id.iv_tagList_devices_logo);
            holder.tvDevicesName = (TextView) convertView.findViewById(R.id.tv_tagList_name);
            holder.iv_alertSwitch = (ImageView) convertView.findViewById(R.id.iv_tagList_alertSwitch);
            holder.ivConnectionStatus = (ImageView) convertView.findViewById(R.id.iv_tagList_connection_status);
            holder.tvConnectionTimeLength = (TextView) convertView.findViewById(R.id.tv_tagList_connection_state);
            holder.ivBatteryLevel = (ImageView) convertView.findViewById(R.id.iv_tagList_battery_level);
            holder.tvBatteryLevel = (TextView) convertView.findViewById(R.id.tv_tagList_battery_level);
            holder.ivSignal = (ImageView) convertView.findViewById(R.id.iv_tagList_signal);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_tagList_distance);
            holder.tvDevicesMac = (TextView) convertView.findViewById(R.id.tv_tagList_mac);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        DeviceInfo info;
        // Positions outside the display list fall back to an empty DeviceInfo instead of throwing.
        if (position >= 0 && position < _deviceInfoListForDisplay.size())
            info = _deviceInfoListForDisplay.get(position);
        else
            info = new DeviceInfo();

        // Live state comes from BT by MAC; if none is registered, a new Tag for that MAC is built
        // so the code below still has an object to read.
        Tag tag = BT.getTag(info._mac);
        if (tag == null)
            tag = new Tag(info._mac);

        {
            // head portrait
            if (holder.headPortrait != null) {
                // The holder belongs to a recycled row, so the bitmap shown for the previous
                // device is recycled before the new one is loaded.
                holder.headPortrait.recycle();
                holder.headPortrait = null;
            }

            holder.headPortrait = Utils.isModifiedHeadPortrait(mContext,info._mac);
            holder.setHeadPortrait();

            // device name
            holder.tvDevicesName.setText(info._name);

            // alert switch
            if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_Both")) {
                holder.iv_alertSwitch.setImageResource(R.drawable.alert_switch_both);
            } else if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_Lost")) {
                holder.iv_alertSwitch.setImageResource(R.drawable.alert_switch_lost);
            } else if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_Found")) {
                holder.iv_alertSwitch.setImageResource(R.drawable.alert_switch_found);
            } else if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_None")) {
                holder.iv_alertSwitch.setImageResource(R.drawable.alert_switch_none);
            }
            // The listener is reattached on every bind so a recycled row acts on the DeviceInfo it
            // currently shows; it edits that object in place.
            holder.iv_alertSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cycle: Both -> Lost -> Found -> None -> Both
                    if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_Both")) {
                        info._alertSwitchStatus = "AlertSwitchStatus_Lost";
                    } else if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_Lost")) {
                        info._alertSwitchStatus = "AlertSwitchStatus_Found";
                    } else if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_Found")) {
                        info._alertSwitchStatus = "AlertSwitchStatus_None";
                    } else if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_None")) {
                        info._alertSwitchStatus = "AlertSwitchStatus_Both";
                    }

                    // The toast uses whatever activity ActivityMgr reports as current, not the
                    // adapter's context.
                    AppCompatActivity activity = ActivityMgr.getInstance().currentActivity();
                    if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_Both")) {
                        holder.iv_alertSwitch.setImageResource(R.drawable.alert_switch_both);
                        Toast.makeText(activity, "Lost/Found-Alert Enabled.", Toast.LENGTH_SHORT).show();
                    } else if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_Lost")) {
                        holder.iv_alertSwitch.setImageResource(R.drawable.alert_switch_lost);
                        Toast.makeText(activity, "Lost-Alert Enabled.", Toast.LENGTH_SHORT).show();
                    } else if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_Found")) {
                        holder.iv_alertSwitch.setImageResource(R.drawable.alert_switch_found);
                        Toast.makeText(activity, "Found-Alert Enabled.", Toast.LENGTH_SHORT).show();
                    } else if (info._alertSwitchStatus.equalsIgnoreCase("AlertSwitchStatus_None")) {
                        holder.iv_alertSwitch.setImageResource(R.drawable.alert_switch_none);
                        Toast.makeText(activity, "Alert Disabled.", Toast.LENGTH_SHORT).show();
                    }

                    // Saved after the in-memory change so the database matches the icon just
                    // shown.
                    DBTable_MyTags.update(info);
                }
            });

            // connection status
            if (tag.getConnectStatus() == TagConnectStatus.Connected)
            {
                holder.ivConnectionStatus.setImageResource(R.drawable.connected);

                // Elapsed time in the current connection state, split into hours, minutes and
                // seconds. For example, 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s and
                // is shown as "01:02:05".
                long ts_s = tag.getTimeLength_ofCurrentConnectStatus_ms() / 1000;
                long hour = ts_s / 3600;
                long minute = (ts_s % 3600) / 60;
                long second = ts_s % 60;
                String length = String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
                holder.tvConnectionTimeLength.setText(length);
            }
            else
            {
                holder.ivConnectionStatus.setImageResource(R.drawable.disconnected);
                // While disconnected, the time and battery text are cleared so a recycled row does
                // not keep old values.
                holder.tvConnectionTimeLength.setText(null);
            }

            // battery
            holder.ivBatteryLevel.setImageResource(R.drawable.battery);
            if (tag.getConnectStatus() == TagConnectStatus.Connected)
            {
                // A battery value of 0 is shown as empty text rather than "0%".
                String s = tag._batteryPercent == 0 ? "" : String.format(Locale.US, "%d%%", tag._batteryPercent);
                holder.tvBatteryLevel.setText(s);
            }
            else
            {
                holder.tvBatteryLevel.setText(null);
            }

            // rssi
            int _1mRssi = -60;
            // These constants feed both the signal-bar count and the distance estimate, so a
            // change here affects both.
            float _pathEx = 3.1f;
            float rssi = tag.getRssiNew();
            // The grid returned by BT is turned into a bar icon by getSignalResourceIdByGrid.
            int grid = BT.calculateSignalGrid(_1mRssi, -107f, rssi);
            holder.ivSignal.setImageResource(getSignalResourceIdByGrid(grid));

            // distance
            double distanceByMeter = BT.calculateDistance(_1mRssi, _pathEx, rssi);
            DeviceSettingInfo setting = DBTable_Settings.getFirst(info._mac);
            String distance;
            // Estimates above 50 m are shown as the "far" string instead of a number.
            if (distanceByMeter > 50.0)
                distance = DalbenorAlarmApplication.sharedInstance().getString(R.string.tag_list_far);
            else
            {
                // The preset range is appended, as in "3.2m/5.0m", only when a setting exists and
                // its range is neither 0 nor 2147483647.
                if (setting != null && setting._presetRangeByMeter != 2147483647f && setting._presetRangeByMeter != 0f)
                    distance = String.format(Locale.US, "%.1fm/%.1fm", distanceByMeter, setting._presetRangeByMeter);
                else
                    distance = String.format(Locale.US, "%.1fm", distanceByMeter);
            }
            holder.tvDistance.setText(distance);
            // highlight when far away or beyond the preset range
            if (distanceByMeter > 50.0 || (setting != null && setting._presetRangeByMeter != 0f && distanceByMeter >= setting._presetRangeByMeter))
                holder.tvDistance.setTextColor(Color.rgb(255, 250, 50));
            else
                holder.tvDistance.setTextColor(Color.rgb(255, 255, 255));

            // mac
            holder.tvDevicesMac.setText(info._mac);

        }
        return convertView;
    }

    /**
     * Grids 1 to 5 map to the matching xinhao_ icons; any other value, including 0 or a negative
     * one, falls back to xinhao_0.
     */
    private int getSignalResourceIdByGrid(int grid)
    {
        int resourceId = R.drawable.xinhao_0;
        switch (grid)
        {
            case 1:
                resourceId = R.drawable.xinhao_1;
                break;
            case 2:
                resourceId = R.drawable.xinhao_2;
                break;
            case 3:
                resourceId = R.drawable.xinhao_3;
                break;
            case 4:
                resourceId = R.drawable.xinhao_4;
                break;
            case 5:
                resourceId = R.drawable.xinhao_5;
                break;
            default:
                break;
        }
        return resourceId;
    }

    /**
     * Per-row cache of view references plus the portrait bitmap currently on display, reused
     * whenever the row view is recycled.
     */
    class Holder
    {
        Handler handler;
        Runnable runnable;
        ImageView iv_devices_logo;
        TextView tvDevicesName;
        TextView tvConnectionTimeLength;
        ImageView iv_alertSwitch;
        ImageView ivConnectionStatus;
        ImageView ivBatteryLevel;
        TextView tvBatteryLevel;
        ImageView ivSignal;
        TextView tvDistance;
        TextView tvDevicesMac;
        /**
         * Kept here so the next bind of this row can recycle it before replacing it.
         */
        Bitmap headPortrait;

        /**
         * A null portrait clears the image explicitly, so a recycled row never keeps the previous
         * device's picture.
         */
        void setHeadPortrait(){
            if(headPortrait!=null)
                iv_devices_logo.setImageBitmap(headPortrait);
            else
                iv_devices_logo.setImageBitmap(null);
        }

    }
}
