/*
 * Tests of IntroActivity, where the primary and secondary numbers of two devices are typed and
 * stored in the IPROPrefs preferences under keys such as Device1PrimaryNumber; open() starts it
 * and collects the four inputs in fields.
 */
package ru.melvivex.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melvivex.main.TestDevice.PRIMARY;
import static ru.melvivex.main.TestDevice.SECONDARY;
import static ru.melvivex.main.TestDevice.context;
import static ru.melvivex.main.TestDevice.start;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private IntroActivity intro;
    private EditText[] fields;

    @Before
    public void open() {
        intro = start(IntroActivity.class, new Intent(context(), IntroActivity.class));
        // The order is device 1 primary, device 1 secondary, device 2 primary, device 2 secondary,
        // matching storeNumbers' arguments and the messages list below.
        fields = new EditText[] {intro.findViewById(R.id.primary_number1), intro.findViewById(R.id.secondary_number1),
                intro.findViewById(R.id.primary_number2), intro.findViewById(R.id.secondary_number2)};
    }

    @Test
    public void goStoresNumbersAndOpensEnter() {
        fields[0].setText(PRIMARY);
        fields[2].setText(SECONDARY);
        intro.findViewById(R.id.button_go).performClick();

        SharedPreferences prefs = context().getSharedPreferences("IPROPrefs", 0);
        assertEquals(PRIMARY, prefs.getString("Device1PrimaryNumber", null));
        // Fields left untouched are stored as empty strings.
        assertEquals("", prefs.getString("Device1SecondaryNumber", null));
        assertEquals(SECONDARY, prefs.getString("Device2PrimaryNumber", null));
        assertEquals("", prefs.getString("Device2SecondaryNumber", null));
        assertEquals(EnterActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void goRefusesEachInvalidNumber() {
        int[] messages = {R.string.wrong_first_primary, R.string.wrong_first_secondary,
                R.string.wrong_second_primary, R.string.wrong_second_secondary};
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Fields before i get PRIMARY, field i gets a malformed number and later fields
                // get "+7". For i = 2 that is PRIMARY, PRIMARY, "+7916 123", "+7", and the toast
                // must name field 2, not a later one.
                fields[j].setText(j < i ? PRIMARY : j == i ? "+7916 123" : "+7");
            }
            intro.findViewById(R.id.button_go).performClick();
            assertEquals(intro.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(intro).getNextStartedActivity());
        }
    }

    @Test
    public void fieldsKeepPlusMoveOnAt12AndWarnOnLeaving() {
        fields[0].setText("");
        // Clearing a field puts the plus back.
        assertEquals("+", fields[0].getText().toString());

        fields[0].requestFocus();
        fields[0].setText("+7916");
        fields[1].requestFocus();
        // Moving focus off a field that holds a short number warns at once, before Go is pressed.
        assertEquals(intro.getString(R.string.wrong_first_primary), ShadowToast.getTextOfLatestToast());

        fields[0].setText(PRIMARY);
        // A complete number moves focus on to the next field by itself.
        assertTrue(fields[1].hasFocus());
        fields[1].setText(SECONDARY);
        assertTrue(fields[2].hasFocus());
    }

    @Test
    public void reopenedShowsStoredNumbers() {
        TestDevice.storeNumbers(PRIMARY, SECONDARY, "", "");
        open();
        assertEquals(PRIMARY, fields[0].getText().toString());
        assertEquals(SECONDARY, fields[1].getText().toString());
        // An empty stored number shows as "+7".
        assertEquals("+7", fields[2].getText().toString());
    }
}
