/*
 * Runs the sign-in screen for one of two devices. The user picks device 1 or 2 with a radio group
 * and types that device's phone number and a password. onSentinelEnter checks the number against
 * the primary and secondary numbers stored in the "IPROPrefs" preferences, then starts
 * ProcessingActivity with the device and password. When MainActivity opens this screen for a
 * received SMS, the extras RESULT_NUMBER, SMS_BODY and SMS_DEVICE preselect the sending device and
 * let the body go on. The field deviceChosen is shared: onCreate and the radio listener write it,
 * and onSentinelEnter reads it.
 */
package ru.melvivex.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import ru.melvivex.main.utils.Utils;

public class EnterActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private EditText numberInDevice;
    /**
     * Holds 1 or 2 for the selected device. onCreate sets it from the radio group, the
     * checked-change listener updates it, and onSentinelEnter uses it to choose which stored
     * numbers to compare against.
     */
    private short deviceChosen;
    /**
     * A non-empty value means the screen was opened for an SMS from a known device. It can become
     * null when the extras lack the key, and TextUtils.isEmpty treats null as empty.
     */
    private String resultNumber = "";
    private String smsBody = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        Drawable actionBarBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.action_header, null);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.enter_action_bar);

        setContentView(R.layout.activity_enter);
        Bundle extras = getIntent().getExtras();
        // Stays -1 when there are no extras, and it is read only when resultNumber is non-empty.
        short fromDevice = -1;
        if (extras != null)
        {
            resultNumber = extras.getString("RESULT_NUMBER");
            smsBody = extras.getString("SMS_BODY");
            fromDevice = extras.getShort("SMS_DEVICE");
        }

        TextView register = (TextView) findViewById(R.id.ipro_register_title);
        register.setMovementMethod(LinkMovementMethod.getInstance());

        prefs = getSharedPreferences("IPROPrefs", MODE_PRIVATE);
        final String device1PrimaryNumber = prefs.getString("Device1PrimaryNumber", null);
        final String device2PrimaryNumber = prefs.getString("Device2PrimaryNumber", null);
        numberInDevice = (EditText)findViewById(R.id.number_in_device);

        // Device 1 is the default selection, so its stored primary number fills the field first.
        if (!TextUtils.isEmpty(device1PrimaryNumber))
            numberInDevice.setText(device1PrimaryNumber);

        // IntroActivity saves an empty string when device 2 is left blank, so device 2 cannot be
        // chosen until it has a primary number.
        if (TextUtils.isEmpty(device2PrimaryNumber))
            findViewById(R.id.action_device_2).setEnabled(false);

        // Selects the sending device's radio button by child index deviceChosen - 1, so device 1
        // maps to index 0 and device 2 to index 1. The change listener is not attached until
        // later, so toggle does not fill the field, and the two checks below do that instead.
        if (!TextUtils.isEmpty(resultNumber)){
            deviceChosen = fromDevice;

            RadioGroup deviceChosenRadio = (RadioGroup)findViewById(R.id.select_device_group);
            RadioButton btn = (RadioButton)deviceChosenRadio.getChildAt(deviceChosen - 1);
            btn.toggle();

            if (deviceChosen == 1 && !TextUtils.isEmpty(device1PrimaryNumber))
                numberInDevice.setText(device1PrimaryNumber);
            if (deviceChosen == 2 && !TextUtils.isEmpty(device2PrimaryNumber))
                numberInDevice.setText(device2PrimaryNumber);
        }

        // On leaving the number field with an invalid value, the phone vibrates for 800 ms and
        // shows no message; onSentinelEnter repeats the check with a toast.
        numberInDevice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(!Utils.isPhoneNumberValid(numberInDevice.getText()))
                    {
                        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(800);
                    }
                }
            }
        });

        // Reads the radio state after the possible toggle so that deviceChosen matches what is on
        // screen. Any checked button other than device 1 counts as device 2.
        RadioGroup deviceChosenRadio = (RadioGroup)findViewById(R.id.select_device_group);
        if (deviceChosenRadio.getCheckedRadioButtonId() == R.id.action_device_1)
            deviceChosen = 1;
        else
            deviceChosen = 2;

        // Switching device also swaps in that device's primary number. An empty stored number
        // leaves whatever the user typed.
        deviceChosenRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.action_device_1) {
                    deviceChosen = 1;
                    if (!TextUtils.isEmpty(device1PrimaryNumber))
                        numberInDevice.setText(device1PrimaryNumber);
                }
                else {
                    deviceChosen = 2;
                    if (!TextUtils.isEmpty(device2PrimaryNumber))
                        numberInDevice.setText(device2PrimaryNumber);
                }
            }
        });
    }

    /**
     * Checks the entered number and, if it passes, hands off to ProcessingActivity. Each failure
     * shows a toast and leaves the screen open for another try.
     */
    public void onSentinelEnter(View v)
    {
        String enteredNumber = numberInDevice.getText().toString();
        if (!Utils.isPhoneNumberValid(enteredNumber))
        {
            Toast.makeText(this, getResources().getString(R.string.wrong_number), Toast.LENGTH_LONG).show();
            final Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(800);
            return;
        }

        // Both numbers come from the same preferences keys that IntroActivity writes.
        String devicePrimaryNumber = null;
        String deviceSecondaryNumber = null;
        if (deviceChosen == 1) {
            devicePrimaryNumber = prefs.getString("Device1PrimaryNumber", null);
            deviceSecondaryNumber =  prefs.getString("Device1SecondaryNumber", null);
        }
        else {
            devicePrimaryNumber = prefs.getString("Device2PrimaryNumber", null);
            deviceSecondaryNumber =  prefs.getString("Device2SecondaryNumber", null);
        }

        // The comparison is exact string equality with no normalising. For example, a stored
        // "+79001234567" does not match a typed "89001234567". The entered number may match either
        // the primary or the secondary number.
        if (!enteredNumber.equals(devicePrimaryNumber) && !enteredNumber.equals(deviceSecondaryNumber))
        {
            Toast.makeText(this, getResources().getString(R.string.wrong_number), Toast.LENGTH_LONG).show();
            return;
        }

        // The password is passed exactly as typed, and it may be empty.
        final String passwordText = ((EditText)findViewById(R.id.sms_password)).getText().toString();
        Intent intentProcessing = new Intent();
        intentProcessing.setClass(this, ProcessingActivity.class);
        intentProcessing.putExtra("DEVICE_CHOSEN", deviceChosen);
        intentProcessing.putExtra("DEVICE_PASSWD", passwordText);
        // Only the SMS body is forwarded, and only when the screen came from an SMS; the number
        // itself is not passed on.
        if(!TextUtils.isEmpty(resultNumber))
        {
            intentProcessing.putExtra("SMS_BODY", smsBody);
        }
        startActivity(intentProcessing);
        // Finishing removes this screen from the back stack, so Back from processing does not
        // return here.
        finish();
    }
}
