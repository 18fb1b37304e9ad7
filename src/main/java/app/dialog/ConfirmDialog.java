/*
 * Centered two-button dialog that reports the pressed button to a ConfirmListener and then closes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    ConfirmListener listener;

    public interface ConfirmListener {

        void onConfirm();

        void onCancel();

    }

    /**
     * The listener is called without a null check, so it must be non-null.
     */
    public ConfirmDialog(Context context, int themeResId, ConfirmListener listener) {

        super(context, themeResId);
        this.listener = listener;

    }

    /**
     * Width is written into the window's layout params, in pixels or as a LayoutParams constant
     * such as MATCH_PARENT.
     */
    public void setDialogWidth(int width) {

        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;//设置Dialog宽度
        window.setAttributes(layoutParams);
    }

    /**
     * The callback runs before dismiss, so the dialog is still showing while it executes; clicks
     * from other views do nothing.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.id_cancel) {

            listener.onCancel();

            this.dismiss();

        } else if (v.getId() == R.id.id_confirm) {

            listener.onConfirm();

            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons exist only once this layout is set, so they are wired here on creation.
        setContentView(R.layout.dialog_confirm);

        findViewById(R.id.id_cancel).setOnClickListener(this);
        findViewById(R.id.id_confirm).setOnClickListener(this);

        setCancelable(true);
        Window window = getWindow();

        window.setGravity(Gravity.CENTER);
    }
}
