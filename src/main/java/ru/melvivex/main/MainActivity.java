/*
 * Routes on start-up. If either device's primary number has never been saved it opens
 * IntroActivity, and otherwise it opens EnterActivity, passing on the RESULT_NUMBER, SMS_BODY and
 * SMS_DEVICE extras that SMSReceiver's notification puts in. It finishes itself in every case,
 * including when an exception is thrown.
 */
package ru.melvivex.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            SharedPreferences prefs = getSharedPreferences("IPROPrefs", MODE_PRIVATE);
            String firstDevicePrimaryNumber = prefs.getString("Device1PrimaryNumber", null);
            String secondDevicePrimaryNumber = prefs.getString("Device2PrimaryNumber", null);


            String resultNumber = "";
            String smsBody = "";
            short fromDevice = -1;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                resultNumber = extras.getString("RESULT_NUMBER");
                smsBody = extras.getString("SMS_BODY");
                fromDevice = extras.getShort("SMS_DEVICE");
            }

            // Only a null counts as missing, meaning the key was never written. IntroActivity
            // stores "" for a blank device 2, and that value passes this check.
            if (secondDevicePrimaryNumber == null || firstDevicePrimaryNumber == null) {
                Intent intentIntro = new Intent();
                intentIntro.setClass(this, IntroActivity.class);
                intentIntro.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentIntro);
            } else {
                Intent intentProcessing = new Intent();
                // The SMS extras are forwarded only when a sender number is present.
                if (!TextUtils.isEmpty(resultNumber)) {
                    intentProcessing.putExtra("RESULT_NUMBER", resultNumber);
                    intentProcessing.putExtra("SMS_BODY", smsBody);
                    intentProcessing.putExtra("SMS_DEVICE", fromDevice);
                }
                intentProcessing.setClass(this, EnterActivity.class);
                intentProcessing.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentProcessing);

            }

            finish();
        } catch (Exception e) {
            finish();
        }
    }
}
