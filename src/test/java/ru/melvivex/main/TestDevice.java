package ru.melvivex.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.melvivex.main.utils.Utils;

import static org.robolectric.Shadows.shadowOf;

/** The tests' side of a guard device: its numbers, its SMS replies, and a user's taps. */
final class TestDevice {
    static final String PRIMARY = "+79161234567";
    static final String SECONDARY = "+79169876543";
    static final String PASSWORD = "1234";

    private TestDevice() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the numbers as IntroActivity does; an empty one is stored as "". */
    static void storeNumbers(String primary1, String secondary1, String primary2, String secondary2) {
        // commit() writes synchronously, so the next activity built sees the numbers.
        context().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE).edit()
                .putString("Device1PrimaryNumber", primary1).putString("Device1SecondaryNumber", secondary1)
                .putString("Device2PrimaryNumber", primary2).putString("Device2SecondaryNumber", secondary2)
                .commit();
    }

    /** An SMS-DELIVER PDU (3GPP) from an international number, with the text in UCS-2. */
    static byte[] pdu(String sender, String text) {
        String digits = sender.replace("+", "");
        // Digits go in semi-octets. An odd count is padded with F, e.g. 11 digits "…567" end in
        // "7F", which is written as 0xF7.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no service centre address
        out.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: 11 for PRIMARY.
        out.write(digits.length());
        out.write(0x91); // international number
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is written low nibble first, e.g. "79" becomes 0x97.
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0x00); // protocol id
        out.write(0x08); // UCS-2
        out.write(new byte[] {0x62, 0x21, 0x21, 0x31, 0x21, 0x43, 0x00}, 0, 7); // time stamp
        byte[] userData = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length is in octets, two per character. write(int) keeps only the low 8
        // bits, so text over 127 characters would give a wrong length.
        out.write(userData.length);
        out.write(userData, 0, userData.length);
        return out.toByteArray();
    }

    /** The device's reply, as the phone broadcasts it to the app's SMSReceiver: a PDU for each part. */
    static void reply(String sender, String... parts) {
        // Each part becomes its own PDU in a single broadcast, with no concatenation header.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(sender, parts[i]);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        context().sendBroadcast(intent);
        // The receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastSentText() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    static String lastSentNumber() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress();
    }

    /** Taps the n-th button (from 0, in layout order) under root that shows the given text. */
    static void tap(View root, String text, int n) {
        Button button = find(root, text, new int[] {n});
        if (button == null) {
            throw new AssertionError("no button " + text + " #" + n);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button find(View view, String text, int[] left) {
        // left is shared across the recursion and counts down only on matching buttons. The search
        // is depth-first in child order, so n follows layout order.
        if (view instanceof Button && text.contentEquals(((Button) view).getText()) && left[0]-- == 0) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The device's reply to the command whose wait dialog is showing; the main looper then runs
     * until that dialog has closed, for 5 s at most. Tells whether it closed.
     */
    static boolean answer(String sender, String text) throws InterruptedException {
        // The dialog must be taken before the reply, which may close it. If no dialog has been
        // shown, this is null and the loop throws.
        Dialog dialog = latestDialog();
        reply(sender, text);
        // 100 tries of 50 ms is the 5 s limit. Sleeping lets background threads post to the looper
        // before it is idled.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return !dialog.isShowing();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The wait threads of the processing screen that are still running. */
    static List<Thread> waits() {
        List<Thread> waits = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads of classes nested in ProcessingActivity are found. A plain Thread
            // running a Runnable would not be.
            if (thread.getClass().getEnclosingClass() == ProcessingActivity.class) {
                waits.add(thread);
            }
        }
        return waits;
    }

    /** Ends the wait threads that a test leaves, so that none takes a later test's reply. */
    static void endWaits() throws InterruptedException {
        for (Thread thread : waits()) {
            thread.interrupt();
            // A thread still alive after 2 s is left running without failing the test.
            thread.join(2000);
        }
        // These statics outlive the activity, so a stale number or text would reach the next test.
        Utils.smsNumber.set(null);
        Utils.smsMessage.set(null);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The processing screen of device 1 as EnterActivity opens it, with the SMS it came with, if any. */
    static ProcessingActivity openProcessing(String smsBody) {
        Intent intent = new Intent(context(), ProcessingActivity.class)
                .putExtra("DEVICE_CHOSEN", (short) 1).putExtra("DEVICE_PASSWD", PASSWORD);
        if (smsBody != null) {
            intent.putExtra("SMS_BODY", smsBody);
        }
        return start(ProcessingActivity.class, intent);
    }

    /** One of the four pages, by the tag that ProcessingFragment gives it. */
    static View tab(ProcessingActivity activity, String tag) {
        return activity.fragment.getViewPager().findViewWithTag(tag);
    }
}
