/*
 * Lets the user control a remote device by SMS. onCreate loads the device's primary and secondary
 * numbers from shared preferences, takes the password from the intent, and hosts a
 * ProcessingFragment that it seeds with an incoming SMS or the last saved state. Most handlers
 * build a command string that starts with the password, send it to the primary number through
 * Utils.sendSMS, and open a progress dialog. A background thread behind that dialog polls
 * Utils.smsNumber for a reply and falls back to the secondary number on timeout. Request handlers
 * also pass a Runnable that copies the reply from Utils.smsMessage into a tab of the fragment's
 * ViewPager, so onCreate must have set the fragment and the numbers first.
 */
package ru.melvivex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import ru.melvivex.main.fragments.ProcessingFragment;
import ru.melvivex.main.utils.Utils;
import ru.melvivex.main.views.TwoSidedSeekBar;

/**
 * The four string fields below are set once in onCreate. The send handlers and the wait threads
 * only read them.
 */
public class ProcessingActivity extends AppCompatActivity {

    /**
     * Holds the SMS_BODY extra. When it is non-empty, it takes priority over the saved LastState
     * as the fragment's INITIAL_DATA.
     */
    private String smsBody;
    /**
     * This number gets every command and is matched against Utils.smsNumber in the first wait
     * phase. It stays null if the preference key is missing.
     */
    private String primaryNumber;
    /**
     * This number is used only after a wait on the primary number times out. A null or empty value
     * skips that fallback.
     */
    private String secondaryNumber;
    /**
     * Every command starts with this value, with no separator. For example, password "1234" and
     * code "O1" give "1234O1". String.format writes a null value as the text null.
     */
    private String password;

