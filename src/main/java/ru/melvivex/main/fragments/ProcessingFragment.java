/*
 * Builds a four-page pager (control, temperature, state, settings) and fills its pages from a
 * message text passed in the "INITIAL_DATA" argument. onCreateView stores that text in
 * incomingSms. onViewCreated attaches the adapter and uses getInitialTab to jump to a page chosen
 * by keywords in the text. After each pager update pass, the adapter's finishUpdate calls
 * layoutData, which writes parts of the text into the tabs and then clears the field so it is
 * parsed once. Every view lookup goes through mViewPager by the tags that instantiateItem sets, so
 * a page must be instantiated before it can be reached. Titles that the user edits are stored in
 * the "IPROPrefs" preferences, and other tabs read them back.
 */
package ru.melvivex.main.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.melvivex.main.R;
import ru.melvivex.main.utils.Utils;
import ru.melvivex.main.views.SlidingTabLayout;

/**
 * Hosts the pager and its adapter. All page setup and parsing reach views through the pager by tag
 * rather than keeping per-page references.
 */
public class ProcessingFragment extends Fragment {
    /**
     * Root for every findViewWithTag lookup in this class. It stays null until onViewCreated runs,
     * so no lookup works before then.
     */
    private ViewPager mViewPager;
    /**
     * Scratch slot for the page that instantiateItem has just inflated. It is only meaningful
     * inside that call and is overwritten for each page.
     */
    private View currentView;
    /**
     * Message text waiting to be parsed. Null or empty means nothing is pending. layoutData sets
     * it back to null when done, and the public setState and setTemperatures overloads overwrite
     * it with their own text.
     */
    private String incomingSms = null;
    /**
     * Page index chosen from the message. It stays 0 when no message arrived.
     */
    private short initialTab = 0;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Package-visible and also exposed through getAdapter, so code holding the fragment can call
     * the adapter's public setState and setTemperatures overloads.
     */
    ProcessingPagerAdapter mAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments bundle is null when the fragment was created without one. In that case
        // incomingSms stays null and no parsing or tab jump happens.
        Bundle initData = getArguments();
        if (initData != null) {
            incomingSms = initData.getString("INITIAL_DATA");
        }
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.processing_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // A limit of 5 exceeds the four pages, so every page is instantiated and kept. This is
        // what lets layoutData and the page listeners find all four tabs by tag.
        mViewPager.setOffscreenPageLimit(5);

        // The adapter is an inner class, so it shares incomingSms, mViewPager and currentView with
        // the fragment.
        mAdapter = new ProcessingPagerAdapter();

        mViewPager.setAdapter(mAdapter);

        //Если есть что парсить, сразу прыгаем на уместную вкладку
        Log.d("IPRO", String.format("Incoming SMS is: %s", incomingSms));
        // TextUtils.isEmpty treats null and "" alike, so a missing argument and an empty message
        // both leave the pager on page 0.
        if (!TextUtils.isEmpty(incomingSms)) {
            // getInitialTab runs here and again on the next line. For state-type messages, each
            // run writes "LastState" to preferences with the same value.
            Log.d("IPRO", String.format("Tab is: %d", getInitialTab()));
            initialTab = getInitialTab();
            mViewPager.setCurrentItem(initialTab);
        }

