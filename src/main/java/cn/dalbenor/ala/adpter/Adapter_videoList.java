/*
 * Binds a list of AudioFile records to list rows, showing each file's name, duration and creation
 * time. Row views are recycled through a Holder kept as the view's tag, so each view's child
 * lookups happen only when the view is first inflated.
 */
package cn.dalbenor.ala.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import model.AudioFile;

import java.util.ArrayList;
import java.util.List;

public class Adapter_videoList extends BaseAdapter {
    List<AudioFile> mListMediaFile ;
    Context mContext;
    LayoutInflater inflater;

    /**
     * The adapter keeps a reference to the caller's list; later changes to it appear after
     * notifyDataSetChanged.
     */
    public Adapter_videoList(List<AudioFile> listMediaFile, Context context){
        mListMediaFile = new ArrayList<>();
        mListMediaFile = listMediaFile;
        mContext = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than throwing.
        return mListMediaFile == null ? 0 : mListMediaFile.size();
    }

    @Override
    public Object getItem(int position) {
        return mListMediaFile.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if(convertView == null) {
            convertView = View.inflate(mContext, R.layout.activity_record_list_item, null);
            holder = new Holder();
            holder.relativeLayout = convertView.findViewById(R.id.relativeLayout);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_long_time = convertView.findViewById(R.id.tv_long_time);
            holder.tv_record_date = convertView.findViewById(R.id.tv_record_date);
            convertView.setTag(holder);
        }else {
            holder = (Holder) convertView.getTag();
        }
        // Out-of-range positions leave the recycled row's text unchanged.
        if (position >= 0 && position < mListMediaFile.size())
        {
            holder.tv_name.setText(mListMediaFile.get(position).getName());
            holder.tv_long_time.setText(mListMediaFile.get(position).getDuration());
            holder.tv_record_date.setText(mListMediaFile.get(position).getCreateTime());
        }
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return convertView;
    }

    /**
     * Cached child views of one row.
     */
    class Holder {
        RelativeLayout relativeLayout;
        TextView tv_name;
        TextView tv_long_time;
        TextView tv_record_date;
    }
}
