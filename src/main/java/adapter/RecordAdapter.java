/*
 * Lists lost-tag records for Activity_LocationRecords, showing each one's time, date and address,
 * and highlights the single record currently shown on the map. A tap asks the activity to show
 * that record; setShowMark then sets shownOnMap on the tapped record and clears it on every other.
 * notifyDataSetChanged redraws so the icon and tinted background move to that row. The shownOnMap
 * flags in the shared records list therefore hold the selection, and getView reads them back.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.Activity_LocationRecords;
import model.LostRecord;

import java.util.List;

/**
 * 丢失标签记录列表
 * 在LocationRecords Activity的ListView中调用
 */
public class RecordAdapter extends BaseAdapter {
    private Context _mContext;
    private List<LostRecord> _losts;
    /**
     * Held so a row tap can call showRecord on the activity that owns the list.
     */
    private Activity_LocationRecords _activity_locationRecords;

    /**
     * @param mListLostInfo 数据源
     * @param mContext      上下文
     */
    public RecordAdapter(List<LostRecord> mListLostInfo, Context mContext, Activity_LocationRecords activity_LocationRecords) {
        _losts = mListLostInfo;
        _mContext = mContext;
        this._activity_locationRecords = activity_LocationRecords;
    }

    /**
     * 返回丢失记录条目数
     *
     * @return 丢失记录条数
     */
    @Override
    public int getCount() {

        return _losts == null ? 0 : _losts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(_mContext, R.layout.item_lost_list, null);
            holder = new Holder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_item_lost_list_time);//标签信息
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_item_lost_list_date);//标签丢失日期
            holder.tv_address = (TextView) convertView.findViewById(R.id.tv_item_lost_list_address);//标签丢失位置信息
            holder.ll_border = (LinearLayout) convertView.findViewById(R.id.ll_lost_list);//Item边框线性布局
            holder.iv_tag = (ImageView) convertView.findViewById(R.id.iv_map_lost_list_tag);//标签图标
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if (position >= 0 && position < _losts.size()) {
            holder.tv_time.setText(_losts.get(position).formatTime());
            holder.tv_date.setText(_losts.get(position).formatDate());
            holder.tv_address.setText(_losts.get(position).address);

            //判断当前Item是否显示图标
            if (_losts.get(position).shownOnMap) {
                holder.iv_tag.setVisibility(View.VISIBLE);
                holder.ll_border.setBackgroundColor(_mContext.getResources().getColor(R.color.theme_color_light));
            } else {
                holder.iv_tag.setVisibility(View.INVISIBLE);
                holder.ll_border.setBackgroundColor(0);
            }
            holder.ll_border.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showRecord runs first; if it or a later step throws, the exception is caught
                    // and ignored and the remaining steps are skipped.
                    try {
                        //在地图中显示当前标签最后位置
                        _activity_locationRecords.showRecord(position);
                        //设置当前条目为显示
                        setShowMark(position);
                        //更新显示
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                    }
                }
            });

        }
        return convertView;
    }

    class Holder {
        TextView tv_time;
        TextView tv_date;
        TextView tv_address;
        LinearLayout ll_border;
        ImageView iv_tag;
    }

    /**
     * 设置条目的状态，判断当前条目是否显示和其他条目的隐藏
     *
     * @param position 当前位置
     */
    private void setShowMark(int position) {
        // Walks every record so exactly one flag is true when position is in range. For three
        // records and position 1 the flags become false, true, false; an out-of-range position
        // clears them all.
        for (int i = 0; i < _losts.size(); i++) {
            if (i == position) {
                _losts.get(position).shownOnMap = true;
            } else {
                _losts.get(i).shownOnMap = false;
            }
        }
    }
}
