/*
 * Bottom-anchored picker offering album, camera and cancel; each press records the choice and
 * reports it to PhotoChoiceListener, leaving closing to the listener.
 */
package app.dialog;

import cn.dalbenor.ala.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class PhotoPickDialog extends Dialog implements View.OnClickListener {

    private PickSource selectedSource;
    private RelativeLayout albumButton, cameraButton, cancelButton;
    private PhotoChoiceListener listener;

    /**
     * CANCEL is reported only for the cancel button; closing by back press or outside touch calls
     * no listener here.
     */
    public enum PickSource {
        CAMERA,
        ALBUM,
        CANCEL
    }

    public interface PhotoChoiceListener {
        void onSourceSelected(PickSource source);
    }

    /**
     * The listener is called without a null check, so it must be non-null.
     */
    public PhotoPickDialog(Context context, PhotoChoiceListener listener, int themeRes) {

        super(context, themeRes);

        this.listener = listener;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_photo, null);
        setContentView(view);

        bindViews();
    }

    private void bindViews() {

        albumButton = findViewById(R.id.dp_album);
        cameraButton = findViewById(R.id.dp_camera);
        cancelButton = findViewById(R.id.dp_cancel);

        cancelButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
    }

    /**
     * Width is in pixels or a LayoutParams constant.
     */
    public void setDialogWidth(int width) {

        Window window = this.getWindow();

        WindowManager.LayoutParams layoutParams = window.getAttributes();

        layoutParams.width = width;

        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.dp_album) {

            this.selectedSource = PickSource.ALBUM;

        } else if (v.getId() == R.id.dp_camera) {

            this.selectedSource = PickSource.CAMERA;

        } else if (v.getId() == R.id.dp_cancel) {

            this.selectedSource = PickSource.CANCEL;
        }

        // Reached for any of the three buttons; the dialog stays open, so the listener must
        // dismiss it if needed.
        listener.onSourceSelected(selectedSource);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Touching outside or pressing back closes the dialog.
        setCanceledOnTouchOutside(true);

        setCancelable(true);

        Window window = getWindow();

        window.setGravity(Gravity.BOTTOM);

        // Uses bottomAnimStyle for the window's enter and exit animations.
        window.setWindowAnimations(R.style.bottomAnimStyle);
    }
}
