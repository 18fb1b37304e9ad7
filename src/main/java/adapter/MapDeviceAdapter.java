/*
 * Shows one row per lost-tag record with its address, a running number, the device name, the
 * record's time and the device's cropped photo loaded by mac. The records list is held by
 * reference, and rows are rebuilt from it on each bind.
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

import cn.dalbenor.ala.R;
import model.LostRecord;

import R.AppUtils;

import java.util.List;

/**
 * @desc: LostTag记录列表
 */
public class MapDeviceAdapter extends BaseAdapter {
    List<LostRecord> _losts;
    LayoutInflater inflater;
    Context mContext;

    public MapDeviceAdapter(List<LostRecord> mListLostInfo, Context mContext) {
        _losts = mListLostInfo;
        this.mContext = mContext;
    }

    /**
     * 获取LostTag位置条目数
     */
    @Override
    public int getCount() {
        return _losts == null ? 0 : _losts.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds check here: position must lie between 0 and getCount() - 1.
        return _losts.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Views are looked up once per inflated row and cached in a Holder stored as the view tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.activity_lost_list_item, null);
            holder = new Holder();
            holder.rl_location_infor = (RelativeLayout) convertView.findViewById(R.id.rl_location_infor);
            holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            holder.tv_devices_name = (TextView) convertView.findViewById(R.id.tv_tagList_name);
            holder.tv_lost_time = (TextView) convertView.findViewById(R.id.tv_lost_time);
            holder.iv_devices_logo = (ImageView) convertView.findViewById(R.id.iv_tagList_devices_logo);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Data is bound only for in-range positions; otherwise a recycled row keeps its earlier
        // values.
        if (position >= 0 && position < _losts.size()) {
            holder.tv_address.setText(_losts.get(position).address);
            // The count is the 1-based position, so the first row shows 1 and the fifth shows 5;
            // it follows list order, not any field of the record.
            holder.tv_count.setText((position + 1) + "");
            holder.tv_devices_name.setText(_losts.get(position).getDeviceName());
            // Date.toLocaleString formats with the device's default locale, so the shown text
            // varies with that setting.
            holder.tv_lost_time.setText(_losts.get(position).getDate().toLocaleString());
            holder.iv_devices_logo.setImageBitmap(AppUtils.loadCropPhoto(mContext, _losts.get(position).mac));
        }
        holder.rl_location_infor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class Holder {
        RelativeLayout rl_location_infor;
        ImageView iv_devices_logo;
        TextView tv_devices_name;
        TextView tv_address;
        TextView tv_lost_time;
        TextView tv_count;
    }
}
