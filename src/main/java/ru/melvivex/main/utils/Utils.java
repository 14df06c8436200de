/*
 * Sends a text message through the platform SMS manager and logs its send and delivery results,
 * alongside helpers for phone number checks, prefix lookup in a string array and a formatted
 * timestamp. sendSMS registers two one-shot broadcast receivers before handing the message to the
 * radio. It then posts a confirmation toast on the UI thread and clears the shared smsNumber
 * holder. Exceptions on that path end in crash reporting and logcat rather than reaching the
 * caller.
 */
package ru.melvivex.main.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static final String PREFERENCES = "IPROPrefs";

    /**
     * A plus sign followed by 10 to 13 digits and nothing else: "+1234567890" matches, while
     * "1234567890" and "+12345" do not.
     */
    private static Pattern pattern = Pattern.compile("^[+][0-9]{10,13}$");
    /**
     * The same digit rule with no plus allowed, so "1234567890" matches here while "+1234567890"
     * does not.
     */
    private static Pattern patternNoPlus = Pattern.compile("^[0-9]{10,13}$");
    /**
     * These holders are shared across threads. sendSMS clears smsNumber only after the send call
     * returns and the toast is posted, so a failed send leaves it set.
     */
    public static AtomicReference<String> smsNumber = new AtomicReference<>();
    public static AtomicReference<String> smsMessage = new AtomicReference<>();

    /**
     * matches() needs the whole input to fit, so spaces, dashes or trailing text make the result
     * false.
     */
    public static boolean isPhoneNumberValid(CharSequence number){
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }

    public static boolean isPhoneNumberValidNoPlus(CharSequence number){
        Matcher matcher = patternNoPlus.matcher(number);
        return matcher.matches();
    }


    public static void sendSMS(final String phoneNumber, final String msg, final Context context) {
        try {
            Log.i("GUARD4", "Getting SMS manager");
            SmsManager smsManager = SmsManager.getDefault();
            Log.i("GUARD4", String.format("Utils: sending sms %s to number %s", msg, phoneNumber));

            String SENT = "SMS_SENT";
            String DELIVERED = "SMS_DELIVERED";

            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
                    new Intent(SENT), 0);

            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                    new Intent(DELIVERED), 0);

            // Logs the send outcome. Result codes not listed produce no log line but still lead to
            // unregistering.
            BroadcastReceiver sendReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Log.i("GUARD4", "SENDRECEIVER: Succesfully sent sms to " + phoneNumber);
                            break;
                        case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            Log.i("GUARD4", "SENDRECEIVER:RESULT_ERROR_GENERIC_FAILURE");
                            break;
                        case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
                            Log.i("GUARD4", "SENDRECEIVER: RESULT_ERROR_NO_SERVICE");
                            break;
                        case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
                            Log.i("GUARD4", "SENDRECEIVER: RESULT_ERROR_NULL_PDU");
                            break;
                        case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
                            Log.i("GUARD4", "RESULT_ERROR_RADIO_OFF");
                            break;
                    }
                    // The receiver removes itself after its first report; an exception from
                    // unregistering, such as for a receiver already removed, is swallowed.
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {

                    }
                }
            };
            // The receiver is registered before sendTextMessage so that a quickly arriving report
            // is not missed.
            context.registerReceiver(sendReceiver, new IntentFilter(SENT));

            BroadcastReceiver deliverReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only OK and canceled delivery results are logged.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Log.i("GUARD4", "DELIVERED");
                            break;
                        case Activity.RESULT_CANCELED:
                            Log.i("GUARD4", "NOT DELIVERED");
                            break;
                    }
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {

                    }
                }
            };
            context.registerReceiver(deliverReceiver, new IntentFilter(DELIVERED));

            try {
                smsManager.sendTextMessage(phoneNumber, null, msg, sentPI, deliveredPI);
            } catch (RuntimeException e) {
                // A message that was not sent gets no report, so its receivers are not kept.
                context.unregisterReceiver(sendReceiver);
                context.unregisterReceiver(deliverReceiver);
                throw e;
            }
            Log.i("GUARD4", "Sms messanger done");

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("GUARD4", "Utils: making toast about sent sms");
                    Toast.makeText(context, String.format("SMS: %s отправлена на номер %s", msg, phoneNumber), Toast.LENGTH_SHORT).show();
                }
            });
            Log.i("GUARD4", "nulling number");
            smsNumber.set(null);
        } catch (Exception ex) {
            Answers.getInstance().logCustom(new CustomEvent("Send sms exception happened sending to number " + phoneNumber));
            Crashlytics.logException(ex);
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            String stackTrace = writer.toString();
            Log.d("GUARD4", stackTrace);
        }
    }

    /**
     * Returns the index of the first element that starts with the prefix, or -1 when none does. An
     * empty prefix matches index 0 of any non-empty array, and a null element throws.
     */
    public static int startsInArray(String[] array, String startsWith) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].startsWith(startsWith)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a new formatter on each call using the default locale and time zone. Fields are
     * zero-padded, so the ninth day at 7:05 in the morning renders as "09" for the day and "07:05"
     * for the time.
     */
    public String getCurrentDateTimeString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Date date = new Date();
        return dateFormat.format(date);
    }

}
