/*
 * Centered text-entry dialog. It opens with the initial text selected and the keyboard shown,
 * hands the typed text to InputListener on confirm, and hides the keyboard when closing.
 */
package app.dialog;

import cn.dalbenor.ala.R;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InputDialog extends Dialog implements View.OnClickListener {

    private InputListener listener;
    private String initialText;
    Context context;
    private EditText inputField;

    public interface InputListener {

        void onSubmit(String input);
    }

    /**
     * Layout and views are set in the constructor so onCreate can fill the field.
     */
    public InputDialog(Context context, int themeResId, String initialText, InputListener listener) {

        super(context, themeResId);

        this.listener = listener;
        this.initialText = initialText;

        this.context = context;

        setContentView(R.layout.dialog_input);

        bindViews();
    }

    private void bindViews() {

        findViewById(R.id.id_dialog_ip_no).setOnClickListener(this);
        findViewById(R.id.id_dialog_ip_yes).setOnClickListener(this);
        inputField = findViewById(R.id.id_ip_name);
    }

    /**
     * Sets the width to 85% of the display width, so 1080 px gives 918; height is left as is.
     */
    public void setDialogWidth(AppCompatActivity activity) {

        Window window = this.getWindow();

        Display display = activity.getWindowManager()
                .getDefaultDisplay();

        WindowManager.LayoutParams lp;

        if (window != null) {

            lp = window.getAttributes();

            Point size = new Point(0, 0);

            display.getSize(size);

            int width = size.x;

            lp.width = (int) (width * 0.85);

            window.setAttributes(lp);
        }
    }

    @Override
    public void dismiss() {

        final View view = getCurrentFocus();

        // Hides the keyboard with the focused view's window token before the window goes away; the
        // input field is an EditText, which is a TextView, so it qualifies.
        if (view instanceof TextView) {

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        super.dismiss();
    }

    /**
     * Confirm only calls onSubmit and leaves the dialog open, so the listener decides when to
     * dismiss; cancel closes without any callback.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.id_dialog_ip_yes) {

            String input = inputField.getText().toString();

            listener.onSubmit(input);

        } else if (v.getId() == R.id.id_dialog_ip_no) {

            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setCancelable(true);

        Window window = getWindow();

        window.setGravity(Gravity.CENTER);

        // initialText must be non-null, since its length sets the cursor position below.
        inputField.setText(this.initialText);

        inputField.requestFocus();

        inputField.setSelection(this.initialText.length());

        // selectAll after moving the cursor to the end leaves the whole text selected, so typing
        // replaces it.
        inputField.selectAll();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Forces the soft keyboard to show while the field has focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
