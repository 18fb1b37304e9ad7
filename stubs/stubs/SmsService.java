/*
 * SmsService: a stand-in for the phone's SMS service (the "isms" system service), which Robolectric lacks.
 *
 * Registered with ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService()), it reports one SIM,
 * so the framework's own SmsManager code (divideMessage, send) runs; it counts the messages sent (the framework asks
 * for the SIM once per message). Robolectric's ShadowSmsManager keeps the last one.
 */
package stubs;

import com.android.internal.telephony.ISmsImplBase;

public class SmsService extends ISmsImplBase {
    public int messages;

    @Override
    public int getPreferredSmsSubscription() {
        messages++;
        return 1;
    }

    @Override
    public boolean isImsSmsSupportedForSubscriber(int subId) {
        return false;
    }
}
