/*
 * Binds tags found by a scan to list rows, showing each tag's name, mac, cropped photo and signal
 * icon, and lets a tap on a row save that tag. The signal icon comes from looking the mac up
 * through BeaconBridge and turning its RSSI into a level, which updateSignalGrid maps to one of
 * the xinhao drawables. A tap writes the tag and its default settings through TagDao and
 * DeviceSettingsDao. It then removes the entry from the list given to the constructor and redraws,
 * so that list is shared with the caller and changed for it.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.ala.R;
import model.TagInfo;
import app.storage.TagDao;
import app.storage.DeviceSettingsDao;
import R.AppUtils;
import beacon.BeaconBridge;
import beacon.BeaconDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索列表数据适配器
 */
public class AddTagAdapter extends BaseAdapter {//设备搜索信息适配器

    String TAG = "DevicesSearchInforAdapter";
    List<TagInfo> _deviceInfoList = new ArrayList<>();
    LayoutInflater inflater;
    final Context mContext;

    /**
     * Keeps the caller's list reference rather than a copy, so rows removed on tap also vanish
     * from the caller's list, and changes the caller makes show after notifyDataSetChanged.
     */
    public AddTagAdapter(List<TagInfo> _deviceinfor, Context mContext) {//有参构造，已搜索到的设备信息和上下文
        this._deviceInfoList = _deviceinfor;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return _deviceInfoList == null ? 0 : _deviceInfoList.size();//返回条目数
    }

    @Override
    public Object getItem(int position) {//获取当前设备
        if (position >= 0 && position < _deviceInfoList.size()) {
            return _deviceInfoList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {//返回当前设备位置
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {//每个条目的过程
        Holder holder;
        // Both values go unchanged to BeaconBridge.rssiToLevelIndex, which turns the tag's current
        // RSSI into the level given to updateSignalGrid.
        int rssiOffset = -60;
        int rssiRange = -107;
        // Rows are recycled: a new row is inflated and its views looked up once into a Holder
        // stored as the view tag, and later calls reuse that Holder and only rebind data.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_search_tag_list, null);
            holder = new Holder();
            holder.rl_add = (RelativeLayout) convertView.findViewById(R.id.rl_add);//整个搜索列表的大布局
            holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_tagList_devices_logo);//标签图标
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_tagList_name);//标签名称
            holder.tv_mac = (TextView) convertView.findViewById(R.id.tv_tagList_mac);//标签地址
            holder.iv_signal = (ImageView) convertView.findViewById(R.id.iv_search_tag_signal);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        TagInfo deviceInfo;
        // An out-of-range position binds an empty TagInfo instead of throwing, so the row still
        // draws with default fields.
        if (position >= 0 && position < _deviceInfoList.size()) {
            deviceInfo = _deviceInfoList.get(position);
        } else {
            deviceInfo = new TagInfo();
        }
        BeaconDevice tag = BeaconBridge.getBeacon(deviceInfo.mac);

        // With no beacon found for this mac, the icon falls back to xinhao_0, the same image
        // updateSignalGrid gives for any level outside 1 to 5.
        if (tag != null) {

            int rssiLevel = BeaconBridge.rssiToLevelIndex(rssiOffset, (float) rssiRange, tag.getRssi());
            holder.iv_signal.setImageResource(updateSignalGrid(rssiLevel));

        } else {
            holder.iv_signal.setImageResource(R.drawable.xinhao_0);
        }

        holder.tv_name.setText(deviceInfo.name);//设置标签名称
        // The mac text is set only for in-range positions; otherwise a recycled row keeps the text
        // it showed before.
        if (position >= 0 && position < _deviceInfoList.size()) {
            holder.tv_mac.setText(_deviceInfoList.get(position).mac);//扫描到的设备地址
        }
        holder.iv_logo.setImageBitmap(AppUtils.loadCropPhoto(mContext, deviceInfo.mac));

        // Captured as final so the click listener refers to the entry bound now; each getView call
        // replaces the listener, so a recycled row never acts on its old entry.
        final TagInfo thisDeviceInfo = deviceInfo;
        holder.rl_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks make a repeat tap harmless: an already-saved tag is neither inserted
                // again nor re-enabled, and default settings are created only when none exist for
                // the mac.
                if (!TagDao.exists(thisDeviceInfo.mac)) {//标签不存在
                    TagDao.insert(thisDeviceInfo);//添加设备到数据库
                    BeaconBridge.setBeaconEnabled(thisDeviceInfo.mac, true);
                }

                if (!DeviceSettingsDao.exists(thisDeviceInfo.mac)) {//配置表不存在
                    DeviceSettingsDao.createDefault(thisDeviceInfo.mac);//创建并插入默认设置
                }

                // Removing the entry from the shared list drops getCount by one, and
                // notifyDataSetChanged then redraws the list without this row.
                _deviceInfoList.remove(thisDeviceInfo);//从搜索信息中移除当前设备
                notifyDataSetChanged();//刷新界面
                Toast.makeText(mContext, mContext.getString(R.string.add_tag_tag_is_added), Toast.LENGTH_SHORT).show();
            }
        });

        return convertView;
    }

    /**
     * Maps a level to its icon: 1 to 5 select xinhao_1 to xinhao_5, and any other value, such as 0
     * or a negative, keeps xinhao_0. For example, a level of 3 returns xinhao_3.
     */
    private int updateSignalGrid(int grid) {
        int resId = R.drawable.xinhao_0;
        switch (grid) {
            case 1:
                resId = R.drawable.xinhao_1;
                break;
            case 2:
                resId = R.drawable.xinhao_2;
                break;
            case 3:
                resId = R.drawable.xinhao_3;
                break;
            case 4:
                resId = R.drawable.xinhao_4;
                break;
            case 5:
                resId = R.drawable.xinhao_5;
                break;
        }
        return resId;
    }

    /**
     * Caches a row's child views so getView looks them up only once per inflated row.
     */
    class Holder {
        RelativeLayout rl_add;
        ImageView iv_logo;
        ImageView iv_signal;
        TextView tv_name;
        TextView tv_mac;
    }
}
