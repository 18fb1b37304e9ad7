/*
 * Offers a fixed choice of two maps, GoogleMap and GaodeMap, each row with a radio button, and
 * records the one picked in _selectedMapName. Tapping a radio walks up to its row and the
 * ListView, checks that row's radio and unchecks the others, then stores the row's text as the
 * selection.
 */
package cn.dalbenor.ala.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;

/**
 * 地图的数据适配器
 */
public class Adapter_mapList extends BaseAdapter {
    Context mContext;
    public String _selectedMapName;

    public Adapter_mapList(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int getCount() {//地图数量
        // Fixed at two rows, matching the two names getItem returns.
        return 2;
    }

    @Override
    public Object getItem(int position) {//获取当前位置的地图名称
        // Only position 0 gives GoogleMap; every other position, out-of-range ones included, gives
        // GaodeMap.
        if (position == 0) {
            return "GoogleMap";
        }
        return "GaodeMap";
    }

    @Override
    public long getItemId(int position) {//返回当前地图位置
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_map_list, null);//打开item_map_list布局
            holder = new Holder();
            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
            holder.tv_map_name = (TextView) convertView.findViewById(R.id.tv_map_name);
            holder.rbtn = (RadioButton) convertView.findViewById(R.id.rbtn_select_map);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // getView sets only the name, not the radio's checked state, so checks exist only through
        // the click handler below.
        holder.tv_map_name.setText(getItem(position).toString());

        holder.rbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the layout nesting: the radio's parent's parent is the row view
                // returned by getView, and that row's parent is the ListView.
                View clickedRow = (View) v.getParent().getParent();

                ListView listView = (ListView) clickedRow.getParent();

                // Only rows currently attached to the ListView are visited, and each must carry
                // the Holder set in getView as its tag.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    Holder holder = (Holder) child.getTag();
                    holder.rbtn.setChecked(child == clickedRow); // child == clickedRow 即被点击的条目

                    if (child == clickedRow) {
                        // The selection is the row's displayed text, so it is always one of the
                        // names getItem returns.
                        _selectedMapName = holder.tv_map_name.getText().toString();
                    }
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    class Holder {
        RelativeLayout relativeLayout;
        TextView tv_map_name;
        RadioButton rbtn;
    }

}
