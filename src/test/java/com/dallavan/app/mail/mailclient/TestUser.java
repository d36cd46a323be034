package com.dallavan.app.mail.mailclient;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.activities.LoginActivity;
import com.dallavan.app.mail.mailclient.activities.MainActivity;
import com.dallavan.app.mail.mailclient.activities.SplashActivity;

/** What a user does on the screens: typing and tapping, as the tests need it. */
public final class TestUser {
    private TestUser() {
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Pulls the list down far enough to refresh: ends the gesture the way SwipeRefreshLayout does. */
    public static void pullToRefresh(Activity screen, int listId) {
        ViewGroup list = screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getChildAt(i) instanceof SwipeRefreshLayout)) continue;
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getChildAt(i);
            try {
                java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
                listener.setAccessible(true);
                swipe.setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the row that shows this text (the nearest view around it that takes a tap). */
    public static void tapText(Activity screen, String text) {
        tapText(screen.getWindow().getDecorView(), text);
    }

    /** The same under a view, e.g. a list. */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        assertTrue("no \"" + text + "\" under " + root, view != null);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** The text view under this one that holds the text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the drawer row with this label (at a user's pace: the drawer drops taps within 300 ms of the last). */
    public static void tapFolder(Host host, String label) {
        host.run(400);
        assertTrue(host.until(() -> find(host.top().findViewById(R.id.container_inboxes_nav), label) != null, 20000));
        tapText(host.top().findViewById(R.id.container_inboxes_nav), label);
    }

    /** From a fresh start to the login screen (the permission granted). */
    public static LoginActivity openLogin(Host host) {
        host.launch(SplashActivity.class);
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 10000));
        return (LoginActivity) host.top();
    }

    /** Fills the "Other" form with the test servers' settings for this address and taps Login. */
    public static void loginOther(LoginActivity login, String email, String password) {
        tap(login, R.id.btn_other);
        type(login, R.id.ed_email, email);
        type(login, R.id.ed_password, password);
        ((SwitchCompat) login.findViewById(R.id.sw_advanced_settings)).setChecked(true);
        type(login, R.id.ed_username, email);
        type(login, R.id.ed_hostname_imap, MailServers.HOST);
        type(login, R.id.ed_port_imap, String.valueOf(MailServers.IMAP_PORT));
        type(login, R.id.ed_hostname_smtp, MailServers.HOST);
        type(login, R.id.ed_port_smtp, String.valueOf(MailServers.SMTP_PORT));
        tap(login, R.id.btn_login);
    }

    /** From the drawer's add-account button, logged in as this "Other" account too; its new inbox screen. */
    public static MainActivity addedFromTheDrawer(Host host, MainActivity main, String email) {
        tap(main, R.id.btn_add_other_account_nav);
        assertTrue(host.until(() -> host.top() instanceof LoginActivity, 10000));
        loginOther((LoginActivity) host.top(), email, MailServers.PASSWORD);
        assertTrue(host.until(() -> host.top() instanceof MainActivity && host.top() != main, 30000));
        return (MainActivity) host.top();
    }

    /** A fresh start, logged in as this "Other" account, on the inbox once it lists something. */
    public static MainActivity loggedIn(Host host, String email) {
        loginOther(openLogin(host), email, MailServers.PASSWORD);
        assertTrue(host.until(() -> host.top() instanceof MainActivity, 20000));
        return (MainActivity) host.top();
    }
}
