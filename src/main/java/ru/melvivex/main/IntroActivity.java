/*
 * Collects and saves the phone numbers for two devices: a required primary number for device 1,
 * plus an optional secondary for device 1 and an optional primary and secondary for device 2.
 * onCreate loads any values already in "IPROPrefs" into the four fields. Text watchers put back a
 * lone "+" when a field is cleared, and they move focus in the order primary 1, secondary 1,
 * primary 2, secondary 2, go button once a field reaches 12 characters. Focus listeners warn with
 * a toast at the top of the screen when a field is left invalid. goButtonClick validates all four
 * fields, writes them back to the same keys and moves on to EnterActivity, which reads them.
 */
package ru.melvivex.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ru.melvivex.main.utils.Utils;

public class IntroActivity extends AppCompatActivity {
    /**
     * The four input fields, shared by the watchers, the focus listeners and goButtonClick.
     */
    private EditText firstPrimary;
    private EditText firstSecondary;
    private EditText secondPrimary;
    private EditText secondSecondary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_main_image, null));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setContentView(R.layout.activity_intro);

        firstPrimary = (EditText)findViewById(R.id.primary_number1);
        firstSecondary = (EditText)findViewById(R.id.secondary_number1);
        secondPrimary = (EditText)findViewById(R.id.primary_number2);
        secondSecondary = (EditText)findViewById(R.id.secondary_number2);

        // The default "" means missing keys leave each field with the text its layout gives it.
        SharedPreferences prefs = getSharedPreferences("IPROPrefs", MODE_PRIVATE);
        String primary1 = prefs.getString("Device1PrimaryNumber", "");
        if (!TextUtils.isEmpty(primary1))
            firstPrimary.setText(primary1);

        String secondary1 = prefs.getString("Device1SecondaryNumber", "");
        if (!TextUtils.isEmpty(secondary1))
            firstSecondary.setText(secondary1);

        String primary2 = prefs.getString("Device2PrimaryNumber", "");
        if (!TextUtils.isEmpty(primary2))
            secondPrimary.setText(primary2);
        String secondary2 = prefs.getString("Device2SecondaryNumber", "");
        if (!TextUtils.isEmpty(secondary2))
            secondSecondary.setText(secondary2);

        // Puts the cursor after any prefilled text so that typing appends to it.
        firstPrimary.setSelection(firstPrimary.getText().length());
        firstSecondary.setSelection(firstSecondary.getText().length());
        secondPrimary.setSelection(secondPrimary.getText().length());
        secondSecondary.setSelection(secondSecondary.getText().length());

        // The watcher for device 1's primary number, the first field in the focus chain.
        firstPrimary.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field puts back "+". That setText call runs this watcher again with
                // length 1, which matches neither branch, so it does not loop.
                if (s.toString().length() == 0) {
                    firstPrimary.setText("+");
                    firstPrimary.setSelection(firstPrimary.getText().length());
                }

                // Twelve characters is taken as a complete number, for example "+" followed by 11
                // digits as in "+79001234567", and focus jumps to device 1's secondary field.
                if (s.toString().length() == 12) {
                    firstSecondary.requestFocus();
                }
            }
        });

        // The same "+" restore as above, with focus moving on to device 2's secondary field.
        secondPrimary.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    secondPrimary.setText("+");
                    secondPrimary.setSelection(secondPrimary.getText().length());
                }

                if (s.toString().length() == 12) {
                    secondSecondary.requestFocus();
                }
            }
        });

        // Device 1's secondary field passes focus on to device 2's primary field, continuing the
        // chain across devices.
        firstSecondary.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    firstSecondary.setText("+");
                    firstSecondary.setSelection(firstSecondary.getText().length());
                }

                if (s.toString().length() == 12) {
                    secondPrimary.requestFocus();
                }
            }
        });

        // The last field in the chain works differently: a complete number here sends focus to the
        // go button and hides the soft keyboard instead of moving to another field.
        secondSecondary.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    secondSecondary.setText("+");
                    secondSecondary.setSelection(secondSecondary.getText().length());
                }

                if(s.toString().length() == 12) {
                    findViewById(R.id.button_go).requestFocus();
                    // hideSoftInputFromWindow needs the window token of a view in the window that
                    // holds the keyboard, and the field being edited provides it.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(secondSecondary.getWindowToken(), 0);
                }
            }
        });

        // The primary number of device 1 is required, so it is checked on every loss of focus. The
        // toast is shown near the top of the screen.
        firstPrimary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    if(!Utils.isPhoneNumberValid(firstPrimary.getText()))
                    {
                        Toast toast = Toast.makeText(IntroActivity.this, getResources().getString(R.string.wrong_first_primary), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0,0);
                        toast.show();
                    }
                }
            }
        });

        // Secondary numbers are optional, so an empty field is skipped and only non-empty text
        // goes to the validator.
        firstSecondary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String number = firstSecondary.getText().toString();
                if (!hasFocus) {
                    if(!TextUtils.isEmpty(number) && !Utils.isPhoneNumberValid(number))
                    {
                        Toast toast = Toast.makeText(IntroActivity.this, getResources().getString(R.string.wrong_first_secondary), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0,0);
                        toast.show();
                    }
                }
            }
        });

        // Unlike the secondary fields, there is no empty check here, so the toast appears whenever
        // the validator rejects the text.
        secondPrimary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(!Utils.isPhoneNumberValid(secondPrimary.getText()))
                    {
                        Toast toast = Toast.makeText(IntroActivity.this, getResources().getString(R.string.wrong_second_primary), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0,0);
                        toast.show();
                    }
                }
            }
        });

        secondSecondary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String number = secondSecondary.getText().toString();
                if (!hasFocus) {
                    if(!TextUtils.isEmpty(number) && !Utils.isPhoneNumberValid(number))
                    {
                        Toast toast = Toast.makeText(IntroActivity.this, getResources().getString(R.string.wrong_second_secondary), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0,0);
                        toast.show();
                    }
                }
            }
        });
    }

    /**
     * Checks the fields in screen order and stops at the first failure with a long toast. On each
     * failure it sets the clicked view enabled again so it can be pressed once more. Nothing is
     * saved unless all four checks pass.
     */
    public void goButtonClick(View v)
    {
        if(!Utils.isPhoneNumberValid(firstPrimary.getText()))
        {
            Toast.makeText(this, getResources().getString(R.string.wrong_first_primary), Toast.LENGTH_LONG).show();
            v.setEnabled(true);
            return;
        }
        String secondary1 = firstSecondary.getText().toString();
        // A field holding only the prefix "+" or "+7" counts as blank. For example, "+7" is turned
        // into "" and then skips validation as an optional field.
        if ("+7".equals(secondary1) || "+".equals(secondary1))
            secondary1 = "";

        if (!TextUtils.isEmpty(secondary1) && !Utils.isPhoneNumberValid(secondary1))
        {
            Toast.makeText(this, getResources().getString(R.string.wrong_first_secondary), Toast.LENGTH_LONG).show();
            v.setEnabled(true);
            return;
        }
        // Device 2's primary is optional here and is saved as "" when blank. That empty value is
        // what makes EnterActivity disable the device 2 button, while MainActivity's null check
        // still lets the user through.
        String primary2 = secondPrimary.getText().toString();
        if ("+7".equals(primary2) || "+".equals(primary2))
            primary2 = "";

        if (!TextUtils.isEmpty(primary2) && !Utils.isPhoneNumberValid(primary2))
        {
            Toast.makeText(this, getResources().getString(R.string.wrong_second_primary), Toast.LENGTH_LONG).show();
            v.setEnabled(true);
            return;
        }
        String secondary2 = secondSecondary.getText().toString();
        if ("+7".equals(secondary2) || "+".equals(secondary2))
            secondary2 = "";
        if (!TextUtils.isEmpty(secondary2) && !Utils.isPhoneNumberValid(secondary2))
        {
            Toast.makeText(this, getResources().getString(R.string.wrong_second_secondary), Toast.LENGTH_LONG).show();
            v.setEnabled(true);
            return;
        }

        // All four keys are written in one editor, so they are saved together. apply writes to
        // disk in the background. Device 1's primary is stored exactly as typed, since it already
        // passed validation.
        SharedPreferences prefs = getSharedPreferences("IPROPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Device1PrimaryNumber", firstPrimary.getText().toString());
        editor.putString("Device2PrimaryNumber", primary2);

        editor.putString("Device1SecondaryNumber", secondary1);
        editor.putString("Device2SecondaryNumber", secondary2);
        editor.apply();

        // The next screen reads the newly applied values. Finishing this screen keeps it off the
        // back stack.
        Intent intentEnter = new Intent();
        intentEnter.setClass(this, EnterActivity.class);
        startActivity(intentEnter);
        finish();
    }
}
