/*
 * Tests of the login screen's paths (Other, Outlook, Google) against the test servers, each
 * starting at the login screen through TestUser.openLogin. setUp delivers the same two messages
 * into the inboxes of ALICE, OLIVIA and GINA, so whichever account logs in, inboxListed can wait
 * for the inbox screen to show Dave's message. Failures are checked through the latest toast or
 * alert dialog and by the login screen staying on top.
 */
package com.dallavan.app.mail.mailclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.TestUser;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Logging in from the login screen, on input typed into its fields, against the test mail servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        MailServers.reset();
        for (String user : new String[]{MailServers.ALICE, MailServers.OLIVIA, MailServers.GINA}) {
            MailServers.deliver(user, "INBOX", "Carol <carol@example.com>", "Lunch on Friday", "Shall we meet at noon?");
            MailServers.deliver(user, "INBOX", "Dave <dave@example.com>", "Quarterly report", "The figures are attached.");
        }
    }

    /**
     * Polls up to 30 s for the inbox screen showing all three texts of Dave's message.
     */
    private boolean inboxListed() {
        return host.until(() -> host.top() instanceof MainActivity
                && Host.texts(host.top()).containsAll(List.of("Dave", "Quarterly report", "The figures are attached.")), 30000);
    }

    @Test
    public void otherAccountLogsInAndListsTheInbox() {
        TestUser.loggedIn(host, MailServers.ALICE);
        assertTrue(inboxListed());
        // The folder label counts the two messages delivered in setUp.
        assertTrue(Host.texts(host.top()).contains("Inbox(2)"));
    }

    @Test
    public void badLoginsGiveTheCodesMessages() {
        LoginActivity login = TestUser.openLogin(host);
        TestUser.loginOther(login, MailServers.ALICE, "wrong");
        // A wrong password must end in a toast of login_failed with "!" added.
        assertTrue(host.until(() -> (login.getString(R.string.login_failed) + "!").equals(ShadowToast.getTextOfLatestToast()), 20000));

        // With the IMAP host cleared, Login must stop at an alert saying the hostname is empty,
        // without leaving the login screen.
        TestUser.type(login, R.id.ed_hostname_imap, "");
        host.run(400);
        TestUser.tap(login, R.id.btn_login);
        host.run(100);
        assertTrue(Host.texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains(login.getString(R.string.hostname_is_empty)));
        assertTrue(host.top() instanceof LoginActivity);

        // Shown again, the form has none of the last attempt's server fields.
        TestUser.tap(login, R.id.btn_back);
        host.run(400);
        TestUser.tap(login, R.id.btn_other);
        assertEquals("", ((TextView) login.findViewById(R.id.ed_hostname_smtp)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.ed_port_smtp)).getText().toString());
    }

    @Test
    public void outlookLogsInAtItsProvidersHostAfterOtherShowedItsServerFields() {
        LoginActivity login = TestUser.openLogin(host);
        TestUser.tap(login, R.id.btn_other);
        ((SwitchCompat) login.findViewById(R.id.sw_advanced_settings)).setChecked(true);
        host.run(400);
        TestUser.tap(login, R.id.btn_back);
        host.run(400);
        TestUser.tap(login, R.id.btn_outlook);
        TestUser.type(login, R.id.ed_email, MailServers.OLIVIA);
        TestUser.type(login, R.id.ed_password, MailServers.PASSWORD);
        TestUser.tap(login, R.id.btn_login);
        assertTrue(inboxListed());
    }

    /** Google → the account picker answers with gina and this token. */
    private LoginActivity pickGina(String token) {
        LoginActivity login = TestUser.openLogin(host);
        TestUser.tap(login, R.id.btn_google);
        assertTrue(host.until(() -> !host.outside.isEmpty(), 5000));
        Intent picker = host.outside.get(host.outside.size() - 1);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, picker.getAction());
        Intent picked = new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, MailServers.GINA)
                .putExtra(GoogleSignIn.EXTRA_TOKEN, token);
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, picked);
        return login;
    }

    @Test
    public void gmailSignsInThroughTheAccountPickerAndLogsInWithItsToken() {
        pickGina(MailServers.GINA_TOKEN);
        assertTrue(inboxListed());
    }

    @Test
    public void gmailTokenTheServerRefusesFailsTheLogin() {
        // Any token other than MailServers.GINA_TOKEN; the login must fail with the same toast as
        // a wrong password.
        LoginActivity login = pickGina("ya29.revoked");
        assertTrue(host.until(() -> (login.getString(R.string.login_failed) + "!").equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(host.top() instanceof LoginActivity);
        // A failed login must leave no account stored.
        assertTrue(MainApplication.getInstance().getListAccounts().isEmpty());
    }
}
