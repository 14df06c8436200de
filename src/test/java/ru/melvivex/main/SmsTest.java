/*
 * Tests of incoming and outgoing SMS. An SMS delivered with reply from a stored number fills
 * Utils.smsNumber and smsMessage and shows a toast. It also posts a notification that leads
 * through MainActivity and EnterActivity to the tab the text selects, while an SMS from an unknown
 * number is dropped. The other tests cover Utils.sendSMS, both its success and its failure
 * logging, and the phone number checks.
 */
package ru.melvivex.main;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.melvivex.main.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melvivex.main.TestDevice.PASSWORD;
import static ru.melvivex.main.TestDevice.PRIMARY;
import static ru.melvivex.main.TestDevice.SECONDARY;
import static ru.melvivex.main.TestDevice.context;
import static ru.melvivex.main.TestDevice.lastSentNumber;
import static ru.melvivex.main.TestDevice.lastSentText;
import static ru.melvivex.main.TestDevice.reply;
import static ru.melvivex.main.TestDevice.start;
import static ru.melvivex.main.TestDevice.storeNumbers;
import static ru.melvivex.main.TestDevice.tap;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private static final String OTHER = "+79035550000";

    @After
    public void endWaits() throws InterruptedException {
        TestDevice.endWaits();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * True if any log line under the tag contains the text.
     */
    private boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A device's SMS, here in two parts as a long one comes, from the notification down to the tab that it opens. */
    @Test
    public void deviceSmsIsHandedOnAndOpensItsTab() {
        // OTHER is device 2's primary number and SECONDARY its secondary, so the SMS below comes
        // from device 2's second number.
        storeNumbers(PRIMARY, "", OTHER, SECONDARY);
        // Sent in two parts, which must reach smsMessage joined.
        reply(SECONDARY, "ВЫХ2", " ВКЛ");
        assertEquals(SECONDARY, Utils.smsNumber.get());
        assertEquals("ВЫХ2 ВКЛ", Utils.smsMessage.get());
        assertEquals("Пришло сообщение от прибора!", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("Answers", "Receiver Intent: android.provider.Telephony.SMS_RECEIVED"));

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The Intent saved in the notification's PendingIntent is started by hand, as a tap on the
        // notification would.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Activity main = start(MainActivity.class, opened);
        EnterActivity enter = start(EnterActivity.class, shadowOf(main).getNextStartedActivity());
        ((EditText) enter.findViewById(R.id.sms_password)).setText(PASSWORD);
        tap(enter.findViewById(R.id.sms_password).getRootView(), "Войти", 0);
        Intent processing = shadowOf(enter).getNextStartedActivity();
        // Device 2 is chosen from the sender's number, without the user choosing it.
        assertEquals(2, processing.getShortExtra("DEVICE_CHOSEN", (short) 0));

        ProcessingActivity activity = start(ProcessingActivity.class, processing);
        // The text ВЫХ2 ВКЛ opens page 2 with vih2 showing vih2_vkl.
        assertEquals(2, activity.fragment.getViewPager().getCurrentItem());
        assertEquals(activity.getString(R.string.vih2_vkl), ((TextView) activity.findViewById(R.id.vih2)).getText());
    }

    @Test
    public void smsFromAnUnknownNumberIsIgnored() {
        storeNumbers(PRIMARY, "", "", "");
        reply(OTHER, "OH-1");
        // OTHER is stored for no device here, so smsNumber stays unset and no notification is
        // posted.
        assertNull(Utils.smsNumber.get());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void sendSmsSendsAndLogsFailures() {
        Activity activity = start(EnterActivity.class, new Intent(context(), EnterActivity.class));
        // Set first so the test shows that a successful send clears it.
        Utils.smsNumber.set(PRIMARY);
        Utils.sendSMS(PRIMARY, "1234G", activity);
        assertEquals(PRIMARY, lastSentNumber());
        assertEquals("1234G", lastSentText());
        assertEquals("SMS: 1234G отправлена на номер " + PRIMARY, ShadowToast.getTextOfLatestToast());
        assertNull(Utils.smsNumber.get());

        Utils.smsNumber.set(PRIMARY);
        // An empty number makes the send fail with IllegalArgumentException, which is logged under
        // Answers and Crashlytics while smsNumber keeps its value.
        Utils.sendSMS("", "1234G", activity);
        assertEquals(PRIMARY, Utils.smsNumber.get());
        assertTrue(logged("Answers", "Send sms exception happened sending to number "));
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable instanceof IllegalArgumentException);
    }

    @Test
    public void phoneNumberRules() {
        // A plus followed by 10 to 13 digits passes: "+7916123456" has 10, while "+791612345" with
        // 9 and "+79161234567890" with 14 fail, as do a missing plus, a space and brackets.
        String[] valid = {"+7916123456", "+7916123456789", PRIMARY};
        String[] invalid = {"+791612345", "+79161234567890", "79161234567", "+7916 1234567", "+7(916)1234567", ""};
        for (String number : valid) {
            assertTrue(number, Utils.isPhoneNumberValid(number));
            assertTrue(number, Utils.isPhoneNumberValidNoPlus(number.substring(1)));
        }
        for (String number : invalid) {
            assertFalse(number, Utils.isPhoneNumberValid(number));
        }
        // The no-plus check refuses a number that has a plus.
        assertFalse(Utils.isPhoneNumberValidNoPlus(PRIMARY));
    }
}
