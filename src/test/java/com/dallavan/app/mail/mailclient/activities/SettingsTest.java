/*
 * Exercises the settings screen, theme choice, adding and removing accounts, and MainActivity's
 * drawer menu and back key under Robolectric. Tests log in through TestUser, open Settings with
 * openSettings, and check texts, colors, dialogs and the intents recorded in host.outside.
 * lastOutside waits for an intent newer than a count taken before the action. restart leaves and
 * relaunches the app, clearing the in-memory settings and loading them back from storage. tearDown
 * resets the static setting fields after each test.
 */
package com.dallavan.app.mail.mailclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.TestUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, the theme chosen from them, the accounts there, and MainActivity's menu and back key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // Clears the test servers so every test starts with no leftover mail or accounts.
        MailServers.reset();
    }

    @After
    public void tearDown() {
        // The settings are static fields, which outlive a test in this JVM.
        SettingActivity.currentTimeOut = 0;
        SettingActivity.currentStyle = 0;
        SettingActivity.currentEmail = -1;
    }

    /** Opens Settings from the drawer. */
    static SettingActivity openSettings(Host host, MainActivity main) {
        // Taps the drawer entry by its localized text.
        TestUser.tapText(main, main.getString(R.string.setting));
        assertTrue(host.until(() -> host.top() instanceof SettingActivity, 5000));
        return (SettingActivity) host.top();
    }

    /**
     * A restart as far as one test allows (one Application per test): the app is left, so the
     * screens still running stop (MainActivity's or SettingActivity's onStop saves the settings);
     * the new process has the default value
     * until MainApplication.start loads setting.json; then the app is launched again.
     */
    static MainActivity restart(Host host) {
        host.close();
        // Clearing the in-memory values makes the later check prove they came back from the saved
        // file, not from memory.
        SettingActivity.currentTimeOut = 0;
        SettingActivity.isEnableLock = false;
        // loadSetting is called directly to read the saved values back before the launch.
        SettingActivity.loadSetting(RuntimeEnvironment.getApplication());
        host.launch(SplashActivity.class);
        // With the lock on, the app's screen opens under the lock's.
        assertTrue(host.until(() -> host.top() instanceof MainActivity || host.top() instanceof LockAppActivity, 10000));
        // Returns the live MainActivity even when the lock screen is on top; destroyed ones from
        // before the restart are filtered out.
        return (MainActivity) host.screens().stream().filter(a -> a instanceof MainActivity && !a.isDestroyed()).findFirst().get();
    }

    private static Intent lastOutside(Host host, int before) {
        // Only an intent sent after the count was taken satisfies the wait, and the last one
        // recorded is returned.
        assertTrue(host.until(() -> host.outside.size() > before, 3000));
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void searchTimeOutChoiceLastsWhenTheAppIsLeftFromSettings() {
        SettingActivity settings = openSettings(host, TestUser.loggedIn(host, MailServers.ALICE));
        TestUser.tap(settings, R.id.tv_des_time_out);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks item 1 of the time-out list, the choice the check below expects to read as 30
        // seconds.
        dialog.getListView().performItemClick(null, 1, 1);
        // The dialog is closed with its negative button once the item click has made the choice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(300);

        // The choice must survive the restart, so it must have been saved when the screens
        // stopped.
        settings = openSettings(host, restart(host));
        assertEquals("30 " + settings.getString(R.string.seconds),
                ((TextView) settings.findViewById(R.id.tv_des_time_out)).getText().toString());
    }

    @Test
    public void darkThemeChosenInSettingsRepaintsSettingsAndTheInbox() {
        MainActivity main = TestUser.loggedIn(host, MailServers.ALICE);
        SettingActivity settings = openSettings(host, main);
        TestUser.tap(settings, R.id.container_select_theme);
        assertTrue(host.until(() -> host.top() instanceof SelectThemeActivity, 5000));
        TestUser.tap(host.top(), R.id.theme_dark);
        // Choosing a theme returns to the same Settings instance, which must repaint itself.
        assertTrue(host.until(() -> host.top() == settings, 5000));

        // The same darker color must reach the settings layout and, after going back, the inbox
        // container.
        int dark = ContextCompat.getColor(settings, R.color.colorThemeDarkLighter);
        assertEquals(settings.getString(R.string.dark),
                ((TextView) settings.findViewById(R.id.tv_des_select_theme)).getText().toString());
        assertEquals(dark, ((ColorDrawable) settings.findViewById(R.id.layout_setting).getBackground()).getColor());
        TestUser.tap(settings, R.id.iv_back);
        assertTrue(host.until(() -> host.top() == main, 5000));
        // Gives the inbox a moment to repaint before its background is read.
        host.run(300);
        assertEquals(dark, ((ColorDrawable) main.findViewById(R.id.container).getBackground()).getColor());
    }

    @Test
    public void accountAddedInSettingsThenRemovingTheLastOneReturnsToLogin() {
        MainActivity main = TestUser.loggedIn(host, MailServers.ALICE);
        TestUser.tap(openSettings(host, main), R.id.container_add_account);
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 5000));
        TestUser.loginOther((LoginActivity) host.top(), MailServers.BOB, MailServers.PASSWORD);
        // A new MainActivity opens for the added account, distinct from the first one.
        assertTrue(host.until(() -> host.top() instanceof MainActivity && host.top() != main, 20000));

        SettingActivity settings = openSettings(host, (MainActivity) host.top());
        // Tapping an account's address asks whether to remove it; the positive button confirms.
        TestUser.tapText(settings, MailServers.BOB);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        // With one account still left, Settings stays on top.
        assertSame(settings, host.top());
        TestUser.tapText(settings, MailServers.ALICE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the last account leads to Login and leaves the account list empty.
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 5000));
        assertTrue(MainApplication.getInstance().getListAccounts().isEmpty());
    }

    @Test
    public void afterAnAccountIsRemovedSettingsShowsTheDefaultAddressAndTheme() {
        // Bob logs in first and Alice is added from the drawer, so removing Bob leaves Alice.
        MainActivity main = TestUser.addedFromTheDrawer(host, TestUser.loggedIn(host, MailServers.BOB), MailServers.ALICE);
        SettingActivity settings = openSettings(host, main);
        TestUser.tapText(settings, MailServers.BOB);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        TestUser.tap(settings, R.id.iv_back);
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 5000));
        settings = openSettings(host, (MainActivity) host.top());
        // After Bob's removal, the default address is the remaining account and the theme reads as
        // the light default.
        assertEquals(MailServers.ALICE, ((TextView) settings.findViewById(R.id.tv_des_default_address)).getText().toString());
        assertEquals(settings.getString(R.string.light), ((TextView) settings.findViewById(R.id.tv_des_select_theme)).getText().toString());
    }

    @Test
    public void theDefaultAccountChosenIsShownWhenSettingsOpenAgain() {
        MainActivity main = TestUser.addedFromTheDrawer(host, TestUser.loggedIn(host, MailServers.BOB), MailServers.ALICE);
        SettingActivity settings = openSettings(host, main);
        TestUser.tap(settings, R.id.container_default_email);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An added account is listed first: Bob is second.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(300);
        TestUser.tap(settings, R.id.iv_back);
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 5000));
        settings = openSettings(host, (MainActivity) host.top());
        // The chosen default account is shown when Settings opens again.
        assertEquals(MailServers.BOB, ((TextView) settings.findViewById(R.id.tv_des_default_address)).getText().toString());
    }

    @Test
    public void backOffersTheRateDialogAndOnceRatedBackClosesTheApp() {
        MainActivity main = TestUser.loggedIn(host, MailServers.ALICE);
        // The first back press shows the rate dialog instead of leaving.
        main.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // MainActivity asks for no "do not ask again" button.
        assertEquals(View.GONE, rate.findViewById(com.dallavan.core.R.id.btn_no).getVisibility());
        int before = host.outside.size();
        // Five stars sends an ACTION_VIEW out of the app, closes the dialog and finishes
        // MainActivity.
        rate.findViewById(com.dallavan.core.R.id.star_5).performClick();
        assertTrue(host.until(main::isFinishing, 3000));
        assertFalse(rate.isShowing());
        assertEquals(Intent.ACTION_VIEW, lastOutside(host, before).getAction());

        // On a new launch, back finishes the screen at once; the latest dialog is still the old
        // one, so no rate dialog appeared.
        host.launch(SplashActivity.class);
        assertTrue(host.until(() -> host.top() instanceof MainActivity && host.top() != main, 10000));
        MainActivity again = (MainActivity) host.top();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuRateFeedbackAboutAndTheAdsIcon() {
        MainActivity main = TestUser.loggedIn(host, MailServers.ALICE);
        host.run(500);
        int before = host.outside.size();
        TestUser.tapText(main, main.getString(R.string.rate));
        // Rate opens the store page for this package through a market: URI.
        assertEquals("market://details?id=" + main.getPackageName(), lastOutside(host, before).getDataString());

        host.run(400); // the drawer drops a tap within 300 ms of the last one
        before = host.outside.size();
        TestUser.tapText(main, main.getString(R.string.feed_back));
        // Feedback sends a chooser that wraps the mail intent in EXTRA_INTENT; the inner intent is
        // a SENDTO with a mailto URI.
        Intent mail = lastOutside(host, before).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        host.run(400);
        TestUser.tapText(main, main.getString(R.string.about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("4.1.2", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertFalse(about.isShowing());

        // The ads stand-in has no ad: the tap opens nothing and leaves the inbox as it was.
        before = host.outside.size();
        // Tapping the ads icon must change nothing: no intent goes out, the inbox stays on top,
        // and no dialog opens.
        TestUser.tap(main, R.id.iv_ads);
        host.run(500);
        assertSame(main, host.top());
        assertEquals(before, host.outside.size());
        assertSame(about, ShadowDialog.getLatestDialog());
    }
}
