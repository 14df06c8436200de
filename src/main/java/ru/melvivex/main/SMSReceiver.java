/*
 * Handles incoming-SMS broadcasts. It joins the message parts into one body and matches the sender
 * against the four numbers stored in "IPROPrefs". On a match it stores the number and body through
 * Utils, shows two toasts and posts a notification. Tapping the notification opens MainActivity
 * with the RESULT_NUMBER, SMS_BODY and SMS_DEVICE extras, which MainActivity then passes on to
 * EnterActivity. Messages from other senders are dropped after parsing.
 */
package ru.melvivex.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ru.melvivex.main.utils.Utils;

public class SMSReceiver extends BroadcastReceiver {
    /**
     * The broadcast action that this receiver handles; it is compared without regard to case.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TESTGUARD4", "Entered receiver");
        if(intent != null && intent.getAction() != null)
            Answers.getInstance().logCustom(new CustomEvent(String.format("Receiver Intent: %s", intent.getAction())));

        if(intent != null && intent.getAction() != null && ACTION.compareToIgnoreCase(intent.getAction())==0)
        {
            Log.d("TESTGUARD4", "Getting message data");
            // Declared outside the loop so that the part parsed last is still available after the
            // loop for reading the sender.
            SmsMessage message = null;
            // A long SMS comes as several PDUs, one part each; the body is their parts in order.
            String bodyText = "";
            for (Object pdu : (Object[]) intent.getExtras().get("pdus")) {
                // From Android 6.0 (API 23) the PDU format is taken from the "format" extra and
                // passed to the two-argument createFromPdu. Older versions use the one-argument
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d("TESTGUARD4", "Above 6.0");
                    String format = intent.getStringExtra("format");
                    Log.d("TESTGUARD4", String.format("Format PDU: %s", format));
                    message = SmsMessage.createFromPdu((byte[]) pdu, format);
                } else {
                    Log.d("TESTGUARD4", "Below 6.0");
                    message = SmsMessage.createFromPdu((byte[]) pdu);
                }
                bodyText += message.getMessageBody();
            }
            // The sender is read from the last parsed part.
            String sms_from = message.getDisplayOriginatingAddress();
            Log.d("TESTGUARD4", String.format("Phone: %s", sms_from));
            SharedPreferences prefs = context.getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);
            // The default "" for each missing key keeps every compare call below supplied with a
            // string argument.
            final String device1PrimaryNumber = prefs.getString("Device1PrimaryNumber", "");
            final String device1SecondaryNumber = prefs.getString("Device1SecondaryNumber", "");
            final String device2PrimaryNumber = prefs.getString("Device2PrimaryNumber", "");
            final String device2SecondaryNumber = prefs.getString("Device2SecondaryNumber", "");
            Log.d("TESTGUARD4", "Comparing available numbers");
            String resultNumber = "";
            short fromDevice = -1;
            // Checks in a fixed order (primary 1, primary 2, secondary 1, secondary 2) and the
            // first match wins. The result records the stored number, not the raw sender, together
            // with its device. PhoneNumberUtils.compare matches loosely, so formatting differences
            // between the sender and the stored number do not block a match.
            if (PhoneNumberUtils.compare(context, sms_from, device1PrimaryNumber)) {
                Log.d("TESTGUARD4", "primary1");
                resultNumber = device1PrimaryNumber;
                fromDevice = 1;
            } else if (PhoneNumberUtils.compare(context, sms_from, device2PrimaryNumber)) {
                Log.d("TESTGUARD4", "primary2");
                resultNumber = device2PrimaryNumber;
                fromDevice = 2;
            } else if (PhoneNumberUtils.compare(context, sms_from, device1SecondaryNumber)) {
                Log.d("TESTGUARD4", "secondary1");
                resultNumber = device1SecondaryNumber;
                fromDevice = 1;
            } else if (PhoneNumberUtils.compare(context, sms_from, device2SecondaryNumber)) {
                Log.d("TESTGUARD4", "secondary2");
                resultNumber = device2SecondaryNumber;
                fromDevice = 2;
            }

            Log.d("TESTGUARD4", String.format("sms_from: %s", sms_from));
            Log.d("TESTGUARD4", String.format("resultNumber: %s", resultNumber));

            // Only an SMS from a configured number goes further; every other SMS ends here with
            // nothing shown.
            if (!TextUtils.isEmpty(resultNumber)) {
                Log.d("TESTGUARD4", "Message from device");

                // The matched number and the joined body are also handed to Utils.smsNumber and
                // Utils.smsMessage.
                Utils.smsNumber.set(resultNumber);

                Utils.smsMessage.set(bodyText);

                Toast.makeText(context, String.format("SMS прочитана часовым! %s", bodyText), Toast.LENGTH_SHORT).show();
                Log.d("TESTGUARD4", String.format("Message: %s", bodyText));

                Intent mainActivityIntent = new Intent(context, MainActivity.class);
                mainActivityIntent.putExtra("RESULT_NUMBER", resultNumber);
                mainActivityIntent.putExtra("SMS_BODY", bodyText);
                mainActivityIntent.putExtra("SMS_DEVICE", fromDevice);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
                // replaces its extras, so a tap always delivers the latest SMS.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Context appContext = context.getApplicationContext();

                Log.d("TESTGUARD4", "Showing notification");

                // Built with the application context. setAutoCancel removes the notification once
                // it is tapped.
                Notification notification = new NotificationCompat.Builder(appContext)
                        .setContentTitle("Пришло сообщение от прибора")
                        .setContentText(bodyText)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true)
                        .build();

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is fixed, so each new device SMS replaces the previous
                // notification instead of adding another.
                notificationManager.notify(R.mipmap.ic_launcher, notification);

                Toast.makeText(context, "Пришло сообщение от прибора!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