        // The tab strip is bound after the jump, so it is attached to a pager that already shows
        // the chosen page.
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);

        // Only onPageSelected does work. The scroll callbacks are required by the interface and
        // are left empty.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 2 is the "Состояние" page in the adapter's tab list. Its labels are
                // refreshed on every visit because the titles they show are edited on the control
                // and temperature pages.
                if (position == 2) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    // Found by the tag that instantiateItem gives page 2, and reachable here
                    // because the offscreen limit keeps that page alive.
                    View v = mViewPager.findViewWithTag("StateTab");

                    TextView stateT1 = (TextView)v.findViewById(R.id.state_t1);
                    // An empty default stands for "never saved". In that case the label keeps the
                    // text from the layout instead of being blanked.
                    String t1TitleText = prefs.getString("t1Title", "");
                    if (!TextUtils.isEmpty(t1TitleText)) {
                        stateT1.setText(t1TitleText);
                    }

                    TextView stateT2 = (TextView)v.findViewById(R.id.state_t2);
                    String t2TitleText = prefs.getString("t2Title", "");
                    if (!TextUtils.isEmpty(t2TitleText)) {
                        stateT2.setText(t2TitleText);
                    }


                    // "outlet1Title", "outlet2Title", "rele1Title" and "rele2Title" are written by
                    // the editor listeners in setupControlTitles, so a rename on page 0 appears
                    // here the next time page 2 is selected.
                    String outlet1Title = prefs.getString("outlet1Title", "");
                    TextView outlet1 = (TextView)v.findViewById(R.id.state_out1);
                    if (!TextUtils.isEmpty(outlet1Title)) {
                        outlet1.setText(outlet1Title);
                    }

                    String outlet2Title = prefs.getString("outlet2Title", "");
                    TextView outlet2 = (TextView)v.findViewById(R.id.state_out2);
                    if (!TextUtils.isEmpty(outlet2Title)) {
                        outlet2.setText(outlet2Title);
                    }

                    String rele1Title = prefs.getString("rele1Title", "");
                    TextView rele1 = (TextView)v.findViewById(R.id.state_rele1);
                    if (!TextUtils.isEmpty(rele1Title)) {
                        rele1.setText(rele1Title);
                    }

                    String rele2Title = prefs.getString("rele2Title", "");
                    TextView rele2 = (TextView)v.findViewById(R.id.state_rele2);
                    if (!TextUtils.isEmpty(rele2Title)) {
                        rele2.setText(rele2Title);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay even though it is empty.
     */
    public ProcessingFragment() {
    }

    /**
     * Returns null before onViewCreated has run.
     */
    public ViewPager getViewPager() {
        return mViewPager;
    }

    public ProcessingPagerAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Chooses the start page by case-insensitive substring tests, checked in a fixed order so the
     * first match wins. Balance and guard markers give 0, temperature markers give 1, output,
     * relay and "OH-" markers give 2, and "НОМЕР ЗАПИСАН" gives 3. Anything else falls back to 0.
     * It needs incomingSms to be non-null, which the caller's isEmpty test ensures. Because
     * "БАЛАНС" is tested first, a text containing both "БАЛАНС" and "ВЫХ1 ВКЛ" opens page 0.
     */
    private short getInitialTab() {
        if (incomingSms.toUpperCase().contains("ОХРАНА ВКЛ") ||
                incomingSms.toUpperCase().contains("ОХРАНА ВЫКЛ") ||
                incomingSms.toUpperCase().contains("ОХР ВЫКЛ") ||
                incomingSms.toUpperCase().contains("ОХР ВКЛ") ||
                incomingSms.toUpperCase().contains("БАЛАНС") ) {
            return 0;
        }

        // "T1" or "T2" selects the temperature page only when "OH-" is absent. For example,
        // "OH-1,T1=23" skips this branch and reaches the next one, giving 2. A plain "T1=23"
        // returns 1.
        if (incomingSms.toUpperCase().contains("Т УСТ") ||
                ((incomingSms.toUpperCase().contains("T1") || incomingSms.toUpperCase().contains("T2")) && !incomingSms.toUpperCase().contains("OH-"))) {
            return 1;
        }

        // Any output, relay or "OH-" marker makes this a state message.
        if (incomingSms.toUpperCase().contains("ВЫХ1 ВКЛ") ||
                incomingSms.toUpperCase().contains("ВЫХ1 ВЫКЛ") ||
                incomingSms.toUpperCase().contains("ВЫХ1 ИМП") ||
                incomingSms.toUpperCase().contains("ВЫХ2 ВКЛ") ||
                incomingSms.toUpperCase().contains("ВЫХ2 ВЫКЛ") ||
                incomingSms.toUpperCase().contains("ВЫХ2 ИМП") ||
                incomingSms.toUpperCase().contains("РЕЛЕ1 ВКЛ") ||
                incomingSms.toUpperCase().contains("РЕЛЕ1 ВЫКЛ") ||
                incomingSms.toUpperCase().contains("РЕЛЕ1 ИМП") ||
                incomingSms.toUpperCase().contains("РЕЛЕ2 ВКЛ") ||
                incomingSms.toUpperCase().contains("РЕЛЕ2 ВЫКЛ") ||
                incomingSms.toUpperCase().contains("РЕЛЕ2 ИМП") ||
                incomingSms.toUpperCase().contains("OH-") ) {

            // Before returning 2, the raw text is stored as "LastState". apply() writes
            // asynchronously and does not block the UI thread. getActivity() must be non-null
            // here, which holds during onViewCreated.
            SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("LastState", incomingSms);
            editor.apply();

            return 2;
        }

        // Checked last among the specific markers, so a text that also carries an earlier marker
        // never reaches page 3.
        if (incomingSms.toUpperCase().contains("НОМЕР ЗАПИСАН")) {
            return 3;
        }

        return 0;
    }

    /**
     * Builds the four pages on demand. It uses each page's root view itself as the page key and
     * tags each root so that other code can look it up through mViewPager.
     */
    public class ProcessingPagerAdapter extends PagerAdapter {

        /**
         * Position in this array fixes each page's index. getInitialTab's return values and the
         * position 2 test in onPageSelected depend on this order.
         */
        private String tabs[] = {"Управление", "Температура", "Состояние", "Настройка"};

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view as its key, so identity comparison is enough.
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position is trusted to be in 0..3. Anything else would throw, but the pager only
            // asks for positions below getCount.
            return tabs[position];
        }

        /**
         * Inflates and tags the page first, adds it to the container, and only then runs that
         * page's setup. The setup methods find the page with mViewPager.findViewWithTag, which
         * only searches views already attached to the pager, so swapping the order would make
         * their lookups return null.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            switch (position) {
                case 0:
                    currentView = getActivity().getLayoutInflater().inflate(R.layout.tab_control, container, false);
                    currentView.setTag("ControlTab");
                    break;
                case 1:
                    currentView = getActivity().getLayoutInflater().inflate(R.layout.tab_temperature, container, false);
                    currentView.setTag("TemperatureTab");
                    break;
                case 2:
                    currentView = getActivity().getLayoutInflater().inflate(R.layout.tab_state, container, false);
                    currentView.setTag("StateTab");
                    break;
                case 3:
                    currentView = getActivity().getLayoutInflater().inflate(R.layout.tab_settings, container, false);
                    currentView.setTag("SettingsTab");
                    break;
            }

            // The container passed in by the pager is the pager itself, so after this call the
            // tagged view is inside mViewPager's hierarchy.
            container.addView(currentView);

            // Position 3 gets only the phone number field watcher, and the other pages load saved
            // titles and install their editing listeners.
            switch (position) {
                case 0:
                    setupControlTitles();
                    break;
                case 1:
                    setupTermoTitles();
                    break;
                case 2:
                    setupStateTitles();
                    break;
                case 3:
                    numberToChangeSetup();
                    break;
            }

            // Returned as the page key that isViewFromObject compares against.
            return currentView;
        }

        /**
         * Keeps the number field from being empty. Clearing it puts back a lone "+" with the caret
         * after it.
         */
        private void numberToChangeSetup() {
            View v = mViewPager.findViewWithTag("SettingsTab");
            final EditText numberToChange = (EditText) v.findViewById(R.id.number_to_change);
            numberToChange.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The setText call here fires this watcher again with a length of 1, which
                    // matches neither branch, so it does not loop.
                    if (s.toString().length() == 0) {
                        numberToChange.setText("+");
                        numberToChange.setSelection(numberToChange.getText().length());
                    }

                    // A 12-character value, such as "+" followed by eleven digits, makes the field
                    // request focus.
                    if (s.toString().length() == 12) {
                        numberToChange.requestFocus();
                    }
                }
            });
        }

        /**
         * The pager calls this after each batch of page adds and removes. Parsing here rather than
         * in onViewCreated means the tagged pages already exist. Because layoutData clears
         * incomingSms, later update passes skip it.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (!TextUtils.isEmpty(incomingSms)) {
                layoutData();
            }
        }

        /**
         * Sends the pending message to the matching widgets on each page. Every check is
         * independent, so one message can update several pages. If two markers for the same label
         * appear, the later block's text wins; for example, "ВЫХ1 ВКЛ" and "ВЫХ1 ИМП" together
         * leave vih1 showing the pulse string.
         */
        private void layoutData() {
            View stateView = mViewPager.findViewWithTag("StateTab");
            View controlView = mViewPager.findViewWithTag("ControlTab");
            View temperatureView = mViewPager.findViewWithTag("TemperatureTab");
            View settingsView = mViewPager.findViewWithTag("SettingsTab");

            // The "ВЫХ" and "РЕЛЕ" checks all write to labels on the state page found above.
            if (incomingSms.toUpperCase().contains("ВЫХ1 ВКЛ")) {
                TextView vih1 = (TextView) stateView.findViewById(R.id.vih1);
                vih1.setText(getString(R.string.sirena_vkl));
            }

            if (incomingSms.toUpperCase().contains("ВЫХ1 ВЫКЛ")) {
                TextView vih1 = (TextView) stateView.findViewById(R.id.vih1);
                vih1.setText(getString(R.string.sirena_vikl));
            }

            if (incomingSms.toUpperCase().contains("ВЫХ1 ИМП")) {
                TextView vih1 = (TextView) stateView.findViewById(R.id.vih1);
                vih1.setText(getString(R.string.pulse));
            }

            if (incomingSms.toUpperCase().contains("ВЫХ2 ВКЛ")) {
                TextView vih2 = (TextView) stateView.findViewById(R.id.vih2);
                vih2.setText(getString(R.string.vih2_vkl));
            }

            if (incomingSms.toUpperCase().contains("ВЫХ2 ВЫКЛ")) {
                TextView vih2 = (TextView) stateView.findViewById(R.id.vih2);
                vih2.setText(getString(R.string.vih2_vikl));
            }

            if (incomingSms.toUpperCase().contains("ВЫХ2 ИМП")) {
                TextView vih2 = (TextView) stateView.findViewById(R.id.vih2);
                vih2.setText(getString(R.string.pulse));
            }

            if (incomingSms.toUpperCase().contains("РЕЛЕ1 ВКЛ")) {
                TextView rele1 = (TextView) stateView.findViewById(R.id.rel1);
                rele1.setText(getString(R.string.rele1_vkl));
            }

            if (incomingSms.toUpperCase().contains("РЕЛЕ1 ВЫКЛ")) {
                TextView rele1 = (TextView) stateView.findViewById(R.id.rel1);
                rele1.setText(getString(R.string.rele1_vikl));
            }

            if (incomingSms.toUpperCase().contains("РЕЛЕ1 ИМП")) {
                TextView rele1 = (TextView) stateView.findViewById(R.id.rel1);
                rele1.setText(getString(R.string.pulse));
            }

            if (incomingSms.toUpperCase().contains("РЕЛЕ2 ВКЛ")) {
                TextView rele2 = (TextView) stateView.findViewById(R.id.rel2);
                rele2.setText(getString(R.string.rele2_vkl));
            }

            if (incomingSms.toUpperCase().contains("РЕЛЕ2 ВЫКЛ")) {
                TextView rele2 = (TextView) stateView.findViewById(R.id.rel2);
                rele2.setText(getString(R.string.rele2_vikl));
            }

            if (incomingSms.toUpperCase().contains("РЕЛЕ2 ИМП")) {
                TextView rele2 = (TextView) stateView.findViewById(R.id.rel2);
                rele2.setText(getString(R.string.pulse));
            }

            // The whole message, not just a number, is placed in the balance field on the control
            // page.
            if (incomingSms.toUpperCase().contains("БАЛАНС")) {
                EditText balance = (EditText) controlView.findViewById(R.id.balance_value);
                balance.setText(incomingSms);
            }

            // This replaces incomingSms itself with only digits, '-', '+' and '?'. For example, "Т
            // УСТ +25" becomes "+25". Every later check in this method then sees that stripped
            // text.
            if (incomingSms.toUpperCase().contains("Т УСТ")) {
                incomingSms = incomingSms.replaceAll("[^-?+?0-9]", "");
                EditText t1Data = (EditText) temperatureView.findViewById(R.id.termodata_1_temperature);
                t1Data.setText(incomingSms);
            }

            // The same T1/T2-without-"OH-" rule as in getInitialTab, so the page opened and the
            // page filled agree.
            if ((incomingSms.toUpperCase().contains("T1") || incomingSms.toUpperCase().contains("T2")) && !incomingSms.toUpperCase().contains("OH-")) {
                setTemperatures(temperatureView);
            }

            // A message with "OH-" is parsed as a full comma-separated state report by the private
            // setState.
            if (incomingSms.toUpperCase().contains("OH-")) {
                setState(stateView);
            }

            // The whole message is placed in the number field on the settings page, which the
            // watcher from numberToChangeSetup then sees.
            if (incomingSms.toUpperCase().contains("НОМЕР ЗАПИСАН")) {
                EditText number = (EditText) settingsView.findViewById(R.id.number_to_change);
                number.setText(incomingSms);
            }

            // Clearing the text makes layoutData run once per message, even though finishUpdate
            // runs after every update pass.
            incomingSms = null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the page view itself, as returned by instantiateItem, so removing it from
            // the container is enough to drop the page.
            container.removeView((View) object);
        }

        /**
         * Public way to push a state message into a given state page view. The text is stored even
         * when the fragment is detached, but parsing needs getActivity() for string and preference
         * lookups and runs only while it is attached.
         */
        public void setState(View v, String sms) {
            incomingSms = sms;
            if (getActivity() != null) {
                setState(v);
            }
        }

        /**
         * Resets every state label to not_checked, stamps the current time, shows the raw text,
         * and then fills labels from comma-separated items. An item the parser does not recognise
         * leaves its label at not_checked.
         */
        private void setState(View v) {
            String sms = incomingSms;

            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "dd.MM.yyyy HH:mm");
            Date date = new Date();

            // The time is the moment of parsing on the phone, formatted as day.month.year
            // hour:minute, for example "05.03.2021 14:07".
            EditText refreshTimeState = (EditText) v.findViewById(R.id.refresh_time_state);
            refreshTimeState.setText(dateFormat.format(date));

            TextView stateText = (TextView) v.findViewById(R.id.guard_state);
            // Resetting first means each message shows only what it reports itself, and nothing is
            // left over from an earlier message.
            stateText.setText(getString(R.string.not_checked));

            TextView vih1 = (TextView) v.findViewById(R.id.vih1);
            TextView vih2 = (TextView) v.findViewById(R.id.vih2);
            TextView rele1 = (TextView) v.findViewById(R.id.rel1);
            TextView rele2 = (TextView) v.findViewById(R.id.rel2);
            TextView temp1 = (TextView) v.findViewById(R.id.temp1);
            TextView temp2 = (TextView) v.findViewById(R.id.temp2);
            TextView feed = (TextView) v.findViewById(R.id.pitanie);

            EditText currentState = (EditText) v.findViewById(R.id.current_state);
            currentState.setText(sms);

            vih1.setText(getString(R.string.not_checked));
            vih2.setText(getString(R.string.not_checked));
            rele1.setText(getString(R.string.not_checked));
            rele2.setText(getString(R.string.not_checked));
            temp1.setText(getString(R.string.not_checked));
            temp2.setText(getString(R.string.not_checked));
            feed.setText(getString(R.string.not_checked));

            // The list order vh1..vh4 matches character positions 0..3 after the "VH-" prefix.
            ArrayList<TextView> vhs = new ArrayList<>();
            TextView vh1 = (TextView)v.findViewById(R.id.vh1);
            TextView vh2 = (TextView)v.findViewById(R.id.vh2);
            TextView vh3 = (TextView)v.findViewById(R.id.vh3);
            TextView vh4 = (TextView)v.findViewById(R.id.vh4);

            vh1.setText(getString(R.string.not_checked));
            vh2.setText(getString(R.string.not_checked));
            vh3.setText(getString(R.string.not_checked));
            vh4.setText(getString(R.string.not_checked));

            vhs.add(vh1);
            vhs.add(vh2);
            vhs.add(vh3);
            vhs.add(vh4);

            Log.d("IPRO", "SMS: " + sms);

            // Items are split on commas and are not trimmed. An item with a leading space, such as
            // " OH-1", therefore matches neither the prefixes nor the exact switch cases below.
            String[] lines = sms.split(",");

            for (String line : lines) {
                String data;

                Log.d("IPRO", "Line: " + line);

                // Each character after "VH-" sets one vh label. For example, "VH-01T" sets vh1 to
                // switched_off, vh2 to switched_on and vh3 to on_alarm, and leaves vh4 at
                // not_checked. Other characters leave their label unchanged.
                if (line.toUpperCase().startsWith("VH-")) {
                    data = line.toUpperCase().replace("VH-", "");
                    char[] stringData = data.toCharArray();
                    for (int i = 0; i < stringData.length; i++) {
                        // Positions past the fourth are skipped, because only four vh labels
                        // exist.
                        if (i > 3) continue;
                        switch (stringData[i]) {
                            case '0':
                                vhs.get(i).setText(getString(R.string.switched_off));
                                break;
                            case '1':
                                vhs.get(i).setText(getString(R.string.switched_on));
                                break;
                            case 'T':
                                vhs.get(i).setText(getString(R.string.on_alarm));
                                break;
                            default:
                                break;
                        }
                    }
                }

                // "T1=OFF" shows the otkl string, and any other value is shown with a degree
                // suffix, so "T1=23" becomes "23 C°".
                if (line.toUpperCase().startsWith("T1=")) {
                    data = line.toUpperCase().replace("T1=", "");
                    if (data.equals("OFF")) {
                        temp1.setText(getString(R.string.otkl));
                    } else {
                        temp1.setText(data + " C°");
                    }
                }

                if (line.toUpperCase().startsWith("T2=")) {
                    data = line.toUpperCase().replace("T2=", "");
                    if (data.equals("OFF")) {
                        temp2.setText(getString(R.string.otkl));
                    } else {
                        temp2.setText(data + " C°");
                    }
                }

                Log.d("IPRO", "LineOH: " + line);

                // Needs an exact match of the whole uppercased item. "OH-1" sets the guard label,
                // but "OH-1X" matches nothing. Output items use switched_on and switched_off,
                // while relay items use the "_o" variants.
                switch (line.toUpperCase()) {
                    case "OH-1":
                        stateText.setText(getString(R.string.guard_on_text));
                        break;
                    case "OH-0":
                        stateText.setText(getString(R.string.guard_off_text));
                        break;
                    case "O1-1":
                        vih1.setText(getString(R.string.switched_on));
                        break;
                    case "O1-0":
                        vih1.setText(getString(R.string.switched_off));
                        break;
                    case "O2-1":
                        vih2.setText(getString(R.string.switched_on));
                        break;
                    case "O2-0":
                        vih2.setText(getString(R.string.switched_off));
                        break;
                    case "R1-1":
                        rele1.setText(getString(R.string.switched_on_o));
                        break;
                    case "R1-0":
                        rele1.setText(getString(R.string.switched_off_o));
                        break;
                    case "R2-1":
                        rele2.setText(getString(R.string.switched_on_o));
                        break;
                    case "R2-0":
                        rele2.setText(getString(R.string.switched_off_o));
                        break;
                    case "P-1":
                        feed.setText(getString(R.string.pitanie_ot_seti));
                        break;
                    case "P-0":
                        feed.setText(getString(R.string.pitanie_off));
                        break;
                    default:
                        break;
                }
            }

            // The temperature titles saved on the temperature page replace the state page's T1 and
            // T2 captions when set.
            SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

            TextView stateT1 = (TextView)v.findViewById(R.id.state_t1);
            TextView stateT2 = (TextView)v.findViewById(R.id.state_t2);

            String t1TitleText = prefs.getString("t1Title", "");
            String t2TitleText = prefs.getString("t2Title", "");
            if (!TextUtils.isEmpty(t1TitleText)) {
                stateT1.setText(t1TitleText);
            }
            if (!TextUtils.isEmpty(t2TitleText)) {
                stateT2.setText(t2TitleText);
            }
        }

        /**
         * Like setState, this overload parses only while the fragment is attached to its activity,
         * since the parse reads its strings.
         */
        public void setTemperatures(View v, String sms) {
            // The text stays in incomingSms even when the fragment is detached and nothing is
            // parsed.
            incomingSms = sms;
            if (getActivity() != null) {
                setTemperatures(v);
            }
        }

        /**
         * Reads the temperature report line by line instead of by commas. Unlike setState,
         * matching here is case-sensitive and the time stamp goes into the temperature page's own
         * field.
         */
        private void setTemperatures(View v) {
            String sms = incomingSms;

            EditText currentTemperature = (EditText) v.findViewById(R.id.current_temperature);
            currentTemperature.setText(sms);

            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "dd.MM.yyyy HH:mm");
            Date date = new Date();

            EditText refreshTime = (EditText) v.findViewById(R.id.refresh_time);
            refreshTime.setText(dateFormat.format(date));

            TextView t1 = (TextView)v.findViewById(R.id.t1_data);
            TextView t2 = (TextView)v.findViewById(R.id.t2_data);

            // trim removes outer blank lines, and the pattern treats any run of CR and LF as one
            // break. For example, "T1=21\r\n\r\nT2=OFF" gives two lines.
            String[] lines = sms.trim().split("[\\r\\n]+");

            // When Utils.startsInArray returns -1 for a prefix, that sensor's label is set to its
            // off string before the loop, so a report that omits a sensor does not leave an old
            // reading on screen.
            if (Utils.startsInArray(lines, "T1") == -1) t1.setText(getString(R.string.t1off));
            if (Utils.startsInArray(lines, "T2") == -1) t2.setText(getString(R.string.t2off));

            for (String line : lines) {
                // Lines are tested for "T1" before "T2". Any line that starts with neither is
                // ignored.
                if (line.startsWith("T1")) {
                    String data = line.replace("T1=", "");
                    // A "?" right after "T1=" or right after "T1" means the reading is unknown.
                    // For example, "T1=?" and "T1?" both show temperature_unknown, while "T1=21.5"
                    // shows "21.5 C°".
                    if (!data.startsWith("?") && !line.startsWith("T1?")) {
                        if (data.startsWith("OFF")) {
                            t1.setText(getString(R.string.t1off));
                        } else {
                            t1.setText(data + " C°");
                        }
                    } else {
                        t1.setText(getString(R.string.temperature_unknown));
                    }
                } else if (line.startsWith("T2")){
                    String data = line.replace("T2=", "");
                    if (!data.startsWith("?") && !line.startsWith("T2?")) {
                        if (data.startsWith("OFF")) {
                            t2.setText(getString(R.string.t2off));
                        } else {
                            t2.setText(data + " C°");
                        }
                    } else {
                        t2.setText(getString(R.string.temperature_unknown));
                    }
                }
            }
        }
    }

    /**
     * Loads the two saved sensor titles into their edit fields and mirrors them into the homeT1
     * and homeT2 labels on the same page. It also installs the tap and editor listeners that save
     * edits under "t1Title" and "t2Title".
     */
    private void setupTermoTitles() {
        SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

        View v = mViewPager.findViewWithTag("TemperatureTab");

        final EditText t1Title = (EditText) v.findViewById(R.id.t1title);
        final TextView homeT1 = (TextView)v.findViewById(R.id.homeT1);
        final TextView homeT2 = (TextView)v.findViewById(R.id.homeT2);

        // Returning true consumes the touch, so the field's default tap handling does not run.
        // Focus, keyboard and caret are instead set by the delayed task below.
        t1Title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // After 200 ms the keyboard is shown, the field is focused and the caret moves to
                // the end of the text. The task calls getActivity(), so it depends on the fragment
                // still being attached when it runs.
                t1Title.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(t1Title, 0);
                        t1Title.requestFocus();
                        t1Title.setSelection(t1Title.getText().length());
                        t1Title.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        t1Title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The caret is hidden on every editor action, including ones that do not save.
                t1Title.setCursorVisible(false);
                // The Enter key of a keyboard, as well as IME_ACTION_DONE, saves the title and
                // hides the keyboard. Returning false lets the default editor action run too.
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(t1Title.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    // Saves under "t1Title". setState and onPageSelected read this key for the
                    // state page's T1 caption.
                    editor.putString("t1Title", t1Title.getText().toString());
                    editor.apply();

                    // Keeps the label on this page in step with the saved title without reloading
                    // preferences.
                    homeT1.setText(t1Title.getText().toString());
                }

                return false;
            }
        });

        // A stored title is loaded only when non-empty, so an empty saved value leaves the
        // layout's default text.
        String t1TitleText = prefs.getString("t1Title", "");
        if (!TextUtils.isEmpty(t1TitleText)) {
            t1Title.setText(t1TitleText);
        }

        // Same touch and save flow as the first title field, saving under "t2Title" and mirroring
        // into homeT2.
        final EditText t2Title = (EditText) v.findViewById(R.id.t2title);
        t2Title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                t2Title.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(t2Title, 0);
                        t2Title.requestFocus();
                        t2Title.setSelection(t2Title.getText().length());
                        t2Title.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        t2Title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                t2Title.setCursorVisible(false);
                // Enter or the done action saves the second title and hides the keyboard.
                // Returning false lets the default action run too.
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(t2Title.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("t2Title", t2Title.getText().toString());
                    editor.apply();

                    // Updates homeT2 at once, just as homeT1 is updated for the first title.
                    homeT2.setText(t2Title.getText().toString());
                }

                return false;
            }
        });

        String t2TitleText = prefs.getString("t2Title", "");
        if (!TextUtils.isEmpty(t2TitleText)) {
            t2Title.setText(t2TitleText);
        }

        // Copies whatever each field holds after loading, whether a saved title or the layout
        // default, so the labels always match their fields.
        homeT1.setText(t1Title.getText().toString());
        homeT2.setText(t2Title.getText().toString());
    }

    /**
     * Shows saved output and relay captions on the state page and sets up four editable input
     * captions. Those captions are saved under "in1Title" to "in4Title" and are read back only
     * here.
     */
    private void setupStateTitles() {
        SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

        View v = mViewPager.findViewWithTag("StateTab");

        // These four titles come from the control page's fields, and this method only reads them.
        String outlet1Title = prefs.getString("outlet1Title", "");
        TextView outlet1 = (TextView)v.findViewById(R.id.state_out1);
        if (!TextUtils.isEmpty(outlet1Title)) {
            outlet1.setText(outlet1Title);
        }

        String outlet2Title = prefs.getString("outlet2Title", "");
        TextView outlet2 = (TextView)v.findViewById(R.id.state_out2);
        if (!TextUtils.isEmpty(outlet2Title)) {
            outlet2.setText(outlet2Title);
        }

        String rele1Title = prefs.getString("rele1Title", "");
        TextView rele1 = (TextView)v.findViewById(R.id.state_rele1);
        if (!TextUtils.isEmpty(rele1Title)) {
            rele1.setText(rele1Title);
        }

        String rele2Title = prefs.getString("rele2Title", "");
        TextView rele2 = (TextView)v.findViewById(R.id.state_rele2);
        if (!TextUtils.isEmpty(rele2Title)) {
            rele2.setText(rele2Title);
        }

        // Each of in1 to in4 uses the same delayed-focus touch handler and save-on-Enter-or-done
        // listener as the temperature titles, differing only in its preference key.
        final EditText in1 = (EditText)v.findViewById(R.id.in1);

        in1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                in1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(in1, 0);
                        in1.requestFocus();
                        in1.setSelection(in1.getText().length());
                        in1.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        in1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                in1.setCursorVisible(false);
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(in1.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    // "in1Title" is written only here and read back only when this page is set up
                    // again.
                    editor.putString("in1Title", in1.getText().toString());
                    editor.apply();
                }

                return false;
            }
        });

        String in1Title = prefs.getString("in1Title", "");
        if (!TextUtils.isEmpty(in1Title)) {
            in1.setText(in1Title);
        }

        // Same pattern as in1, saving to "in2Title".
        final EditText in2 = (EditText)v.findViewById(R.id.in2);

        in2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                in2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(in2, 0);
                        in2.requestFocus();
                        in2.setSelection(in2.getText().length());
                        in2.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        in2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                in2.setCursorVisible(false);
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(in2.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    // Saved without updating any other label, unlike the temperature titles.
                    editor.putString("in2Title", in2.getText().toString());
                    editor.apply();
                }

                return false;
            }
        });

        String in2Title = prefs.getString("in2Title", "");
        if (!TextUtils.isEmpty(in2Title)) {
            in2.setText(in2Title);
        }

        // Same pattern as in1, saving to "in3Title".
        final EditText in3 = (EditText)v.findViewById(R.id.in3);

        in3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                in3.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(in3, 0);
                        in3.requestFocus();
                        in3.setSelection(in3.getText().length());
                        in3.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        in3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                in3.setCursorVisible(false);
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(in3.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("in3Title", in3.getText().toString());
                    editor.apply();
                }

                return false;
            }
        });

        String in3Title = prefs.getString("in3Title", "");
        if (!TextUtils.isEmpty(in3Title)) {
            in3.setText(in3Title);
        }

        // Same pattern as in1, saving to "in4Title".
        final EditText in4 = (EditText)v.findViewById(R.id.in4);

        in4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                in4.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(in4, 0);
                        in4.requestFocus();
                        in4.setSelection(in4.getText().length());
                        in4.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        in4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                in4.setCursorVisible(false);
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(in4.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("in4Title", in4.getText().toString());
                    editor.apply();
                }

                return false;
            }
        });

        String in4Title = prefs.getString("in4Title", "");
        if (!TextUtils.isEmpty(in4Title)) {
            in4.setText(in4Title);
        }
    }

    /**
     * Sets up the control page's four caption fields for two outlets and two relays. Each loads
     * its saved title and saves edits under the key that setupStateTitles and onPageSelected read
     * for the state page.
     */
    private void setupControlTitles() {
        SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

        View v = mViewPager.findViewWithTag("ControlTab");

        final EditText outlet1 = (EditText)v.findViewById(R.id.outlet_1);
        // Turning off horizontal scrolling lets long captions wrap, and setMaxLines(4) limits how
        // tall the field can grow.
        outlet1.setHorizontallyScrolling(false);
        outlet1.setMaxLines(4);


        outlet1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                outlet1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(outlet1, 0);
                        outlet1.requestFocus();
                        outlet1.setSelection(outlet1.getText().length());
                        outlet1.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        outlet1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                outlet1.setCursorVisible(false);
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(outlet1.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    // Saving here does not touch the state page directly. Its caption changes when
                    // that page is set up again or selected.
                    editor.putString("outlet1Title", outlet1.getText().toString());
                    editor.apply();
                }

                return false;
            }
        });

        String outlet1Title = prefs.getString("outlet1Title", "");
        if (!TextUtils.isEmpty(outlet1Title)) {
            outlet1.setText(outlet1Title);
        }

        // Same wrapping and editing setup as outlet1, saving to "outlet2Title".
        final EditText outlet2 = (EditText)v.findViewById(R.id.outlet_2);
        outlet2.setHorizontallyScrolling(false);
        outlet2.setMaxLines(4);

        outlet2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                outlet2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(outlet2, 0);
                        outlet2.requestFocus();
                        outlet2.setSelection(outlet2.getText().length());
                        outlet2.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        outlet2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                outlet2.setCursorVisible(false);
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(outlet2.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("outlet2Title", outlet2.getText().toString());
                    editor.apply();
                }

                return false;
            }
        });

        String outlet2Title = prefs.getString("outlet2Title", "");
        if (!TextUtils.isEmpty(outlet2Title)) {
            outlet2.setText(outlet2Title);
        }

        // Same setup as the outlet fields, saving to "rele1Title", which appears on the state page
        // as state_rele1's caption.
        final EditText rele1 = (EditText)v.findViewById(R.id.rele_1);
        rele1.setHorizontallyScrolling(false);
        rele1.setMaxLines(4);


        rele1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                rele1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(rele1, 0);
                        rele1.requestFocus();
                        rele1.setSelection(rele1.getText().length());
                        rele1.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        rele1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                rele1.setCursorVisible(false);
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(rele1.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("rele1Title", rele1.getText().toString());
                    editor.apply();
                }

                return false;
            }
        });

        String rele1Title = prefs.getString("rele1Title", "");
        if (!TextUtils.isEmpty(rele1Title)) {
            rele1.setText(rele1Title);
        }

        // Same setup again, saving to "rele2Title" for the state page's state_rele2 caption.
        final EditText rele2 = (EditText)v.findViewById(R.id.rele_2);
        rele2.setHorizontallyScrolling(false);
        rele2.setMaxLines(4);

        rele2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                rele2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(rele2, 0);
                        rele2.requestFocus();
                        rele2.setSelection(rele2.getText().length());
                        rele2.setCursorVisible(true);
                    }
                }, 200);
                return true;
            }
        });

        rele2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                rele2.setCursorVisible(false);
                if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(rele2.getApplicationWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    SharedPreferences prefs = getActivity().getSharedPreferences("IPROPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("rele2Title", rele2.getText().toString());
                    editor.apply();
                }

                return false;
            }
        });

        // As with the other fields, an empty or missing saved value keeps the layout's text.
        String rele2Title = prefs.getString("rele2Title", "");
        if (!TextUtils.isEmpty(rele2Title)) {
            rele2.setText(rele2Title);
        }
    }
}
