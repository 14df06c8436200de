/*
 * Tests of EnterActivity: which device and number it shows, when it refuses to go on, and what it
 * passes to ProcessingActivity. open() starts it with a given Intent. enter() types PASSWORD, taps
 * "Войти" and returns the Intent started next, or null if none was started. The tests read the
 * extras DEVICE_CHOSEN (a short, 1 or 2), DEVICE_PASSWD and SMS_BODY.
 */
package ru.melvivex.main;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melvivex.main.TestDevice.PASSWORD;
import static ru.melvivex.main.TestDevice.PRIMARY;
import static ru.melvivex.main.TestDevice.SECONDARY;
import static ru.melvivex.main.TestDevice.context;
import static ru.melvivex.main.TestDevice.start;
import static ru.melvivex.main.TestDevice.storeNumbers;
import static ru.melvivex.main.TestDevice.tap;

@RunWith(RobolectricTestRunner.class)
public class EnterActivityTest {
    private EnterActivity open(Intent intent) {
        // setClass keeps any extras the caller put on the Intent while forcing EnterActivity as
        // its target.
        return start(EnterActivity.class, intent.setClass(context(), EnterActivity.class));
    }

    private Intent enter(EnterActivity enter) {
        ((EditText) enter.findViewById(R.id.sms_password)).setText(PASSWORD);
        tap(enter.findViewById(R.id.sms_password).getRootView(), "Войти", 0);
        return shadowOf(enter).getNextStartedActivity();
    }

    @Test
    public void enterOpensProcessingForTheChosenDevice() {
        storeNumbers(PRIMARY, "", "", "");
        EnterActivity enter = open(new Intent());
        assertEquals(PRIMARY, ((EditText) enter.findViewById(R.id.number_in_device)).getText().toString());
        // With no number stored for device 2, its radio button is disabled.
        assertFalse(enter.findViewById(R.id.action_device_2).isEnabled());

        Intent next = enter(enter);
        assertEquals(ProcessingActivity.class.getName(), next.getComponent().getClassName());
        // Read as a short, the type it was put as; the default of 0 would fail the check if the
        // extra were missing.
        assertEquals(1, next.getShortExtra("DEVICE_CHOSEN", (short) 0));
        assertEquals(PASSWORD, next.getStringExtra("DEVICE_PASSWD"));
        assertFalse(next.hasExtra("SMS_BODY"));
    }

    @Test
    public void secondDeviceTakesItsOwnNumber() {
        storeNumbers(PRIMARY, "", SECONDARY, "");
        EnterActivity enter = open(new Intent());
        ((RadioButton) enter.findViewById(R.id.action_device_2)).setChecked(true);
        // Checking device 2 replaces the number shown with device 2's stored one.
        assertEquals(SECONDARY, ((EditText) enter.findViewById(R.id.number_in_device)).getText().toString());
        assertEquals(2, enter(enter).getShortExtra("DEVICE_CHOSEN", (short) 0));
    }

    @Test
    public void wrongNumbersAreRefused() {
        storeNumbers(PRIMARY, "", "", "");
        EnterActivity enter = open(new Intent());
        EditText number = enter.findViewById(R.id.number_in_device);
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);

        // A number that is too short is refused: nothing starts, a wrong_number toast appears and
        // the phone vibrates for 800 ms.
        number.setText("+7916");
        assertNull(enter(enter));
        assertEquals(enter.getString(R.string.wrong_number), ShadowToast.getTextOfLatestToast());
        assertEquals(800, shadowOf(vibrator).getMilliseconds());

        // Reset so the next toast check cannot pass on the old toast.
        ShadowToast.reset();
        // SECONDARY is not stored for device 1, which is still chosen, and is refused the same
        // way.
        number.setText(SECONDARY);
        assertNull(enter(enter));
        assertEquals(enter.getString(R.string.wrong_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startedFromAnSmsChoosesItsDeviceAndPassesItOn() {
        storeNumbers(PRIMARY, "", SECONDARY, "");
        // Extras as MainActivity passes them on for an SMS: the sender, the text, and device 2 as
        // a short. Device 2 is then checked and its number shown.
        EnterActivity enter = open(new Intent().putExtra("RESULT_NUMBER", SECONDARY)
                .putExtra("SMS_BODY", "OH-1").putExtra("SMS_DEVICE", (short) 2));
        assertTrue(((RadioButton) enter.findViewById(R.id.action_device_2)).isChecked());
        assertEquals(SECONDARY, ((EditText) enter.findViewById(R.id.number_in_device)).getText().toString());

        Intent next = enter(enter);
        assertEquals(2, next.getShortExtra("DEVICE_CHOSEN", (short) 0));
        assertEquals("OH-1", next.getStringExtra("SMS_BODY"));
    }
}
