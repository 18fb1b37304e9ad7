/*
 * Custom title bar that inflates its layout into itself and keeps references to the left button
 * area, its image, the title and the right area. The setters act on those views directly: they
 * show or hide the left and right areas, set the left icon and the title, and attach a click
 * listener to the whole left area.
 */
package cn.dalbenor.ala.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;

/**
 * Title bar: a left button layout, a title and a right part.
 */
public class ActionBar extends RelativeLayout {
    RelativeLayout leftLayout;
    ImageView leftImage;
    TextView titleView;
    RelativeLayout rightLayout;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true puts the inflated views under this RelativeLayout, which is why the
        // findViewById calls below find them on this view.
        LayoutInflater.from(context).inflate(R.layout.view_action_bar, this, true);
        leftLayout = findViewById(R.id.id_left_layout);
        leftImage = findViewById(R.id.id_left_image);
        titleView = findViewById(R.id.id_title);
        rightLayout = findViewById(R.id.id_right_layout);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setLeftGongOrVisibility(int visibility) {
        leftLayout.setVisibility(visibility);
    }

    public void setLeftImage(int resId) {
        leftImage.setImageResource(resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setRightGongOrVisibility(int visibility) {
        rightLayout.setVisibility(visibility);
    }

    public void setLeftLayoutListenner(OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }
}
