/*
 * Sends a text through the platform's default SmsManager without sent or delivery intents, so no
 * result comes back. getInstance returns one shared sender and ignores its context.
 */
package sms;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SmsSender {

    private static SmsSender instance;

    public static synchronized SmsSender getInstance(Context context) {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    /** Sends the text to the number, in parts when it is longer than one message. */
    public void sendSms(String number, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(text);
        // divideMessage returns a single part for a short text, which then goes out as one plain
        // message.
        if (parts.size() > 1) {
            smsManager.sendMultipartTextMessage(number, null, parts, null, null);
        } else {
            smsManager.sendTextMessage(number, null, text, null, null);
        }
    }
}
