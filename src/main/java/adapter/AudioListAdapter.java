/*
 * Shows one row per recording, with its name, duration and creation time, and opens
 * Activity_audioPlay for the recording tapped. The list passed to the constructor is kept by
 * reference, so the rows follow that list after notifyDataSetChanged.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.record_audio.Activity_audioPlay;
import model.AudioFile;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc: 录音列表数据适配器
 */
public class AudioListAdapter extends BaseAdapter {
    List<AudioFile> mListMediaFile = new ArrayList<>();
    LayoutInflater inflater;
    Context mContext;

    public AudioListAdapter(List<AudioFile> mListMediaFile, Context mContext) {
        this.mListMediaFile = mListMediaFile;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mListMediaFile == null ? 0 : mListMediaFile.size();//录音列表判空，返回录音条目数
    }

    @Override
    public Object getItem(int position) {
        // Requires 0 <= position < getCount(); no bounds check is made here, so List.get throws
        // outside that range.
        return mListMediaFile.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled row reuses the Holder saved in its tag; only a new row is inflated and has
        // its views looked up.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.activity_record_list_item, null);//打开录音条目布局
            holder = new Holder();
            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_long_time = (TextView) convertView.findViewById(R.id.tv_long_time);
            holder.tv_record_date = (TextView) convertView.findViewById(R.id.tv_record_date);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Text and the click listener are set only for in-range positions, so a recycled row
        // outside that range keeps its old contents and listener.
        if (position >= 0 && position < mListMediaFile.size()) {
            holder.tv_name.setText(mListMediaFile.get(position).getName());
            holder.tv_long_time.setText(mListMediaFile.get(position).getDuration());
            holder.tv_record_date.setText(mListMediaFile.get(position).getCreateTime());

            // A new listener replaces the old one on each bind, so a recycled row opens the
            // recording now at its position.
            holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, Activity_audioPlay.class);//跳转到录音播放页面
                    // The player gets only the file path, under the key recordFilePath; the list
                    // entry is read at tap time, so it uses whatever item sits at this position
                    // then.
                    intent.putExtra("recordFilePath", mListMediaFile.get(position).getPath());
                    mContext.startActivity(intent);
                }
            });
        }
        return convertView;
    }

    class Holder {
        RelativeLayout relativeLayout;
        TextView tv_name;
        TextView tv_long_time;
        TextView tv_record_date;
    }
}
