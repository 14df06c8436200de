/*
 * Tests the temperature page of device 1's processing screen. The tests cover requesting readings
 * by SMS, how setTemperatures turns a reply into the two sensor fields, and picking thermostat
 * targets in a seek bar dialog. They also check that an empty target is refused and that sensor
 * names are kept. Setup stores the primary number, opens the screen with password 1234, and finds
 * the page by its "TemperatureTab" tag. After each test, any wait threads still running are ended.
 */
package ru.melvivex.main;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.melvivex.main.views.TwoSidedSeekBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.melvivex.main.TestDevice.PRIMARY;
import static ru.melvivex.main.TestDevice.answer;
import static ru.melvivex.main.TestDevice.context;
import static ru.melvivex.main.TestDevice.lastSentText;
import static ru.melvivex.main.TestDevice.latestDialog;
import static ru.melvivex.main.TestDevice.openProcessing;
import static ru.melvivex.main.TestDevice.storeNumbers;
import static ru.melvivex.main.TestDevice.tab;
import static ru.melvivex.main.TestDevice.tap;

@RunWith(RobolectricTestRunner.class)
public class TemperatureTabTest {
    private ProcessingActivity activity;
    private View temperature;

    @Before
    public void open() {
        storeNumbers(PRIMARY, "", "", "");
        activity = openProcessing(null);
        temperature = tab(activity, "TemperatureTab");
    }

    @After
    public void endWaits() throws InterruptedException {
        TestDevice.endWaits();
    }

    private String text(int id) {
        return ((TextView) temperature.findViewById(id)).getText().toString();
    }

    @Test
    public void requestedTemperaturesAreShown() throws InterruptedException {
        tap(temperature, "Запросить температуру", 0);
        assertEquals("1234T?", lastSentText());
        // The reply has a blank CRLF line between its readings. T1 is shown as "21 C°", T2=OFF as
        // the t2off string, and the raw reply as typed.
        assertTrue(answer(PRIMARY, "T1=21\r\n\r\nT2=OFF"));
        assertEquals("21 C°", text(R.id.t1_data));
        assertEquals(activity.getString(R.string.t2off), text(R.id.t2_data));
        assertEquals("T1=21\r\n\r\nT2=OFF", text(R.id.current_temperature));
        // The regex checks only the shape dd.dd.dddd dd:dd, not the actual time.
        assertTrue(text(R.id.refresh_time).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
    }

    /** setTemperatures: unknown readings, missing lines, case, and a reply that comes once the screen is gone. */
    @Test
    public void temperatureReplyRules() {
        // Each row holds a reply, then the expected T1 and T2 in expected's marker words. "T2=-5"
        // has no T1 line, so T1 is off. "t1=20" followed by "T1=OFF" ends with T1 off. "T1 21",
        // with no '=', is shown whole with " C°" added, and T2 is off.
        String[][] cases = {{"T1?\nT2=?", "unknown", "unknown"}, {"T2=-5", "t1off", "-5 C°"},
                {"t1=20\nT1=OFF", "t1off", "t2off"}, {"T1 21", "T1 21 C°", "t2off"}};
        for (String[] c : cases) {
            activity.fragment.getAdapter().setTemperatures(temperature, c[0]);
            assertEquals(c[0], expected(c[1]), text(R.id.t1_data));
            assertEquals(c[0], expected(c[2]), text(R.id.t2_data));
        }
        // Once the fragment is removed, setTemperatures no longer changes the page, so the last
        // row's "T1 21 C°" stays.
        activity.getSupportFragmentManager().beginTransaction().remove(activity.fragment).commitNow();
        activity.fragment.getAdapter().setTemperatures(temperature, "T1=5");
        assertEquals("T1 21 C°", text(R.id.t1_data));
    }

    /**
     * Maps a marker word to its string resource; any other value is expected as written.
     */
    private String expected(String value) {
        return value.equals("unknown") ? activity.getString(R.string.temperature_unknown)
                : value.equals("t1off") ? activity.getString(R.string.t1off)
                : value.equals("t2off") ? activity.getString(R.string.t2off) : value;
    }

    @Test
    public void thermostatTargetsComeFromThePicker() {
        // Index i matches the i-th "Выбрать" and "Задать" buttons.
        int[] fields = {R.id.termodata_1_temperature, R.id.termodata_2_temperature};
        for (int i = 0; i < 2; i++) {
            tap(temperature, "Выбрать", i);
            Dialog picker = latestDialog();
            assertEquals("0", text(fields[i]));
            TwoSidedSeekBar bar = picker.findViewById(R.id.number_dialog_seekbar);
            // Progress 0 gives -55, 75 gives 20, and the maximum gives 125. Each of these checks
            // fits a value 55 below the progress.
            bar.setProgress(0);
            assertEquals("-55", text(fields[i]));
            bar.setProgress(bar.getMax());
            assertEquals("125", text(fields[i]));
            bar.setProgress(75);
            assertEquals("20", text(fields[i]));
            // The dialog's own label mirrors the value written to the field.
            assertEquals("20", ((TextView) picker.findViewById(R.id.number_dialog_text)).getText().toString());
            // The Ok button lives in the dialog's window, not in the page, so the search starts
            // from its decor view.
            tap(picker.getWindow().getDecorView(), "Ok", 0);
            tap(temperature, "Задать", i);
            // The command is the password, T, the sensor number and the value with its sign, so 20
            // gives "1234T1+20".
            assertEquals("1234T" + (i + 1) + "+20", lastSentText());
        }
        ((EditText) temperature.findViewById(R.id.termodata_1_temperature)).setText("-5");
        tap(temperature, "Задать", 0);
        assertEquals("1234T1-5", lastSentText());
    }

    @Test
    public void emptyTargetIsRefused() {
        ((EditText) temperature.findViewById(R.id.termodata_2_temperature)).setText("");
        tap(temperature, "Задать", 1);
        assertEquals("Укажите заданную температуру", ShadowToast.getTextOfLatestToast());
        // No wait dialog appears for the refused command.
        assertNull(latestDialog());
    }

    @Test
    public void sensorNamesAreMirroredAndRemembered() {
        // Finishing the edit copies the name to homeT1 and saves it under t1Title.
        EditText t1Title = temperature.findViewById(R.id.t1title);
        t1Title.setText("Улица");
        t1Title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Улица", text(R.id.homeT1));
        assertEquals("Улица", context().getSharedPreferences("IPROPrefs", 0).getString("t1Title", null));

        // After reopening, the name comes back in both views and, once a state reply is parsed, in
        // the state page's state_t1 label.
        open();
        assertEquals("Улица", text(R.id.t1title));
        assertEquals("Улица", text(R.id.homeT1));
        activity.fragment.getAdapter().setState(tab(activity, "StateTab"), "OH-1");
        assertEquals("Улица", ((TextView) activity.findViewById(R.id.state_t1)).getText().toString());
    }
}