    /**
     * Reassigned from the fragment manager by tag at the end of onCreate, so after recreation it
     * points to the restored instance. The Set* runnables read its ViewPager and adapter.
     */
    ProcessingFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_main_image, null));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setContentView(R.layout.processing_activity);

        // getExtras() is dereferenced directly, so the launching intent must carry extras. If
        // DEVICE_CHOSEN is absent, getShort returns 0.
        Bundle extras = getIntent().getExtras();
        short deviceChosen = extras.getShort("DEVICE_CHOSEN");
        smsBody = extras.getString("SMS_BODY");

        SharedPreferences prefs = getSharedPreferences("IPROPrefs", MODE_PRIVATE);
        // Only the value 1 selects the Device1 keys. Any other value, including a missing extra
        // (0), reads the Device2 keys.
        if (deviceChosen == 1) {
            primaryNumber = prefs.getString("Device1PrimaryNumber", null);
            secondaryNumber = prefs.getString("Device1SecondaryNumber", null);
        } else {
            primaryNumber = prefs.getString("Device2PrimaryNumber", null);
            secondaryNumber = prefs.getString("Device2SecondaryNumber", null);
        }
        password = extras.getString("DEVICE_PASSWD");
        // A fragment is added only on first creation. After a configuration change the fragment
        // manager restores the old one, and adding another would stack a duplicate under the same
        // tag.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragment = new ProcessingFragment();
            Bundle fragmentData = new Bundle();
            // Initial data comes from SMS_BODY first, then from the LastState saved by SetState.
            // If both are empty the fragment gets no arguments at all.
            if (!TextUtils.isEmpty(smsBody)) {
                fragmentData.putString("INITIAL_DATA", smsBody);
                fragment.setArguments(fragmentData);
            } else {
                // The default "" lets a missing key and an empty value fall into the same isEmpty
                // check.
                String lastState = prefs.getString("LastState", "");
                if (!TextUtils.isEmpty(lastState)) {
                    fragmentData.putString("INITIAL_DATA", lastState);
                    fragment.setArguments(fragmentData);
                }
            }
            transaction.replace(R.id.processing_content_fragment, fragment, "ProcessingFragment");
            transaction.commit();
            // commit() is asynchronous. Running the pending transaction now is what lets
            // findFragmentByTag on the next statement find the fragment just added.
            getSupportFragmentManager().executePendingTransactions();
        }
        // Runs on both paths, so the field also holds the restored fragment after recreation.
        fragment = (ProcessingFragment) getSupportFragmentManager().findFragmentByTag("ProcessingFragment");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item returns to IntroActivity with CLEAR_TOP and closes this screen.
        // Control still falls through to super, whose result is returned.
        if (item.getItemId() == R.id.action_settings) {
            Intent intentIntro = new Intent();
            intentIntro.setClass(this, IntroActivity.class);
            intentIntro.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentIntro);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The three bars allow hours 0–8, minutes 0–59 and seconds 0–59. On OK the total in seconds is
     * written as text into receiver. For example, 1 h 2 min 3 s gives 3600+120+3 = 3723, and the
     * largest total is 8·3600+59·60+59 = 32399. With setCancelable(false) and only an OK button,
     * the receiver is written every time the dialog closes.
     */
    private void startMinutesSecondsDialog(final EditText receiver) {
        AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
        popDialog.setCancelable(false);
        final TextView numberDialogTextHours;
        final TextView numberDialogTextMinutes;
        final TextView numberDialogTextSeconds;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupDialogLayout = inflater.inflate(R.layout.three_number_dialog, (ViewGroup) findViewById(R.id.three_layout_dialog));
        popDialog.setView(popupDialogLayout);

        numberDialogTextHours = (TextView) popupDialogLayout.findViewById(R.id.hours);
        // The label is the localized hours string followed directly by the value. It starts at "0"
        // to match setProgress(0), because the listener is not attached yet.
        numberDialogTextHours.setText(Html.fromHtml("<b><big><big> " + getString(R.string.hours) + "0" + "</big></big></b>"));
        final SeekBar seekHours = (SeekBar) popupDialogLayout.findViewById(R.id.three_number_dialog_seekbar_1);
        seekHours.setProgress(0);
        seekHours.setMax(8);
        seekHours.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                numberDialogTextHours.setText(Html.fromHtml("<b><big><big> " + getString(R.string.hours) + Integer.toString(progress) + "</big></big></b>"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        numberDialogTextMinutes = (TextView) popupDialogLayout.findViewById(R.id.minutes);
        numberDialogTextMinutes.setText(Html.fromHtml("<b><big><big> " +getString(R.string.minutes)+ "0" + "</big></big></b>"));

        final SeekBar seekMinutes = (SeekBar) popupDialogLayout.findViewById(R.id.three_number_dialog_seekbar_2);
        seekMinutes.setProgress(0);
        seekMinutes.setMax(59);
        seekMinutes.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                numberDialogTextMinutes.setText(Html.fromHtml("<b><big><big> " + getString(R.string.minutes) + Integer.toString(progress) + "</big></big></b>"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        numberDialogTextSeconds = (TextView) popupDialogLayout.findViewById(R.id.seconds);
        numberDialogTextSeconds.setText(Html.fromHtml("<b><big><big> " +getString(R.string.seconds)+"0" + "</big></big></b>"));

        final SeekBar seekSeconds = (SeekBar) popupDialogLayout.findViewById(R.id.three_number_dialog_seekbar_3);
        seekSeconds.setProgress(0);
        seekSeconds.setMax(59);
        seekSeconds.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                numberDialogTextSeconds.setText(Html.fromHtml("<b><big><big> " + getString(R.string.seconds) + Integer.toString(progress) + "</big></big></b>"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Кнопка "Ок"
        popDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            // Lives on the listener so the Runnable posted below can read it. It is recomputed on
            // every click.
            int result;

            public void onClick(final DialogInterface dialog, int which) {

                int hours = seekHours.getProgress();
                int minutes = seekMinutes.getProgress();
                int seconds = seekSeconds.getProgress();
                // An all-zero choice becomes 1, so the receiver never gets 0 from this dialog.
                if ((hours == 0) && (minutes == 0) && (seconds == 0))
                    result = 1;
                else
                   result = hours * 3600 + minutes * 60 + seconds;

                // onClick already runs on the UI thread, and in that case runOnUiThread runs the
                // Runnable at once. The text is set and the dialog dismissed in that order.
                ProcessingActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        receiver.setText(Integer.toString(result));
                        dialog.dismiss();
                    }
                });

            }

        });

        popDialog.show();

    }

    /**
     * Each of the four selectors binds the dialog to one seconds field. The matching *SwitchOnTime
     * handler later reads that same field id.
     */
    public void out1SecondsSelect(View v) {
        EditText out1SecondsEdit = (EditText) findViewById(R.id.out_1_seconds);
        startMinutesSecondsDialog(out1SecondsEdit);
    }

    public void out2SecondsSelect(View v) {
        EditText out2SecondsEdit = (EditText) findViewById(R.id.out_2_seconds);
        startMinutesSecondsDialog(out2SecondsEdit);
    }

    public void rele1SecondsSelect(View v) {
        EditText rele1SecondsEdit = (EditText) findViewById(R.id.rele_1_seconds);
        startMinutesSecondsDialog(rele1SecondsEdit);
    }

    public void rele2SecondsSelect(View v) {
        EditText rele2SecondsEdit = (EditText) findViewById(R.id.rele_2_seconds);
        startMinutesSecondsDialog(rele2SecondsEdit);

    }

    /**
     * Offers a bar whose range is set to −55…125 through TwoSidedSeekBar. Each move writes the
     * reported progress straight into termodata_1_temperature, so OK only closes the dialog. The
     * value is read later by setTermoData1.
     */
    public void termodata1TemperatureSelect(View v) {
        AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
        popDialog.setCancelable(false);
        popDialog.setTitle(getResources().getString(R.string.from_55_to_125));
        final TextView numberDialogText;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupDialogLayout = inflater.inflate(R.layout.number_dialog, (ViewGroup) findViewById(R.id.layout_dialog));
        numberDialogText = (TextView) popupDialogLayout.findViewById(R.id.number_dialog_text);
        popDialog.setView(popupDialogLayout);
        final EditText termoData1TemperatureEdit = (EditText) findViewById(R.id.termodata_1_temperature);
        numberDialogText.setText(Html.fromHtml("<b><big><big>0</big></big></b>"));
        // setMin, setMax and setProgress belong to TwoSidedSeekBar, and how they map to the value
        // passed to onProgressChanged is decided there.
        final TwoSidedSeekBar seek = (TwoSidedSeekBar) popupDialogLayout.findViewById(R.id.number_dialog_seekbar);
        seek.setMax(125);
        seek.setMin(-55);
        seek.setProgress(55);
        // The field is reset to "0" on every open. setProgress(55) runs before the listener is
        // attached, so the field and the label keep showing 0 until the user moves the bar.
        termoData1TemperatureEdit.setText("0");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                numberDialogText.setText(Html.fromHtml("<b><big><big>" + Integer.toString(progress) + "</big></big></b>"));
                termoData1TemperatureEdit.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Кнопка "Ок"
        popDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int which) {

                dialog.dismiss();


            }

        });


        popDialog.show();

    }

    /**
     * Same flow as termodata1TemperatureSelect, but the value goes into termodata_2_temperature
     * for setTermoData2.
     */
    public void termodata2TemperatureSelect(View v) {
        AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
        popDialog.setCancelable(false);
        popDialog.setTitle(getResources().getString(R.string.from_55_to_125));
        final TextView numberDialogText;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupDialogLayout = inflater.inflate(R.layout.number_dialog, (ViewGroup) findViewById(R.id.layout_dialog));
        numberDialogText = (TextView) popupDialogLayout.findViewById(R.id.number_dialog_text);
        popDialog.setView(popupDialogLayout);
        final EditText termoData2TemperatureEdit = (EditText) findViewById(R.id.termodata_2_temperature);
        numberDialogText.setText(Html.fromHtml("<b><big><big>0</big></big></b>"));
        final TwoSidedSeekBar seek = (TwoSidedSeekBar) popupDialogLayout.findViewById(R.id.number_dialog_seekbar);
        seek.setMax(125);
        seek.setMin(-55);
        seek.setProgress(55);
        termoData2TemperatureEdit.setText("0");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                numberDialogText.setText(Html.fromHtml("<b><big><big>" + Integer.toString(progress) + "</big></big></b>"));
                termoData2TemperatureEdit.setText(Integer.toString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Кнопка "Ок"
        popDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int which) {

                dialog.dismiss();


            }

        });

        popDialog.show();

    }

    /**
     * Fixed commands need no input: the code is appended to the password, sent to the primary
     * number, and confirmed only by waiting for any SMS from that number.
     */
    public void setSentinelOn(View v) {
        final String message = String.format("%s%s", password, "O1");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void setSentinelOff(View v) {
        final String message = String.format("%s%s", password, "O0");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    /**
     * Switch codes are V, a channel digit and a state digit. The outlet methods use channels 1 and
     * 2, and the rele methods use 3 and 4; the On methods send 1 and the Off methods send 0.
     */
    public void outlet1SwitchOn(View v) {
        final String message = String.format("%s%s", password, "V11");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void outlet1SwitchOff(View v) {
        final String message = String.format("%s%s", password, "V10");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    /**
     * The timed form adds "T" and the field text unchanged. For example, "1234" and "3723" give
     * "1234V11T3723". The text is not checked, so an empty field sends "1234V11T".
     */
    public void outlet1SwitchOnTime(View v) {
        EditText seconds = (EditText) findViewById(R.id.out_1_seconds);
        String sec = seconds.getText().toString();
        final String message = String.format("%s%s%s", password,  "V11T", sec);
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void outlet2SwitchOn(View v) {
        final String message = String.format("%s%s", password, "V21");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void outlet2SwitchOff(View v) {
        final String message = String.format("%s%s", password, "V20");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void outlet2SwitchOnTime(View v) {
        EditText seconds = (EditText) findViewById(R.id.out_2_seconds);
        String sec = seconds.getText().toString();
        final String message = String.format("%s%s%s", password,  "V21T", sec);
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void rele1SwitchOn(View v) {
        final String message = String.format("%s%s", password, "V31");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void rele1SwitchOff(View v) {
        final String message = String.format("%s%s", password, "V30");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void rele1SwitchOnTime(View v) {
        EditText seconds = (EditText) findViewById(R.id.rele_1_seconds);
        String sec = seconds.getText().toString();
        final String message = String.format("%s%s%s", password,  "V31T", sec);
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void rele2SwitchOn(View v) {
        final String message = String.format("%s%s", password, "V41");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void rele2SwitchOff(View v) {
        final String message = String.format("%s%s", password, "V40");
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    public void rele2SwitchOnTime(View v) {
        EditText seconds = (EditText) findViewById(R.id.rele_2_seconds);
        String sec = seconds.getText().toString();
        final String message = String.format("%s%s%s", password, "V41T", sec);
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    /**
     * Sends "<password>B<code>", using *105# when the field is empty. The reply is written back
     * into the same balance_value field by SetBalance, replacing the typed code.
     */
    public void requestBalance(View v) {
        EditText balance = (EditText) findViewById(R.id.balance_value);
        String code = balance.getText().toString();
        if (TextUtils.isEmpty(code))
            code = "*105#";
        final String message = String.format("%sB%s", password, code);
        Utils.sendSMS(primaryNumber, message, this);
        showGetWaitProgress(primaryNumber, message, new SetBalance());
    }

    /**
     * An empty field only shows a toast and sends nothing. A value without a sign gets "+", so
     * "25" becomes "1234T1+25", while "-10" becomes "1234T1-10".
     */
    public void setTermoData1(View v) {
        EditText temperatureEdit = (EditText) findViewById(R.id.termodata_1_temperature);
        String temperature = temperatureEdit.getText().toString();
        if (TextUtils.isEmpty(temperature)){
            Toast toast = Toast.makeText(this, "Укажите заданную температуру", Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            if (!temperature.startsWith("-") && !temperature.startsWith("+"))
                temperature = "+" + temperature;
            final String message = String.format("%s%s%s", password, "T1", temperature);
            Utils.sendSMS(primaryNumber, message, this);
            showWaitProgress(primaryNumber, message);
        }
    }

    /**
     * Same rules as setTermoData1, with code T2 and the second temperature field.
     */
    public void setTermoData2(View v) {
        EditText temperatureEdit = (EditText) findViewById(R.id.termodata_2_temperature);
        String temperature = temperatureEdit.getText().toString();
        if (TextUtils.isEmpty(temperature)){
            Toast toast = Toast.makeText(this, "Укажите заданную температуру", Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            if (!temperature.startsWith("-") && !temperature.startsWith("+"))
                temperature = "+" + temperature;
            final String message = String.format("%s%s%s", password, "T2", temperature);
            Utils.sendSMS(primaryNumber, message, this);
            showWaitProgress(primaryNumber, message);
        }
    }

    /**
     * The reply to "T?" is handed to the adapter together with the view tagged TemperatureTab.
     */
    public void requestTemperature(View v) {
        final String message = String.format("%s%s", password, "T?");
        Utils.sendSMS(primaryNumber, message, this);
        showGetWaitProgress(primaryNumber, message, new SetTemperature());
    }

    /**
     * The reply to "G" is saved as LastState by SetState, so a later onCreate without SMS_BODY can
     * seed the fragment with it.
     */
    public void requestState(View v) {
        final String message = String.format("%sG", password);
        Log.i("GUARD4", String.format("Sending sms %s to number %s", message, primaryNumber));
        Utils.sendSMS(primaryNumber, message, this);
        showGetWaitProgress(primaryNumber, message, new SetState());
    }

    /**
     * Every '+' is removed before validation, so "+12345" and "12345" are treated alike. The
     * spinner's item text is sent as is, giving "<password>W<slot>N<digits>", for example
     * "1234W2N12345".
     */
    public void setPhoneNumber(View v) {
        EditText numberToChange = (EditText) findViewById(R.id.number_to_change);
        String phoneNumber = numberToChange.getText().toString();
        phoneNumber = phoneNumber.replace("+", "");
        if (!Utils.isPhoneNumberValidNoPlus(phoneNumber)) {
            Toast toast = Toast.makeText(this, "Телефон указан неверно", Toast.LENGTH_LONG);
            toast.show();
        }
        else {
            AppCompatSpinner spinner = (AppCompatSpinner) findViewById(R.id.number_spinner);
            String number = spinner.getSelectedItem().toString();
            final String message = String.format("%sW%sN%s", password, number, phoneNumber);
            Utils.sendSMS(primaryNumber, message, this);
            showWaitProgress(primaryNumber, message);
        }
    }

    /**
     * The spinner position is 0-based and is sent as 1-based. In the radio group, the first child
     * maps to 1 and any other index maps to 0. For example, position 2 with the first button
     * checked gives "1234E31".
     */
    public void setDistance(View v) {
        AppCompatSpinner spinner = (AppCompatSpinner) findViewById(R.id.distance_input);
        int distIn = spinner.getSelectedItemPosition() + 1;

        RadioGroup radioGroup = (RadioGroup ) findViewById(R.id.distance_on_off);
        int distOnOff = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        if (distOnOff == 0)
            distOnOff = 1;
        else
            distOnOff = 0;
        final String message = String.format("%sE%d%d", password, distIn, distOnOff);
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    /**
     * Same encoding as setDistance, with code P and the termo controls.
     */
    public void setTermo(View v) {
        AppCompatSpinner spinner = (AppCompatSpinner) findViewById(R.id.termo_input);
        int termoIn = spinner.getSelectedItemPosition() + 1;

        RadioGroup radioGroup = (RadioGroup ) findViewById(R.id.termo_on_off);
        int termoOnOff = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        if (termoOnOff == 0)
            termoOnOff = 1;
        else
            termoOnOff = 0;
        final String message = String.format("%sP%d%d", password, termoIn, termoOnOff);
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    /**
     * The checked child's index plus one is sent, so the first button gives "U1" and the second
     * "U2".
     */
    public void setOneSms(View v) {
        int selected;
        RadioGroup radioGroup = (RadioGroup ) findViewById(R.id.set_type);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        selected++;
        final String message = String.format("%sU%d", password, selected);
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    /**
     * Each of the four groups maps its first child to 1 and anything else to 0, and the digits are
     * sent in group order. For example, first, second, first, second gives "1234H1010".
     */
    public void setInput24(View v) {
        RadioGroup radioGroup;
        int input1, input2, input3, input4;

        radioGroup = (RadioGroup) findViewById(R.id.input1_24);
        input1 = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        if (input1 == 0)
            input1 = 1;
        else
            input1 = 0;

        radioGroup = (RadioGroup) findViewById(R.id.input2_24);
        input2 = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        if (input2 == 0)
            input2 = 1;
        else
            input2 = 0;

        radioGroup = (RadioGroup) findViewById(R.id.input3_24);
        input3 = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        if (input3 == 0)
            input3 = 1;
        else
            input3 = 0;

        radioGroup = (RadioGroup) findViewById(R.id.input4_24);
        input4 = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        if (input4 == 0)
            input4 = 1;
        else
            input4 = 0;

        final String message = String.format("%sH%d%d%d%d", password, input1,input2,input3,input4);
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }

    /**
     * The X command carries fourteen values, param[0] to param[13], as %d fields with no
     * separators. Each radio group uses the first-child→1 rule. Spinners map differently:
     * settings_level keeps positions 1 and 2 but turns position 0 into 3, uotlet_set_spinner sends
     * the raw position, and led_type sends position+1.
     */
    public void setParameters(View v) {
        int selected;
        final int[] param = new int[15];

        AppCompatSpinner spinner = (AppCompatSpinner) findViewById(R.id.settings_level);
        selected = spinner.getSelectedItemPosition();
        param[0] = (selected != 0) ? selected : (selected + 3);

        RadioGroup radioGroup;
        radioGroup = (RadioGroup) findViewById(R.id.sms_set);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[1] = (selected == 0) ? 1 : 0;

        radioGroup = (RadioGroup) findViewById(R.id.sms_unset);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[2] = (selected == 0) ? 1 : 0;

        radioGroup = (RadioGroup) findViewById(R.id.sound);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[3] = (selected == 0) ? 1 : 0;

        radioGroup = (RadioGroup) findViewById(R.id.control_feed);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[4] = (selected == 0) ? 1 : 0;

        radioGroup = (RadioGroup) findViewById(R.id.out_feed);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[5] = (selected == 0) ? 1 : 0;

        radioGroup = (RadioGroup) findViewById(R.id.sms_time);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[6] = (selected == 0) ? 1 : 0;

        radioGroup = (RadioGroup) findViewById(R.id.mike_call);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[7] = (selected == 0) ? 1 : 0;

        radioGroup = (RadioGroup) findViewById(R.id.state_call);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[8] = (selected == 0) ? 1 : 0;

        spinner = (AppCompatSpinner) findViewById(R.id.uotlet_set_spinner);
        selected = spinner.getSelectedItemPosition();
        param[9] = selected;

        radioGroup = (RadioGroup) findViewById(R.id.sms_alarm);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[10] = (selected == 0) ? 1 : 0;

        radioGroup = (RadioGroup) findViewById(R.id.call_alarm);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[11] = (selected == 0) ? 1 : 0;

        spinner = (AppCompatSpinner) findViewById(R.id.led_type);
        selected = spinner.getSelectedItemPosition();
        param[12] = selected + 1;

        radioGroup = (RadioGroup) findViewById(R.id.sms_all);
        selected = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        param[13] = (selected == 0) ? 1 : 0;

        final String message = String.format("%sX%d%d%d%d%d%d%d%d%d%d%d%d%d%d", password, param[0], param[1], param[2],
                param[3], param[4], param[5], param[6], param[7], param[8], param[9], param[10],
                param[11], param[12], param[13]);
        Utils.sendSMS(primaryNumber, message, this);
        showWaitProgress(primaryNumber, message);
    }
    /**
     * Runs on the UI thread, posted by showGetWaitProgress after a reply from the awaited number.
     * It passes the text in Utils.smsMessage to the adapter with the view tagged TemperatureTab.
     */
    private class SetTemperature implements Runnable {
        public void run() {
            String sms = Utils.smsMessage.get();
            ViewPager viewPager = fragment.getViewPager();
            fragment.getAdapter().setTemperatures(viewPager.findViewWithTag("TemperatureTab"), sms);
        }
    }

    /**
     * Saves the reply as LastState with apply() before updating the StateTab view, so the state
     * outlives this screen.
     */
    private class SetState implements Runnable {
        public void run() {
            String sms = Utils.smsMessage.get();
            SharedPreferences prefs = getSharedPreferences("IPROPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("LastState", sms);
            editor.apply();
            ViewPager viewPager = fragment.getViewPager();
            fragment.getAdapter().setState(viewPager.findViewWithTag("StateTab"), sms);
        }
    }

    /**
     * Finds balance_value inside the view tagged ControlTab and replaces its text with the reply.
     */
    private class SetBalance implements Runnable {
        public void run() {
            ViewPager viewPager = fragment.getViewPager();
            View root = viewPager.findViewWithTag("ControlTab");
            EditText balance = (EditText)root.findViewById(R.id.balance_value);
            balance.setText(Utils.smsMessage.get());
        }
    }

    /**
     * Used when the reply carries data. On a match, processor is posted to the UI thread, then
     * smsNumber is cleared and the dialog is closed. The subtitle shows primaryNumber, not the
     * number argument, and is changed to secondaryNumber if the fallback starts. Because the last
     * two waits run back to back, the dialog can stay up for about 200 seconds.
     */
    private void showGetWaitProgress(final String number, final String message, final Runnable processor) {
        SpannableString s = new SpannableString(getResources().getString(R.string.waiting_for_device));
        SpannableString s2 = new SpannableString(primaryNumber);
        // The title keeps normal size and the number subtitle is drawn at 80%.
        s.setSpan(new RelativeSizeSpan(1f), 0, s.length(), 0);
        s2.setSpan(new RelativeSizeSpan(0.8f), 0, s2.length(), 0);
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(s);
        progress.setMessage(s2); // Setting Message
        // The back key cannot close the dialog. It ends only through the Cancel button or the
        // polling thread.
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // Progress Dialog Style Horizontal
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface
                .OnClickListener() {
                    // Clearing Utils.smsNumber keeps a reply that is still pending from matching a
                    // later wait. The polling thread stops once the dialog is no longer showing, so
                    // nothing goes to the secondary number after cancel. dismissProgressDialog skips
                    // a dialog that is no longer showing.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("GUARD4", "First dialog cancel clicked");
                        Utils.smsNumber.set(null);
                        dialog.dismiss();
                    }
                }
        );
        Log.i("GUARD4", "First dialog showing");
        progress.show();
        // The poll runs on a background thread and ends when Utils.smsNumber equals the number
        // that was texted, or when the dialog is cancelled. It checks about once a second for up
        // to 100 tries. Each miss adds 1000 to jumpTime, so 100000 is about 100 seconds. The bar
        // moves one step per second up to its max of 100.
        Thread t = new Thread() {
            public void run() {
                Log.i("GUARD4", "First dialog waiting in thread");
                int jumpTime = 0;
                while (jumpTime < 100000 && progress.isShowing()) {
                    try {
                        String receiverNumber = Utils.smsNumber.get();
                        Log.i("GUARD4", "First dialog receiver number: "+receiverNumber);
                        // The match uses exact string equality with the number argument, so a
                        // reply from any other number, or a differently formatted one, keeps the
                        // loop waiting.
                        if ((TextUtils.isEmpty(receiverNumber)) || (!receiverNumber.equals(number))) {
                            Log.i("GUARD4", "First go sleep");
                            sleep(1000);
                            jumpTime += 1000;
                            progress.setProgress(jumpTime / 1000);
                        } else {
                            Log.i("GUARD4", "First dialog Starting processor");
                            ProcessingActivity.this.runOnUiThread(processor);
                            Utils.smsNumber.set(null);
                            Log.i("GUARD4", "First dialog dismissing");
                            ProcessingActivity.this.dismissProgressDialog(progress);
                            Log.i("GUARD4", "First dialog dismissed");
                            return;
                        }
                    } catch (InterruptedException e) {
                        Writer writer = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(writer);
                        e.printStackTrace(printWriter);
                        String s = writer.toString();
                        Log.i("GUARD4", "First dialog exception:"+s);
                        ProcessingActivity.this.dismissProgressDialog(progress);
                        return;
                    }
                }
                // The loop exits on either a timeout or a cancel. isShowing below tells them
                // apart.
                Log.i("GUARD4", "Secondari checking");
                // In the fallback, the same message goes to the secondary number from the UI
                // thread, the subtitle is relabelled, and jumpTime is reset, so the bar starts
                // again from 0 for a second wait of up to about 100 seconds.
                if (progress.isShowing() && !TextUtils.isEmpty(secondaryNumber)) {
                    ProcessingActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("GUARD4", "Secondary sending sms");
                            Utils.sendSMS(secondaryNumber, message, ProcessingActivity.this);
                        }
                    });
                    Log.i("GUARD4", "Secondari staring dialog");
                    ProcessingActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            SpannableString s2 = new SpannableString(secondaryNumber);
                            progress.setMessage(s2);
                        }
                    });
                    jumpTime = 0;
                    while (jumpTime < 100000 && progress.isShowing()) {
                        try {
                            String receiverNumber = Utils.smsNumber.get();
                            // This phase matches only secondaryNumber, so a late reply from the
                            // primary number does not end it.
                            if ((!TextUtils.isEmpty(receiverNumber)) && (receiverNumber.equals(secondaryNumber))) {
                                ProcessingActivity.this.runOnUiThread(processor);
                                Utils.smsNumber.set(null);
                                ProcessingActivity.this.dismissProgressDialog(progress);
                                return;
                            }
                            sleep(1000);
                            jumpTime += 1000;
                            progress.setProgress(jumpTime / 1000);
                        } catch (InterruptedException e) {
                            ProcessingActivity.this.dismissProgressDialog(progress);
                            return;
                        }
                    }
                    // When the second wait times out, the dialog closes without running processor.
                    ProcessingActivity.this.dismissProgressDialog(progress);
                } else {
                    Log.i("GUARD4", "Secondari empty, dismissing");
                    ProcessingActivity.this.dismissProgressDialog(progress);
                }
            }
        };
        t.start();
    }

    /**
     * Used for commands whose reply is not read. Any SMS from the number ends the wait, and the
     * reply text is ignored. The subtitle shows the no_response_case string instead of a phone
     * number.
     */
    private void showWaitProgress(final String number, final String message) {
        SpannableString s = new SpannableString(getResources().getString(R.string.waiting_for_device));
        SpannableString s2 = new SpannableString(getResources().getString(R.string.no_response_case));
        s.setSpan(new RelativeSizeSpan(1f), 0, s.length(), 0);
        s2.setSpan(new RelativeSizeSpan(0.8f), 0, s2.length(), 0);
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(s);
        progress.setMessage(s2); // Setting Message
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // Progress Dialog Style Horizontal
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface
                .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.smsNumber.set(null);
                        dialog.dismiss();
                    }
                }
        );
        progress.show();
        Thread t = new Thread() {
            public void run() {
                int jumpTime = 0;
                while (jumpTime < 100000 && progress.isShowing()) {
                    try {
                        String receiverNumber = Utils.smsNumber.get();
                        if ((TextUtils.isEmpty(receiverNumber)) || (!receiverNumber.equals(number))) {
                            sleep(1000);
                            jumpTime += 1000;
                            progress.setProgress(jumpTime / 1000);
                        } else {
                            // smsNumber is cleared before the dialog closes, so this reply cannot
                            // also end a wait started right after it.
                            Utils.smsNumber.set(null);
                            ProcessingActivity.this.dismissProgressDialog(progress);
                            return;
                        }
                    } catch (InterruptedException e) {
                        ProcessingActivity.this.dismissProgressDialog(progress);
                        return;
                    }
                }
                // On a timeout, the command is sent once to the secondary number, but there is no
                // second wait. The dialog closes right after sending. After cancel nothing is sent.
                if (progress.isShowing() && !TextUtils.isEmpty(secondaryNumber)) {
                    Utils.sendSMS(secondaryNumber, message, ProcessingActivity.this);
                }
                ProcessingActivity.this.dismissProgressDialog(progress);
            }
        };
        t.start();
    }

    /**
     * Called from the wait threads. The dialog's context is cast to ContextWrapper, and its base
     * context is checked. If that is an Activity, the dialog is closed only while the activity is
     * neither finishing nor destroyed. Before API 17 isDestroyed does not exist, so isFinishing
     * stands in for both checks. A null or hidden dialog is ignored.
     */
    private void dismissProgressDialog(ProgressDialog progressDialog) {
        boolean destroyed;
        if (progressDialog != null && progressDialog.isShowing()) {
            Context context = ((ContextWrapper)progressDialog.getContext())
                    .getBaseContext();
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    destroyed = ((Activity)context).isDestroyed();
                else
                    destroyed = ((Activity)context).isFinishing();
                if (!((Activity) context).isFinishing() && !destroyed) {
                    progressDialog.dismiss();
                }
            } else
                progressDialog.dismiss();
        }
    }

    /**
     * Toggles between GONE and VISIBLE. A view that is INVISIBLE counts as shown and becomes GONE.
     */
    public void animateExpandable(View v) {
        LinearLayout expandable = (LinearLayout) findViewById(R.id.expandable);
        if (expandable.getVisibility() == View.GONE)
            expandable.setVisibility(View.VISIBLE);
        else
            expandable.setVisibility(View.GONE);
    }

    /**
     * Back finishes the activity directly. A wait thread that is still running then finds the
     * activity finishing, and dismissProgressDialog does not close its dialog.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
