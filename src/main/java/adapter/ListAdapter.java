/*
 * Lists ring names with a radio button each and keeps one selected name. Tapping a row or its
 * radio plays that ring, or stops playback for the mute entry, and makes it the selected one.
 * Selection lives only in _selectedRingName, and each redraw checks the radio whose name equals
 * it, so the checked state is rebuilt from that field rather than kept in recycled views.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import model.Constants;
import R.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 铃声列表数据适配器
 */
public class ListAdapter extends BaseAdapter {
    List<String> _ringNames = new ArrayList<>();
    /**
     * Public so other code can read or set the choice; a name not in the list leaves every radio
     * unchecked.
     */
    public String _selectedRingName;
    LayoutInflater inflater;
    Context mContext;

    public ListAdapter(List<String> ringNames, String _selectedRingName, Context mContext) {
        this.mContext = mContext;
        this._ringNames = ringNames;
        this._selectedRingName = _selectedRingName;
    }

    @Override
    public int getCount() {
        return _ringNames == null ? 0 : _ringNames.size();
    }

    @Override
    public Object getItem(int position) {
        return _ringNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_ringing_list, null);//打开铃声条目布局
            holder = new Holder();
            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
            holder.tv_rings_name = (TextView) convertView.findViewById(R.id.tv_rings_name);
            holder.rbtn = (RadioButton) convertView.findViewById(R.id.rbtn_select_ringing);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        //数据赋值
        if (position >= 0 && position < _ringNames.size()) {
            final String ringName = _ringNames.get(position);
            holder.tv_rings_name.setText(ringName);
            // Set on every bind because rows are recycled, or a stale check from another row would
            // show. With names A, B, C and selection B, only the second row is checked.
            holder.rbtn.setChecked(ringName.equals(_selectedRingName));
            //(点击条目)设置播放回调并刷新
            View.OnClickListener onRingClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Constants.modeMute is listed like a ring, but choosing it only stops
                    // SoundPlayer instead of playing anything.
                    if (ringName.equals(Constants.modeMute)) {
                        SoundPlayer.stop();//停止播放
                    } else {
                        SoundPlayer.playNamed(ringName, false);//播放铃声
                    }
                    _selectedRingName = ringName;
                    // Redraws all rows so the old radio is cleared and the new one checked;
                    // tapping C while B is selected leaves only C checked.
                    notifyDataSetChanged();
                }
            };
            //(点击左边的radio)设置播放回调并刷新
            holder.rbtn.setOnClickListener(onRingClick);
            //(点击条目)设置上面的方法
            holder.relativeLayout.setOnClickListener(onRingClick);
        }

        return convertView;
    }

    class Holder {
        RelativeLayout relativeLayout;
        TextView tv_rings_name;
        RadioButton rbtn;
    }

}
