/*
 * Robolectric tests of the control tab of ProcessingActivity: its switch, timer and balance
 * buttons, the progress dialog left after a command, and the names given to the outputs. Before
 * each test open() stores PRIMARY as device 1's primary number and SECONDARY as device 2's, opens
 * the activity with no SMS and fetches the tab's view. Sent SMS are checked through lastSentNumber
 * and lastSentText, and replies are fed in with answer, whose boolean result each test asserts.
 */
package ru.melvivex.main;

import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.melvivex.main.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.melvivex.main.TestDevice.PRIMARY;
import static ru.melvivex.main.TestDevice.SECONDARY;
import static ru.melvivex.main.TestDevice.answer;
import static ru.melvivex.main.TestDevice.context;
import static ru.melvivex.main.TestDevice.lastSentNumber;
import static ru.melvivex.main.TestDevice.lastSentText;
import static ru.melvivex.main.TestDevice.latestDialog;
import static ru.melvivex.main.TestDevice.openProcessing;
import static ru.melvivex.main.TestDevice.storeNumbers;
import static ru.melvivex.main.TestDevice.tab;
import static ru.melvivex.main.TestDevice.tap;

@RunWith(RobolectricTestRunner.class)
public class ControlTabTest {
    private ProcessingActivity activity;
    private View control;

    @Before
    public void open() {
        storeNumbers(PRIMARY, "", SECONDARY, "");
        activity = openProcessing(null);
        control = tab(activity, "ControlTab");
    }

    @After
    public void endWaits() throws InterruptedException {
        TestDevice.endWaits();
    }

    @Test
    public void switchCommandsGoToThePrimaryNumber() {
        // Each row holds a button label, the index passed to tap with it, and the code expected
        // after "1234"; for example, "Вкл" with index 1 must send "1234V21".
        String[][] taps = {{"Охрана вкл", "0", "O1"}, {"Охрана выкл", "0", "O0"},
                {"Вкл", "0", "V11"}, {"Выкл", "0", "V10"}, {"Вкл", "1", "V21"}, {"Выкл", "1", "V20"},
                {"Вкл", "2", "V31"}, {"Выкл", "2", "V30"}, {"Вкл", "3", "V41"}, {"Выкл", "3", "V40"}};
        for (String[] t : taps) {
            tap(control, t[0], Integer.parseInt(t[1]));
            assertEquals(PRIMARY, lastSentNumber());
            assertEquals("1234" + t[2], lastSentText());
            assertTrue(latestDialog() instanceof ProgressDialog && latestDialog().isShowing());
        }
    }

    @Test
    public void timedSwitchesSendTheSecondsOfThePicker() {
        int[] fields = {R.id.out_1_seconds, R.id.out_2_seconds, R.id.rele_1_seconds, R.id.rele_2_seconds};
        String[] codes = {"V11T", "V21T", "V31T", "V41T"};
        for (int i = 0; i < 4; i++) {
            tap(control, "Время", i);
            // The picker is the newest dialog; its three bars are set to 1, 2 and i + 3, and the
            // seconds label must show only the last of these.
            AlertDialog picker = (AlertDialog) latestDialog();
            ((SeekBar) picker.findViewById(R.id.three_number_dialog_seekbar_1)).setProgress(1);
            ((SeekBar) picker.findViewById(R.id.three_number_dialog_seekbar_2)).setProgress(2);
            ((SeekBar) picker.findViewById(R.id.three_number_dialog_seekbar_3)).setProgress(i + 3);
            assertEquals(activity.getString(R.string.seconds) + (i + 3),
                    ((TextView) picker.findViewById(R.id.seconds)).getText().toString().trim());
            tap(picker.getWindow().getDecorView(), "Ok", 0);
            // The field gets the total in seconds, 1 × 3600 + 2 × 60 + (i + 3): 3723 for i = 0 and
            // 3726 for i = 3, and that number follows the code in the SMS.
            assertEquals(Integer.toString(3600 + 120 + i + 3), ((EditText) control.findViewById(fields[i])).getText().toString());
            tap(control, "Вкл на время", i);
            assertEquals("1234" + codes[i] + (3723 + i), lastSentText());
        }

        // Opening the first picker again and confirming it without moving the bars must give a
        // count of 1.
        tap(control, "Время", 0);
        tap(latestDialog().getWindow().getDecorView(), "Ok", 0);
        tap(control, "Вкл на время", 0);
        assertEquals("1234V11T1", lastSentText());
    }

