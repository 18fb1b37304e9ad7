/*
 * Binds stored tags and live beacon readings into rows of a filterable list view. The caller's
 * list is held as items, and filter copies the matching entries into filteredItems, which is the
 * only list the adapter methods read. getView joins three sources for each row: the TagInfo
 * itself, the live BeaconDevice from BeaconBridge, and the per-device DeviceConfig from
 * DeviceSettingsDao. It also wires the alert switch, which changes the shared TagInfo and saves it
 * through TagDao.update. filteredItems starts empty, so the list shows no rows until filter has
 * been called at least once.
 */
package adapter;

import beacon.BeaconBridge;
import beacon.BeaconDevice;
import beacon.ConnectionState;

import app.storage.DeviceSettingsDao;
import app.storage.TagDao;

import model.DeviceConfig;
import model.TagInfo;

import R.AppUtils;

import lifecycle.AppContext;

import cn.dalbenor.ala.DalbenorAlarmApplication;
import cn.dalbenor.ala.R;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DeviceListAdapter extends BaseAdapter
{

    /**
     * Caches the row's child views on the row through setTag, so recycled rows skip the
     * findViewById lookups.
     */
    class ViewHolder
    {

        TextView macView;
        TextView nameView;
        TextView percentView;
        TextView distanceView;
        ImageView iconView;
        ImageView connectionIcon;
        ImageView batteryIcon;
        ImageView signalIcon;
        ImageView alertSwitch;
        TextView timeView;

    }


    /**
     * The list is kept by reference, not copied, and the filtered list starts empty, so getCount
     * returns 0 until filter runs.
     */
    public DeviceListAdapter(List list, Context context)
    {
        items = list;
        this.context = context;
        filteredItems = new ArrayList();
    }

    // Maps a signal level (1..5) to its drawable
    private int getIconRes(int level)
    {
        int res;
        switch(level)
        {
        default:
            res = R.drawable.xinhao_0;
            break;

        case 1:
            res = R.drawable.xinhao_1;
            break;

        case 2:
            res = R.drawable.xinhao_2;
            break;

        case 3:
            res = R.drawable.xinhao_3;
            break;

        case 4:
            res = R.drawable.xinhao_4;
            break;

        case 5:
            res = R.drawable.xinhao_5;
            break;
        }
        return res;
    }

    /**
     * Matching is a case-insensitive substring test on the tag name, and tags with a null name are
     * skipped. For example, "key" matches both "Car Keys" and "KEY". A blank string after trimming
     * shows every item. The filtered list holds the same TagInfo objects as items, so edits made
     * through a row affect both lists.
     */
    public void filter(String filterText)
    {
        filterText = filterText.trim().toLowerCase();
        filteredItems.clear();
        if( filterText == null ||
            filterText.trim().isEmpty() )
        {
            filteredItems.addAll(items);
            notifyDataSetChanged();
            return;
        }
        for(Iterator iIterator = items.iterator(); iIterator.hasNext();)
        {
            TagInfo iTagInfo = (TagInfo)iIterator.next();
            // filterText is already lower-cased, so the second toLowerCase call changes nothing.
            if(iTagInfo.name != null && iTagInfo.name.toLowerCase().contains(filterText.toLowerCase()))
                filteredItems.add(iTagInfo);
        }
        notifyDataSetChanged();
    }

    /**
     * filteredItems is created in the constructor, so the null check only matters if that field is
     * reassigned.
     */
    @Override
    public int getCount()
    {
        int count=0;
        if( filteredItems != null )
        {
            count = filteredItems.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    /**
     * The holder is final because the click listener below captures it and redraws the same row's
     * switch icon.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewgroup)
    {
        final ViewHolder holder;
        final TagInfo tagInfo;
        View view1;
        if(view == null)
        {
            view1 = View.inflate(context, R.layout.item_tag_list, null);
            holder = new ViewHolder();
            holder.iconView = view1.findViewById(R.id.iv_tagList_devices_logo);
            holder.nameView = view1.findViewById(R.id.tv_tagList_name);
            holder.alertSwitch = view1.findViewById(R.id.iv_tagList_alertSwitch);
            holder.connectionIcon = view1.findViewById(R.id.iv_tagList_connection_status);
            holder.timeView = view1.findViewById(R.id.tv_tagList_connection_state);
            holder.batteryIcon = view1.findViewById(R.id.iv_tagList_battery_level);
            holder.percentView = view1.findViewById(R.id.tv_tagList_battery_level);
            holder.signalIcon = view1.findViewById(R.id.iv_tagList_signal);
            holder.distanceView = view1.findViewById(R.id.tv_tagList_distance);
            holder.macView = view1.findViewById(R.id.tv_tagList_mac);
            view1.setTag(holder);
        } else
        {
            holder = (ViewHolder)view.getTag();
            view1 = view;
        }
        // An out-of-range position binds a default TagInfo, with placeholder mac and name, instead
        // of throwing.
        if(position >= 0 && position < filteredItems.size())
            tagInfo = (TagInfo)filteredItems.get(position);
        else
            tagInfo = new TagInfo();
        // When the bridge has no beacon for this mac, a fresh BeaconDevice stands in, so the
        // state, battery and rssi reads below always have an object.
        BeaconDevice beaconObj = BeaconBridge.getBeacon(tagInfo.mac);
        if(beaconObj == null)
            beaconObj = new BeaconDevice(tagInfo.mac);
        holder.iconView.setImageBitmap(AppUtils.loadCropPhoto(context, tagInfo.mac));
        holder.nameView.setText(tagInfo.name);
        // A status string matching none of the four values leaves whatever icon the recycled view
        // last showed.
        if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Both"))
            holder.alertSwitch.setImageResource(R.drawable.alert_switch_both);
        else
        if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Lost"))
            holder.alertSwitch.setImageResource(R.drawable.alert_switch_lost);
        else
        if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Found"))
            holder.alertSwitch.setImageResource(R.drawable.alert_switch_found);
        else
        if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_None"))
            holder.alertSwitch.setImageResource(R.drawable.alert_switch_none);
        // A new listener is set on every bind, so a recycled row never acts on the tag it showed
        // before. The captured tagInfo is the list's own object, so changing alertStatus here
        // updates the adapter data directly.
        holder.alertSwitch.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Cycle: Both -> Lost -> Found -> None -> Both
                if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Both"))
                    tagInfo.alertStatus = "AlertSwitchStatus_Lost";
                else
                if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Lost"))
                    tagInfo.alertStatus = "AlertSwitchStatus_Found";
                else
                if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Found"))
                    tagInfo.alertStatus = "AlertSwitchStatus_None";
                else
                if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_None"))
                    tagInfo.alertStatus = "AlertSwitchStatus_Both";
                // The toasts use the activity that AppContext reports as current, not the
                // adapter's context.
                AppCompatActivity actObj = AppContext.getInstance().getCurrentActivity();
                if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Both"))
                {
                    holder.alertSwitch.setImageResource(R.drawable.alert_switch_both);
                    Toast.makeText(actObj, "Lost/Found-Alert Enabled.", Toast.LENGTH_SHORT).show();
                }
                    else
                if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Lost"))
                {
                    holder.alertSwitch.setImageResource(R.drawable.alert_switch_lost);
                    Toast.makeText(actObj, "Lost-Alert Enabled.", Toast.LENGTH_SHORT).show();
                }
                    else
                if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Found"))
                {
                    holder.alertSwitch.setImageResource(R.drawable.alert_switch_found);
                    Toast.makeText(actObj, "Found-Alert Enabled.", Toast.LENGTH_SHORT).show();
                }
                    else
                if(tagInfo.alertStatus.equalsIgnoreCase("AlertSwitchStatus_None"))
                {
                    holder.alertSwitch.setImageResource(R.drawable.alert_switch_none);
                    Toast.makeText(actObj, "Alert Disabled.", Toast.LENGTH_SHORT).show();
                }
                // The record is saved on every click, even when the status was unknown and left
                // unchanged.
                TagDao.update(tagInfo);
            }
        });

        ConnectionState state = beaconObj.getState();
        ConnectionState connected = ConnectionState.Connected;
        if(state == connected)
        {
            holder.connectionIcon.setImageResource(R.drawable.connected);
            // The elapsed milliseconds are split into hours, minutes and seconds. For example,
            // 3,725,000 ms gives 3725 s, which is shown as 01:02:05. Hours are not wrapped at 24.
            long seconds = beaconObj.getTimeSinceStateChange() / 1000L;
            long hours = seconds / 3600L;
            long minutes = seconds % 3600L / 60L;
            long secs = seconds % 60L;
            String timeText = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
            holder.timeView.setText(timeText);
        }
            else
        {
            holder.connectionIcon.setImageResource(R.drawable.disconnected);
            holder.timeView.setText(null);
        }
        holder.batteryIcon.setImageResource(R.drawable.battery);
        if(beaconObj.getState() == connected)
        {
            int power = beaconObj.batteryLevel;
            String percentText = "";
            // A battery level of 0 shows empty text, not "0%".
            if(power!=0)
                percentText = String.format(Locale.US, "%d%%", power);
            holder.percentView.setText(percentText);
        } else
        {
            holder.percentView.setText(null);
        }

        int mRssi1 = beaconObj.getRssi();
        int mTxPower1 = -60;
        float mEnv1 = -107;
        // The rssi is mapped to a level index with fixed mTxPower and mEnv arguments. getIconRes
        // turns that index into the signal drawable.
        int level = BeaconBridge.rssiToLevelIndex(mTxPower1, mEnv1, mRssi1);
        holder.signalIcon.setImageResource(getIconRes(level));

        float mEnv2 = 3.1F;
        int mTxPower2 = -60;
        int mRssi2 = beaconObj.getRssi();

        // The distance estimate uses the same tx power but a different mEnv value than the signal
        // level above.
        double distance = BeaconBridge.estimateDistance(mTxPower2, mEnv2, mRssi2);
        DeviceConfig config = DeviceSettingsDao.findByMac(tagInfo.mac);
        String result = "";
        // Estimates above 50 are replaced by a fixed string resource. Otherwise the estimate is
        // shown with one decimal, such as "3.2m".
        if(distance > 50D)
        {
            result = DalbenorAlarmApplication.getInstance().getString(R.string.tag_list_far);
        } else
        if(config != null)
        {
            float limit = config.distance;
            // When the stored distance equals either of these two values, only the estimate is
            // shown. Any other value is appended as a limit, such as "3.2m/5.0m".
            if(limit == 2.1474836E9F || limit == 0.0F)
            {
                result = String.format(Locale.US, "%.1fm", Double.valueOf(distance));
            } else
            {
                result = String.format(Locale.US, "%.1fm/%.1fm", Double.valueOf(distance), Float.valueOf(config.distance));
            }
        } else
        {
            result = String.format(Locale.US, "%.1fm", Double.valueOf(distance));
        }
        holder.distanceView.setText(result);
        // The text turns yellow when the estimate is over 50 or has reached a nonzero configured
        // distance. For example, 5.0 against a limit of 5.0 is yellow, and 4.9 is white.
        if(distance > 50D || (config != null && config.distance != 0.0F && distance >= config.distance))
            holder.distanceView.setTextColor(Color.rgb(255, 250, 50));
        else
            holder.distanceView.setTextColor(Color.rgb(255, 255, 255));
        holder.macView.setText(tagInfo.mac);
        return view1;
    }

    private Context context;
    public List items;
    private ArrayList filteredItems;
}
