/*
 * Tests of the settings tab: each write button turns the current spinner positions and radio
 * choices into a command, which is checked through lastSentText. Before each test open() stores
 * device 1's primary number and opens ProcessingActivity on this tab. select moves a spinner, and
 * check picks a radio button by its place in its group.
 */
package ru.melvivex.main;

import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.melvivex.main.TestDevice.PRIMARY;
import static ru.melvivex.main.TestDevice.lastSentText;
import static ru.melvivex.main.TestDevice.latestDialog;
import static ru.melvivex.main.TestDevice.openProcessing;
import static ru.melvivex.main.TestDevice.storeNumbers;
import static ru.melvivex.main.TestDevice.tab;
import static ru.melvivex.main.TestDevice.tap;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private View settings;

    @Before
    public void open() {
        storeNumbers(PRIMARY, "", "", "");
        settings = tab(openProcessing(null), "SettingsTab");
    }

    @After
    public void endWaits() throws InterruptedException {
        TestDevice.endWaits();
    }

    private void select(int spinner, int position) {
        ((AppCompatSpinner) settings.findViewById(spinner)).setSelection(position);
    }

    /** Checks the first ("yes", "on") or the second button of a two-button group. */
    private void check(int group, int button) {
        RadioGroup radioGroup = settings.findViewById(group);
        // Looks up the button's id by position, since RadioGroup.check takes an id.
        radioGroup.check(radioGroup.getChildAt(button).getId());
    }

    @Test
    public void phoneNumberIsWrittenIntoTheChosenSlot() {
        EditText number = settings.findViewById(R.id.number_to_change);
        number.setText("");
        // Clearing the field leaves the plus in place.
        assertEquals("+", number.getText().toString());

        number.setText("+7916");
        tap(settings, "Записать номер", 0);
        assertEquals("Телефон указан неверно", ShadowToast.getTextOfLatestToast());
        // A refused number shows a toast and opens no dialog.
        assertNull(latestDialog());

        number.setText("+79031112233");
        select(R.id.number_spinner, 2);
        tap(settings, "Записать номер", 0);
        // Spinner position 2 appears as 3 after W, followed by N and the number without its plus.
        assertEquals("1234W3N79031112233", lastSentText());
    }

    @Test
    public void inputCommandsSendPositionsAndChoices() {
        select(R.id.distance_input, 1);
        check(R.id.distance_on_off, 0);
        tap(settings, "Записать", 0);
        assertEquals("1234E21", lastSentText());

        select(R.id.termo_input, 1);
        tap(settings, "Записать", 1);
        assertEquals("1234P20", lastSentText());

        // With set_type untouched the command ends in 1; checking its second button makes it 2.
        tap(settings, "Записать", 2);
        assertEquals("1234U1", lastSentText());
        check(R.id.set_type, 1);
        tap(settings, "Записать", 2);
        assertEquals("1234U2", lastSentText());

        check(R.id.input1_24, 0);
        check(R.id.input3_24, 0);
        tap(settings, "Записать входы", 0);
        // Checking the first button of input1_24 and of input3_24 gives 1 in the first and third
        // digits after H.
        assertEquals("1234H1010", lastSentText());
    }

    @Test
    public void parametersAreFourteenDigits() {
        View expandable = settings.findViewById(R.id.expandable);
        // The parameter block starts hidden; the same button shows it and, at the end, hides it
        // again.
        assertEquals(View.GONE, expandable.getVisibility());
        tap(settings, "Параметры прибора", 0);
        assertEquals(View.VISIBLE, expandable.getVisibility());

        tap(settings, "Записать параметры", 0);
        // Fourteen digits follow X when every control is as opened.
        assertEquals("1234X30000000000010", lastSentText());

        select(R.id.settings_level, 2);
        select(R.id.uotlet_set_spinner, 2);
        select(R.id.led_type, 1);
        // The eleven two-button groups, all set to their first button below, after three spinners
        // were moved above.
        int[] groups = {R.id.sms_set, R.id.sms_unset, R.id.sound, R.id.control_feed, R.id.out_feed, R.id.sms_time,
                R.id.mike_call, R.id.state_call, R.id.sms_alarm, R.id.call_alarm, R.id.sms_all};
        for (int group : groups) {
            check(group, 0);
        }
        tap(settings, "Записать параметры", 0);
        assertEquals("1234X21111111121121", lastSentText());

        tap(settings, "Параметры прибора", 0);
        assertEquals(View.GONE, expandable.getVisibility());
    }
}