    @Test
    public void balanceReplyLandsInTheField() throws InterruptedException {
        tap(control, "Запросить баланс", 0);
        assertEquals("1234B*105#", lastSentText());
        // The reply from the asked number is accepted and copied whole into the balance field, and
        // Utils.smsNumber is left null.
        assertTrue(answer(PRIMARY, "Баланс 152.40 р"));
        EditText balance = control.findViewById(R.id.balance_value);
        assertEquals("Баланс 152.40 р", balance.getText().toString());
        assertNull(Utils.smsNumber.get());

        // Whatever the balance field holds is sent after "1234B" as the next request, so typing a
        // code changes what is asked.
        balance.setText("*100#");
        tap(control, "Запросить баланс", 0);
        assertEquals("1234B*100#", lastSentText());
    }

    /**
     * The wait ends on a reply from the number asked, not on one from another device, or on Cancel,
     * which stops its thread, so that nothing goes to the secondary number later.
     */
    @Test
    public void waitEndsOnTheAskedNumbersReplyOrOnCancel() throws InterruptedException {
        tap(control, "Охрана вкл", 0);
        // While the primary number is awaited, a reply from SECONDARY is refused and one from
        // PRIMARY is accepted.
        assertFalse(answer(SECONDARY, "ОХРАНА ВКЛ"));
        assertTrue(answer(PRIMARY, "ОХРАНА ВКЛ"));

        tap(control, "Охрана выкл", 0);
        ProgressDialog cancelled = (ProgressDialog) latestDialog();
        // Set by hand so the next assertion shows that Cancel itself clears it.
        Utils.smsNumber.set(PRIMARY);
        tap(cancelled.getWindow().getDecorView(), activity.getString(R.string.cancel), 0);
        assertFalse(cancelled.isShowing());
        assertNull(Utils.smsNumber.get());

        storeNumbers(PRIMARY, SECONDARY, "", "");
        open();
        tap(control, "Охрана вкл", 0);
        tap(latestDialog().getWindow().getDecorView(), activity.getString(R.string.cancel), 0);
        tap(control, "Запросить баланс", 0);
        tap(latestDialog().getWindow().getDecorView(), activity.getString(R.string.cancel), 0);
        // Every thread in TestDevice.waits() gets up to 3 s to end; join returns at the timeout
        // even if the thread still runs, so isAlive is the real check.
        for (Thread wait : TestDevice.waits()) {
            wait.join(3000);
            assertFalse(wait.isAlive());
        }
    }

    @Test
    public void namesAreRememberedAndShownOnTheStateTab() {
        EditText[] names = {control.findViewById(R.id.outlet_1), control.findViewById(R.id.outlet_2),
                control.findViewById(R.id.rele_1), control.findViewById(R.id.rele_2)};
        int[] labels = {R.id.state_out1, R.id.state_out2, R.id.state_rele1, R.id.state_rele2};
        for (int i = 0; i < 4; i++) {
            names[i].setText("Имя " + i);
            // Confirms each name as the keyboard's Done key would.
            names[i].onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // Opens a fresh activity, so the names must come back from storage; the old fields are
        // used only for their ids.
        open();
        for (int i = 0; i < 4; i++) {
            assertEquals("Имя " + i, ((EditText) control.findViewById(names[i].getId())).getText().toString());
            assertEquals("Имя " + i, ((TextView) tab(activity, "StateTab").findViewById(labels[i])).getText().toString());
        }
        assertEquals("Имя 0", context().getSharedPreferences("IPROPrefs", 0).getString("outlet1Title", null));
    }
}
