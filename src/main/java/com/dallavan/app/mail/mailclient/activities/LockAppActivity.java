/*
 * Locks the app behind a four-digit passcode and runs in one of three modes chosen by the "Login"
 * intent extra: checking the passcode, confirming it before the lock is turned off, or setting it
 * when the lock is turned on. Setting a passcode takes two entries spread over two instances of
 * the activity. The current step, the first entry and the saved passcode are kept in preferences
 * under STRING_KEY_NEW_PASSCODE, STRING_CHECK_PASSWORD and STRING_STANDARD_PASSWORD. Between
 * entries the activity restarts itself with its own intent. IS_CHECK_SWITCH_LOCK_SCREEN records
 * whether the lock is on and is rewritten on success, on cancel and on back.
 */
package com.dallavan.app.mail.mailclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.utils.PrefUtils;

public class LockAppActivity extends AppCompatActivity {
    private PinLockView mPinLockView;
    private IndicatorDots mIndicatorDots;
    private TextView titleLockScreen;
    /**
     * These three fields cache preference values, and setPasscode and the setup methods reload
     * them; the setup listeners compare against the values loaded when the screen opened, not
     * values written later.
     */
    private String STRING_CHECK_PASSWORD = null;
    private String STRING_STANDARD_PASSWORD = null;
    private String STRING_KEY_NEW_PASSCODE = null;
    /**
     * Holds the mode from the "Login" extra ("Login", "setDisable" or "setEnable"); onBackPressed
     * reads it again to decide how to leave.
     */
    private String checkLogin;
    private static final String TAG = "LockAppActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_app);
        addControll();
        setPasscode();

    }
    public void addControll(){
        mPinLockView = findViewById(R.id.pin_lock_view);
        mIndicatorDots = findViewById(R.id.indicator_dots);
        titleLockScreen = findViewById(R.id.profile_name);
    }
    public void setPasscode(){
        mPinLockView.attachIndicatorDots(mIndicatorDots);
        // With length 4, the listener's onComplete receives a pin once four digits are entered.
        mPinLockView.setPinLength(4);

        STRING_STANDARD_PASSWORD = PrefUtils.getString(getApplicationContext(), "STRING_STANDARD_PASSWORD");
        STRING_KEY_NEW_PASSCODE = PrefUtils.getString(getApplicationContext(), "STRING_KEY_NEW_PASSCODE");
        STRING_CHECK_PASSWORD = PrefUtils.getString(getApplicationContext(), "STRING_CHECK_PASSWORD");
        Intent intent = getIntent();
        checkLogin = intent.getStringExtra("Login");
        // Without a mode there is nothing to check or set, so control goes to SplashActivity and
        // this screen closes.
        if (checkLogin == null) {
            startActivity(new Intent(LockAppActivity.this, SplashActivity.class));
            finish();
        } else {
            Log.e("SPLASH_ACTIVITY", checkLogin + "");
            if (checkLogin.equals("Login")) {
                titleLockScreen.setText("Enter your passcode");
                mPinLockView.setPinLockListener(new PinLockListener() {
                    @Override
                    public void onComplete(String pin) {
                        // This local shadows the field and rereads preferences, so the check uses
                        // the passcode saved at the moment of entry.
                        String STRING_STANDARD_PASSWORD = PrefUtils.getString(getApplicationContext(), "STRING_STANDARD_PASSWORD");

                        if (STRING_STANDARD_PASSWORD.equals(pin)) {
                            checkLogin = null;

                            Intent result = new Intent();
                            result.putExtra("Login", true);
                            // Result code 2000 with Login=true tells the activity that started
                            // this one that the passcode matched.
                            setResult(2000,result);
                            finish();
                        } else {
                            mPinLockView.resetPinLockView();
                            Toast.makeText(LockAppActivity.this, "Failed passcode, try again", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onEmpty() {
                    }

                    @Override
                    public void onPinChange(int pinLength, String intermediatePin) {

                    }
                });
            } else if (checkLogin.equals("setDisable")) {
                setDisableLockApp();
                // The lock is marked on before the passcode is entered, so it only turns off when
                // setDisableLockApp's listener sees the right passcode.
                PrefUtils.putBoolean(getApplicationContext(), "IS_CHECK_SWITCH_LOCK_SCREEN", true);


            } else if (checkLogin.equals("setEnable")) {
                // The lock is marked on at once; onBackPressed sets it back to false if the user
                // leaves before a passcode is saved.
                PrefUtils.putBoolean(getApplicationContext(), "IS_CHECK_SWITCH_LOCK_SCREEN", true);
                // With no saved passcode the two-step first setup runs; otherwise setNewPassCode
                // replaces the existing one.
                if (STRING_STANDARD_PASSWORD == null) {
                    setNewPassCodeFirst();
                } else {
                    setNewPassCode();
                }
            }
        }

    }
    public void setNewPassCodeFirst(){
        STRING_STANDARD_PASSWORD = PrefUtils.getString(getApplicationContext(), "STRING_STANDARD_PASSWORD");
        STRING_KEY_NEW_PASSCODE = PrefUtils.getString(getApplicationContext(), "STRING_KEY_NEW_PASSCODE");
        STRING_CHECK_PASSWORD = PrefUtils.getString(getApplicationContext(), "STRING_CHECK_PASSWORD");
        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLength(4);
        // The title follows the stored step: null means first entry and "REPEAT_NEW_PASSCODE"
        // means the confirming entry after a restart.
        if(STRING_STANDARD_PASSWORD == null){
            if (STRING_KEY_NEW_PASSCODE == null){
                titleLockScreen.setText("Please Unlock first");
            }else if (STRING_KEY_NEW_PASSCODE.equals("REPEAT_NEW_PASSCODE")){
                titleLockScreen.setText("Repeat your passcode");
            }
        }
        mPinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                //Step 1: remember the first entry and restart to ask for it again
                if (STRING_KEY_NEW_PASSCODE == null) {
                    PrefUtils.putString(getApplicationContext(), "STRING_KEY_NEW_PASSCODE", "REPEAT_NEW_PASSCODE");
                    PrefUtils.putString(getApplicationContext(), "STRING_CHECK_PASSWORD", pin);
                    // Restarting with the same intent keeps the "setEnable" extra, so the new
                    // instance runs this setup again, reads the key as "REPEAT_NEW_PASSCODE" and
                    // asks for the second entry.
                    Intent intent = getIntent();
                    // Turning off the transitions on both sides of finish and startActivity, plus
                    // the no-animation flag, makes the restart look like the screen simply redrew
                    // in place.
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                }
                 //Step 2: compare the repeated entry with the first one
                else if (STRING_KEY_NEW_PASSCODE.equals("REPEAT_NEW_PASSCODE")) {


                    // Example: first entry 1234 stored in STRING_CHECK_PASSWORD; a second 1234
                    // saves it as the passcode, while 1243 restarts at step 1.
                    if (STRING_CHECK_PASSWORD.equals(pin)) {


                        PrefUtils.putString(getApplicationContext(), "STRING_STANDARD_PASSWORD", pin);
                        // "ENTER_NEW_PASSCODE" marks setup done; setNewPassCode treats it like
                        // null and starts a new first entry.
                        PrefUtils.putString(getApplicationContext(), "STRING_KEY_NEW_PASSCODE", "ENTER_NEW_PASSCODE");
                        Toast.makeText(LockAppActivity.this, "Success", Toast.LENGTH_SHORT).show();
                        finish();


                    } else {
                        Intent intent = getIntent();
                        overridePendingTransition(0, 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(intent);
                        // Clearing the step sends the restarted instance back to a fresh first
                        // entry; the reset is written in this callback, which returns before the
                        // new instance's onCreate reads preferences.
                        PrefUtils.putString(getApplicationContext(), "STRING_KEY_NEW_PASSCODE", null);
                        Toast.makeText(LockAppActivity.this, "Failed passcode, try again!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {

            }
        });
    }
    public void setNewPassCode(){
        STRING_STANDARD_PASSWORD = PrefUtils.getString(getApplicationContext(), "STRING_STANDARD_PASSWORD");
        STRING_KEY_NEW_PASSCODE = PrefUtils.getString(getApplicationContext(), "STRING_KEY_NEW_PASSCODE");
        STRING_CHECK_PASSWORD = PrefUtils.getString(getApplicationContext(), "STRING_CHECK_PASSWORD");
        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLength(4);
        // This title is the default; the branches below replace it only when the stored step is
        // "REPEAT_NEW_PASSCODE".
        titleLockScreen.setText("Enter new passcode");
        if (STRING_KEY_NEW_PASSCODE == null) {
            titleLockScreen.setText("Enter new passcode");
        }
        else if (STRING_KEY_NEW_PASSCODE.equals("REPEAT_NEW_PASSCODE")) {
            titleLockScreen.setText("Repeat your passcode");
        }
        else if(STRING_KEY_NEW_PASSCODE.equals("ENTER_NEW_PASSCODE")){
            titleLockScreen.setText("Enter new passcode");
        }
        mPinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
               // Calling equals on the constant handles a null step, which falls to the
               // first-entry branch below.
               if ("REPEAT_NEW_PASSCODE".equals(STRING_KEY_NEW_PASSCODE)) {

                    if (STRING_CHECK_PASSWORD.equals(pin)) {


                        PrefUtils.putString(getApplicationContext(), "STRING_STANDARD_PASSWORD", pin);
                        PrefUtils.putString(getApplicationContext(), "STRING_KEY_NEW_PASSCODE", "ENTER_NEW_PASSCODE");
                        Toast.makeText(LockAppActivity.this, "Success", Toast.LENGTH_SHORT).show();
                        finish();


                    } else {
                        Intent intent = getIntent();
                        overridePendingTransition(0, 0);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(intent);
                        // After a mismatch the step becomes "ENTER_NEW_PASSCODE", which the
                        // restarted instance handles as a first entry, just like null.
                        PrefUtils.putString(getApplicationContext(), "STRING_KEY_NEW_PASSCODE", "ENTER_NEW_PASSCODE");
                        Toast.makeText(LockAppActivity.this, "Failed passcode, try again!", Toast.LENGTH_SHORT).show();
                    }
                }
               else {
                    // This is the first entry: it is kept as the value to confirm, and the
                    // activity restarts to ask for it again.
                    PrefUtils.putString(getApplicationContext(), "STRING_KEY_NEW_PASSCODE", "REPEAT_NEW_PASSCODE");
                    PrefUtils.putString(getApplicationContext(), "STRING_CHECK_PASSWORD", pin);
                    Intent intent = getIntent();
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                }
            }

            @Override
            public void onEmpty() {

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {

            }
        });
    }
    public void setDisableLockApp(){
        titleLockScreen.setText("Enter your passcode");
        mPinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                String STRING_STANDARD_PASSWORD = PrefUtils.getString(getApplicationContext(), "STRING_STANDARD_PASSWORD");

                if (STRING_STANDARD_PASSWORD.equals(pin)) {
                    // Only the correct passcode turns the lock off; on a wrong one the dots are
                    // cleared and the user can try again.
                    PrefUtils.putBoolean(getApplicationContext(), "IS_CHECK_SWITCH_LOCK_SCREEN", false);
                    finish();
                } else {
                    mPinLockView.resetPinLockView();
                    Toast.makeText(LockAppActivity.this, "Failed passcode, try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {

            }
        });
    }
    @Override
    public void onBackPressed() {

            // Any setup in progress is dropped, so the next setup starts from the first entry.
            PrefUtils.putString(getApplicationContext(),"STRING_KEY_NEW_PASSCODE",null);
            if (checkLogin.equals("setDisable")) {
                // Leaving the disable check leaves the lock on.
                PrefUtils.putBoolean(getApplicationContext(), "IS_CHECK_SWITCH_LOCK_SCREEN", true);
                finish();
            }
            else if(checkLogin.equals("Login")){
                // Going back from the login check closes every activity in this task, so the app
                // cannot be reached without the passcode.
                finishAffinity();
            }
            else {

                // Leaving the enable flow before a passcode is confirmed turns the lock off again.
                PrefUtils.putBoolean(getApplicationContext(), "IS_CHECK_SWITCH_LOCK_SCREEN", false);
                finish();
            }

        }
    }
