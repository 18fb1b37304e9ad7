/*
 * When opened as the root of its task, relaunches the main activity's class with this intent's
 * extras plus an open-DFU flag. In every case it then finishes itself.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

class NotificationActivity extends Activity {

    /**
     * This must be set before a root launch, because its class is the relaunch target.
     */
    static Activity _mainActivity = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(this.isTaskRoot()) {
            Intent intent = new Intent(this, _mainActivity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("cn.dalbenor.lib.bluetooth.dfu.extra.open_dfu", true);
            startActivity(intent);
        }

        finish();
    }
}
