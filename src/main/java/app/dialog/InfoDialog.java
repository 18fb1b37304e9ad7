/*
 * Centered message dialog with a title, an icon, an optional extra area holding a checkbox, and
 * confirm and cancel buttons. Views are inflated and bound in the constructor, so setters work
 * before show. A button press reports to the optional InfoListener and then closes, and every
 * dismiss call also reports onDismissed.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoDialog extends Dialog implements View.OnClickListener {

    private TextView messageView, titleView;
    private ImageView iconView;
    private LinearLayout extraLayout;
    private Button confirmButton, cancelButton;

    private CheckBox checkBox;
    private InfoListener listener;

    public interface InfoListener {

        void onConfirm(boolean isCheck);

        void onCancel();

        void onDismissed();
    }

    /**
     * The listener may be null; each callback checks for that.
     */
    public InfoDialog(Context context, InfoListener listener, int themeResId) {

        super(context, themeResId);
        // Binding here lets setTexts, setIconResource and the visibility setters be called right
        // after construction.
        bindViews(context);
        this.listener = listener;
    }

    private void bindViews(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_info, null);
        setContentView(view);

        cancelButton = findViewById(R.id.id_di_cancel);
        confirmButton = findViewById(R.id.id_di_confirm);
        messageView = findViewById(R.id.id_di_message);
        titleView = findViewById(R.id.id_di_title);
        iconView = findViewById(R.id.id_di_icon);
        extraLayout = findViewById(R.id.id_di_extra_layout);
        checkBox = findViewById(R.id.id_di_checkbox);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }


    /**
     * GONE frees the extra area's space, unlike INVISIBLE.
     */
    public void setExtraVisible(boolean visible) {

        extraLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideCancelButton() {

        cancelButton.setVisibility(View.GONE);
    }

    public void setDialogWidth(int width) {

        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;//设置Dialog宽度
        window.setAttributes(layoutParams);
    }

    @Override
    public void dismiss() {

        // Runs on every dismiss, including after onConfirm or onCancel, so a confirm press yields
        // onConfirm and then onDismissed.
        if (listener != null) {

            listener.onDismissed();
        }

        super.dismiss();
    }

    public void setIconResource(int resourceId) {

        // The image is set as the view's background, so it is scaled to the view bounds.
        iconView.setBackgroundResource(resourceId);
    }

    public void setTexts(String title, String message) {

        titleView.setText(title);
        messageView.setText(message);
    }

    public void onClick(View v) {

        if (v.getId() == R.id.id_di_confirm) {

            if (listener != null) {

                // Passes the checkbox state even when the extra area is hidden.
                listener.onConfirm(checkBox.isChecked());
            }

            this.dismiss();

        } else if (v.getId() == R.id.id_di_cancel) {

            if (listener != null) {


                listener.onCancel();
            }

            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setCancelable(true);

        Window window = getWindow();

        window.setGravity(Gravity.CENTER);
    }

    /**
     * Listener-less variant with the cancel button hidden, so confirm just closes the dialog.
     */
    public InfoDialog(Context context, int themeResId) {

        super(context, themeResId);
        bindViews(context);
        this.listener = null;
        cancelButton.setVisibility(View.GONE);
    }
}
