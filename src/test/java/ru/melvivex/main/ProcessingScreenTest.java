/*
 * Tests of ProcessingActivity as a whole: its strip of four tabs, the page and field values chosen
 * by an incoming SMS or by the stored LastState, and the settings menu. Each test stores only
 * device 1's primary number and opens the activity through openProcessing, passing the SMS text or
 * null.
 */
package ru.melvivex.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melvivex.main.TestDevice.PRIMARY;
import static ru.melvivex.main.TestDevice.context;
import static ru.melvivex.main.TestDevice.openProcessing;
import static ru.melvivex.main.TestDevice.storeNumbers;
import static ru.melvivex.main.TestDevice.tab;

@RunWith(RobolectricTestRunner.class)
public class ProcessingScreenTest {
    @After
    public void endWaits() throws InterruptedException {
        TestDevice.endWaits();
    }

    @Test
    public void stripShowsFourTabsAndTheShownOneStandsOut() {
        storeNumbers(PRIMARY, "", "", "");
        ProcessingActivity activity = openProcessing(null);
        ViewPager pager = activity.fragment.getViewPager();
        // The first child of the sliding_tabs view is the strip, whose child i is the tab of page
        // i.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        String[] titles = {"Управление", "Температура", "Состояние", "Настройка"};
        assertEquals(4, strip.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertTrue(strip.getChildAt(0).isSelected());

        // A title stored while the activity is open must still reach the State tab once that tab
        // is selected.
        context().getSharedPreferences("IPROPrefs", 0).edit().putString("rele2Title", "Свет").commit();
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected() && !strip.getChildAt(0).isSelected());
        assertEquals("Свет", ((TextView) tab(activity, "StateTab").findViewById(R.id.state_rele2)).getText().toString());

        // Setting the page in code, as a swipe would, moves the selection too.
        pager.setCurrentItem(1);
        assertTrue(strip.getChildAt(1).isSelected() && !strip.getChildAt(2).isSelected());
    }

    /** getInitialTab's routing of an incoming SMS, and layoutData's filling of the fields. */
    @Test
    public void smsChoosesTheFirstTabAndFillsItsFields() {
        storeNumbers(PRIMARY, "", "", "");
        // Each row holds the SMS text, the expected page, the id of a field to check (0 for none)
        // and that field's expected text, given as a literal or a string resource id; for example,
        // "T1=21" opens page 1 and t1_data shows "21 C°".
        Object[][] cases = {
                {"ОХРАНА ВКЛ T1=20", 0, 0, 0}, {"Баланс 100 р", 0, R.id.balance_value, "Баланс 100 р"},
                {"T1=21", 1, R.id.t1_data, "21 C°"}, {"Т уст -12", 1, R.id.termodata_1_temperature, "-12"},
                {"ВЫХ1 ВКЛ", 2, R.id.vih1, R.string.sirena_vkl}, {"РЕЛЕ2 ИМП", 2, R.id.rel2, R.string.pulse},
                {"OH-0,T1=20", 2, R.id.guard_state, R.string.guard_off_text},
                {"Номер записан", 3, R.id.number_to_change, "Номер записан"}, {"?", 0, 0, 0}};
        for (Object[] c : cases) {
            ProcessingActivity activity = openProcessing((String) c[0]);
            // The SMS text is the assertion message, so a failure names its row.
            assertEquals((String) c[0], c[1], activity.fragment.getViewPager().getCurrentItem());
            if ((int) c[2] != 0) {
                // Integers in the last column are string resources, read from this activity.
                Object expected = c[3] instanceof Integer ? activity.getString((int) c[3]) : c[3];
                assertEquals((String) c[0], expected, ((TextView) activity.findViewById((int) c[2])).getText().toString());
            }
        }
        // Of the later rows, "Номер записан" and "?" leave the stored LastState unchanged.
        assertEquals("OH-0,T1=20", context().getSharedPreferences("IPROPrefs", 0).getString("LastState", null));
    }

    @Test
    public void lastStateOpensWhenThereIsNoSms() {
        storeNumbers(PRIMARY, "", "", "");
        // With no SMS, the stored LastState picks page 2 and fills the State tab, and its raw text
        // is shown in current_state.
        context().getSharedPreferences("IPROPrefs", 0).edit().putString("LastState", "OH-1,P-0").commit();
        ProcessingActivity activity = openProcessing(null);
        assertEquals(2, activity.fragment.getViewPager().getCurrentItem());
        assertEquals(activity.getString(R.string.guard_on_text), ((TextView) activity.findViewById(R.id.guard_state)).getText());
        assertEquals(activity.getString(R.string.pitanie_off), ((TextView) activity.findViewById(R.id.pitanie)).getText());
        assertEquals("OH-1,P-0", ((EditText) activity.findViewById(R.id.current_state)).getText().toString());
    }

    @Test
    public void settingsMenuGoesBackToTheNumbers() {
        storeNumbers(PRIMARY, "", "", "");
        ProcessingActivity activity = openProcessing(null);
        // The settings item returns to IntroActivity and finishes this activity.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
