/*
 * Tests the state page of device 1's processing screen. Each test stores only a primary number,
 * opens the screen with password 1234 through TestDevice, and works on the page tagged "StateTab".
 * A tap sends a command SMS, which is read back from the shadow SmsManager. Replies come in one of
 * two ways: as a broadcast PDU through answer, which waits for the wait dialog to close, or handed
 * straight to the adapter's setState. After each test, leftover wait threads are ended so none
 * takes a later test's reply.
 */
package ru.melvivex.main;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.melvivex.main.TestDevice.PRIMARY;
import static ru.melvivex.main.TestDevice.answer;
import static ru.melvivex.main.TestDevice.context;
import static ru.melvivex.main.TestDevice.lastSentText;
import static ru.melvivex.main.TestDevice.openProcessing;
import static ru.melvivex.main.TestDevice.storeNumbers;
import static ru.melvivex.main.TestDevice.tab;
import static ru.melvivex.main.TestDevice.tap;

@RunWith(RobolectricTestRunner.class)
public class StateTabTest {
    /**
     * The order here matches the expected values passed to assertShown, and the "#i" in a failure
     * message indexes this array.
     */
    private static final int[] FIELDS = {R.id.guard_state, R.id.vih1, R.id.vih2, R.id.rel1, R.id.rel2,
            R.id.temp1, R.id.temp2, R.id.pitanie, R.id.vh1, R.id.vh2, R.id.vh3, R.id.vh4};
    private ProcessingActivity activity;
    private View state;

    @Before
    public void open() {
        // answer later sends replies from PRIMARY, the only number stored here; the other three
        // are stored as "".
        storeNumbers(PRIMARY, "", "", "");
        activity = openProcessing(null);
        state = tab(activity, "StateTab");
    }

    @After
    public void endWaits() throws InterruptedException {
        TestDevice.endWaits();
    }

    /** The shown fields, in FIELDS order, with "-" for not checked and string names for the others. */
    private void assertShown(String sms, String... expected) {
        for (int i = 0; i < FIELDS.length; i++) {
            // "-" becomes the not_checked string, an all-lowercase-and-underscore token is looked
            // up as a string resource name, and anything else, such as "22 C°", is compared as
            // written.
            String value = expected[i].equals("-") ? activity.getString(R.string.not_checked)
                    : expected[i].matches("[a-z_]+") ? activity.getString(activity.getResources()
                    .getIdentifier(expected[i], "string", activity.getPackageName())) : expected[i];
            assertEquals(sms + " #" + i, value, ((TextView) state.findViewById(FIELDS[i])).getText().toString());
        }
    }

    @Test
    public void requestedStateIsShownAndSaved() throws InterruptedException {
        // Taps the first button with this label; the command sent is the password followed by G.
        tap(state, "Запросить состояние", 0);
        assertEquals("1234G", lastSentText());
        String sms = "OH-1,O1-1,O2-0,R1-1,R2-0,P-1,T1=22,T2=OFF,VH-01T0";
        // answer is true only if the wait dialog closed within 5 s of the reply.
        assertTrue(answer(PRIMARY, sms));
        assertShown(sms, "guard_on_text", "switched_on", "switched_off", "switched_on_o", "switched_off_o",
                "22 C°", "otkl", "pitanie_ot_seti", "switched_off", "switched_on", "on_alarm", "switched_off");
        // Besides the parsed fields, the raw reply is shown in current_state and kept under
        // LastState in IPROPrefs.
        assertEquals(sms, ((EditText) state.findViewById(R.id.current_state)).getText().toString());
        assertEquals(sms, context().getSharedPreferences("IPROPrefs", 0).getString("LastState", null));
    }

    /** setState: case, untrimmed tokens, VH past four or unknown, and a reset of what a reply leaves out. */
    @Test
    public void stateReplyRules() {
        // Traced against the expectations: lowercase keys count, so oh-0 gives guard off. " R1-1",
        // with its leading space, is not read, so rel1 stays not checked. VH-1x0T1 gives vh1 on,
        // vh2 not checked for the unknown x, vh3 off, vh4 alarm, and the fifth character is
        // ignored.
        String sms = "oh-0,o1-0, R1-1,r2-1,p-0,t1=-3,VH-1x0T1";
        // Calls the parser directly, with no SMS and no wait dialog.
        activity.fragment.getAdapter().setState(state, sms);
        assertShown(sms, "guard_off_text", "switched_off", "-", "-", "switched_on_o", "-3 C°", "-", "pitanie_off",
                "switched_on", "-", "switched_off", "on_alarm");

        // A reply naming only O2 puts every other field, including those set by the previous call,
        // back to not checked.
        activity.fragment.getAdapter().setState(state, "O2-1");
        assertShown("O2-1", "-", "-", "switched_on", "-", "-", "-", "-", "-", "-", "-", "-", "-");
    }

    @Test
    public void inputNamesAreRemembered() {
        int[] inputs = {R.id.in1, R.id.in2, R.id.in3, R.id.in4};
        for (int i = 0; i < 4; i++) {
            EditText name = state.findViewById(inputs[i]);
            name.setText("Дверь " + i);
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // Builds a fresh activity, so the names must have been saved when each field got
        // IME_ACTION_DONE.
        open();
        for (int i = 0; i < 4; i++) {
            assertEquals("Дверь " + i, ((EditText) state.findViewById(inputs[i])).getText().toString());
        }
    }
}
