/*
 * Dialog for choosing the alert sound of the device identified by mac. It lists fixed ringtone and
 * mode names, preselects the saved choice through ListAdapter, and on confirm writes the adapter's
 * current selection back through DeviceSettingsDao and into the result view. Both buttons stop any
 * sound playing via SoundPlayer before closing.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import adapter.ListAdapter;
import app.storage.DeviceSettingsDao;
import model.Constants;
import model.DeviceConfig;
import R.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends Dialog implements View.OnClickListener {

    private TextView resultView;

    private ListAdapter adapter = null;

    private List items = new ArrayList();

    private String mac;

    public ListDialog(Context context, int themeResId, String mac) {

        super(context, themeResId);

        this.mac = mac;

        setContentView(R.layout.dialog_list);

        ListView listView = findViewById(R.id.list_view);

        findViewById(R.id.dialog_cancel).setOnClickListener(this);

        findViewById(R.id.dialog_confirm).setOnClickListener(this);

        // Items must be loaded before the adapter is built from the same list.
        loadItems();

        // Defaults to the happy ringtone when no settings exist for this mac.
        String selectedItem = Constants.ringtoneHappy;

        DeviceConfig deviceSetting = DeviceSettingsDao.findByMac(mac);

        if (deviceSetting != null) {

            selectedItem = deviceSetting.alertSound;
        }

        // The adapter gets the list, the preselected name and the context; confirm later reads its
        // _selectedRingName.
        adapter = new ListAdapter(items, selectedItem, context);

        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    private void loadItems() {

        // Clearing first keeps repeated loads from duplicating entries.
        items.clear();

        // Holds 21 entries, 17 ringtone names followed by 4 mode names, shown in this order.
        String[] ringtoneArray = {
                Constants.ringtoneHappy,
                Constants.ringtoneJingle,
                Constants.ringtoneGuitar1,
                Constants.ringtoneGuitar2,
                Constants.ringtonePiano,
                Constants.ringtoneForAlice,
                Constants.ringtoneLittleStar,
                Constants.ringtoneOdeToJoy,
                Constants.ringtoneAlarmSound,
                Constants.ringtoneDrum1,
                Constants.ringtoneStrings1,
                Constants.ringtoneStrings2,
                Constants.ringtoneDontLeaveMe,
                Constants.ringtoneImHere,
                Constants.ringtoneImHome,
                Constants.ringtoneDing,
                Constants.ringtoneSingalLight,
                Constants.modeAntiThief,
                Constants.modeEAlarm,
                Constants.modeRadar,
                Constants.modeMute
        };

        for (String item : ringtoneArray) {

            items.add(item);
        }
    }

    /**
     * Must be set before confirm is pressed, since confirm writes the chosen name into it.
     */
    public void setResultView(TextView textView) {

        resultView = textView;
    }

    /**
     * Sizes the window to 80% of display width and 60% of display height, so 1080×1920 gives
     * 864×1152.
     */
    public void setDialogSize(AppCompatActivity activity) {

        Window window = this.getWindow();

        Display display = activity.getWindowManager()
                .getDefaultDisplay();

        WindowManager.LayoutParams lp;

        lp = window.getAttributes();

        Point size = new Point(0, 0);

        display.getSize(size);

        int width = size.x;

        int height = size.y;

        lp.width = (int) (width * 0.8);

        lp.height = (int) (height * 0.6);

        window.setAttributes(lp);
    }

    /**
     * show and dismiss only delegate to Dialog and add nothing.
     */
    @Override
    public void show() {

        super.show();
    }

    @Override
    public void dismiss() {

        super.dismiss();
    }

    public void onClick(View v) {

        if (v.getId() == R.id.dialog_confirm) {

            // Loads the settings again at confirm time; if none exist for this mac, only the
            // result view changes.
            DeviceConfig deviceSetting = DeviceSettingsDao.findByMac(mac);

            if (deviceSetting != null) {

                deviceSetting.alertSound = adapter._selectedRingName;

                DeviceSettingsDao.update(deviceSetting);
            }

            resultView.setText(adapter._selectedRingName);

            SoundPlayer.stop();

            this.dismiss();

        } else if (v.getId() == R.id.dialog_cancel) {

            SoundPlayer.stop();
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
}
