/*
 * Tests of the app lock that go through Settings (SettingsTest.openSettings and restart) and type
 * a PIN by tapping each digit's label on LockAppActivity. Each step of the PIN flow opens a new
 * lock screen, which lockAfter waits for, and its title view tells which step it is. The static
 * SettingActivity.isEnableLock is cleared after each test, since a static field outlives the test
 * instance.
 */
package com.dallavan.app.mail.mailclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.TestUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app lock: a PIN set in Settings, asked for when the app starts, removed with the PIN. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        MailServers.reset();
    }

    @After
    public void tearDown() {
        SettingActivity.isEnableLock = false;
    }

    /**
     * Waits for a lock screen other than before, since each PIN step opens a new one; null accepts
     * any lock screen.
     */
    private LockAppActivity lockAfter(Activity before) {
        assertTrue(host.until(() -> host.top() instanceof LockAppActivity && host.top() != before, 5000));
        return (LockAppActivity) host.top();
    }

    private static String title(Activity lock) {
        return ((TextView) lock.findViewById(R.id.profile_name)).getText().toString();
    }

    private static void type(Activity lock, String pin) {
        // The keypad's buttons are found by their labels, so "1234" is four taps on "1", "2", "3"
        // and "4".
        for (char digit : pin.toCharArray()) TestUser.tapText(lock, String.valueOf(digit));
    }

    /**
     * The Settings switch is read as whether a PIN is set.
     */
    private static boolean locked(SettingActivity settings) {
        return ((SwitchCompat) settings.findViewById(R.id.sw_password_protected)).isChecked();
    }

    @Test
    public void pinSetTwiceIsAskedAtStartAndRemovedAfterAWrongTry() {
        MainActivity main = TestUser.loggedIn(host, MailServers.ALICE);
        SettingActivity settings = SettingsTest.openSettings(host, main);
        TestUser.tap(settings, R.id.container_password_protected);
        LockAppActivity first = lockAfter(null);
        assertEquals("Please Unlock first", title(first));
        type(first, "1234");
        LockAppActivity repeat = lockAfter(first);
        assertEquals("Repeat your passcode", title(repeat));
        type(repeat, "1234");
        assertTrue(host.until(() -> host.top() == settings, 5000));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertTrue(locked(settings));
        TestUser.tap(settings, R.id.iv_back);
        host.run(300);

        // After the restart the lock screen must come over the new inbox and return to it once the
        // PIN is right.
        main = SettingsTest.restart(host);
        LockAppActivity check = lockAfter(null);
        assertEquals("Enter your passcode", title(check));
        type(check, "1234");
        MainActivity unlocked = main;
        assertTrue(host.until(() -> host.top() == unlocked, 5000));

        SettingActivity again = SettingsTest.openSettings(host, main);
        assertTrue(locked(again));
        TestUser.tap(again, R.id.container_password_protected);
        // The screen that asks before removing the PIN must be a new one, not the earlier check.
        LockAppActivity remove = lockAfter(check);
        assertEquals("Enter your passcode", title(remove));
        type(remove, "9999");
        // A wrong PIN only shows a toast: the same lock screen stays on top for another try.
        assertEquals("Failed passcode, try again", ShadowToast.getTextOfLatestToast());
        assertSame(remove, host.top());
        type(remove, "1234");
        assertTrue(host.until(() -> host.top() == again, 5000));
        assertFalse(locked(again));
    }
}
