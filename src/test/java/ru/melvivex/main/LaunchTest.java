/*
 * Tests of MainActivity as the app's entry point. In both tests it finishes at once and starts
 * IntroActivity when no numbers are stored, or EnterActivity with the SMS extras passed on.
 */
package ru.melvivex.main;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melvivex.main.TestDevice.PRIMARY;
import static ru.melvivex.main.TestDevice.context;
import static ru.melvivex.main.TestDevice.start;
import static ru.melvivex.main.TestDevice.storeNumbers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Intent launch(Intent intent) {
        MainActivity main = start(MainActivity.class, intent);
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensIntro() {
        // The launch Intent is built from the manifest, so this also checks that MainActivity is
        // the launch activity.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(IntroActivity.class.getName(), launch(launcher).getComponent().getClassName());
    }

    @Test
    public void storedNumbersOpenEnterWithTheSms() {
        storeNumbers(PRIMARY, "", "", "");
        // An Intent carrying an SMS's sender, its text and the device number as a short.
        Intent fromSms = new Intent(context(), MainActivity.class).putExtra("RESULT_NUMBER", PRIMARY)
                .putExtra("SMS_BODY", "ОХРАНА ВКЛ").putExtra("SMS_DEVICE", (short) 1);
        Intent next = launch(fromSms);
        assertEquals(EnterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PRIMARY, next.getStringExtra("RESULT_NUMBER"));
        assertEquals("ОХРАНА ВКЛ", next.getStringExtra("SMS_BODY"));
        // A default of -1 keeps a missing extra from passing as device 1.
        assertEquals(1, next.getShortExtra("SMS_DEVICE", (short) -1));
    }
}
