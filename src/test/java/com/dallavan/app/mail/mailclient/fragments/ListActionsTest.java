/*
 * Drives the app's inbox list under Robolectric against the test mail servers and checks each
 * action both on screen and on the server. Every test starts from a reset server holding two inbox
 * messages and logs in through openInbox, which also sets main for the other helpers. Each test
 * then acts on list rows or the swipe callback directly and moves the app on with host.run or
 * host.until. Server state is read back through subjects, and eventually polls it while the app
 * keeps running. The offline tests either stop the mail server or point the online-check port
 * property at port 1 and restore it afterwards.
 */
package com.dallavan.app.mail.mailclient.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.MailServers;
import com.dallavan.app.mail.mailclient.Host;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.TestUser;
import com.dallavan.app.mail.mailclient.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Store;

/** Swipes, multi-select and search on the inbox list, and a swipe made offline, against the test mail servers. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {
    /**
     * Moves the app on with run(ms) and waits for a screen condition with until(condition, ms),
     * which returns false if the time runs out.
     */
    private final Host host = new Host();
    /**
     * Stays null until openInbox runs, so every helper that reads the screen needs openInbox
     * first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Message numbers follow delivery order, so message 1 is "Lunch on Friday" and message 2
        // is "Quarterly report", as the flag and delete calls below assume.
        MailServers.reset();
        MailServers.deliver(MailServers.ALICE, "INBOX", "Carol <carol@example.com>", "Lunch on Friday", "Shall we meet at noon?");
        MailServers.deliver(MailServers.ALICE, "INBOX", "Dave <dave@example.com>", "Quarterly report", "The figures are attached.");
    }

    @Test
    public void swipeRightDeletesOnceTheUndoWindowClosesAndUndoKeepsTheMessage() throws Exception {
        MainFragment list = openInbox();
        // Calls the swipe callback directly instead of making a touch gesture, so no animation has
        // to run.
        list.itemTouchRight.onSwiped(row(list, "Lunch on Friday"), ItemTouchHelper.RIGHT);
        // The row leaves the screen within 300 ms, but the server keeps the message until the undo
        // window closes.
        host.run(300);
        assertFalse(Host.texts(main).contains("Lunch on Friday"));
        TestUser.tapText(main, main.getString(R.string.undo));
        // 4500 ms runs past the undo window, so the message would already be in Trash if undo had
        // not cancelled the delete.
        host.run(4500);
        assertTrue(Host.texts(main).contains("Lunch on Friday"));
        assertEquals(2, subjects("INBOX").size());
        assertEquals(0, subjects("Trash").size());

        list.itemTouchRight.onSwiped(row(list, "Lunch on Friday"), ItemTouchHelper.RIGHT);
        // The delete reaches the server only after the window, so the test polls for up to 30 s
        // instead of checking once.
        assertTrue(eventually(() -> subjects("Trash").contains("Lunch on Friday"), 30000));
        assertEquals(List.of("Quarterly report"), subjects("INBOX"));
    }

    @Test
    public void longPressThenSelectAllMarksTheSelectionReadOnTheServerAndEachKeepsItsFlag() throws Exception {
        // The flag is set before login, so the app loads message 2 already flagged.
        MailServers.flag(MailServers.ALICE, "INBOX", 2, Flags.Flag.FLAGGED);
        MainFragment list = openInbox();
        row(list, "Lunch on Friday").itemView.performLongClick();
        host.run(300);
        assertTrue(main.findViewById(R.id.toolbar_options).isShown());
        TestUser.tap(main, R.id.iv_select_all);
        host.run(300);
        assertEquals("2", ((TextView) main.findViewById(R.id.tv_count)).getText().toString());
        // With SEEN as the filter, subjects returns only seen messages, so this shows both start
        // unread.
        assertEquals(List.of(), subjects("INBOX", Flags.Flag.SEEN));
        TestUser.tap(main, R.id.iv_read);
        assertTrue(eventually(() -> subjects("INBOX", Flags.Flag.SEEN).size() == 2, 20000));
        // Marking read must not touch other flags: only the message that was flagged stays
        // flagged.
        assertEquals(List.of("Quarterly report"), subjects("INBOX", Flags.Flag.FLAGGED));
    }

    @Test
    public void inTrashSwipesStayOffAfterASelectionIsCancelled() throws Exception {
        MailServers.deliver(MailServers.ALICE, "Trash", "Eve <eve@example.com>", "Old newsletter", "Unsubscribe here.");
        MainFragment list = openInbox();
        TestUser.tapFolder(host, "Trash");
        // Waiting for the inbox row to disappear as well makes sure the list shows only Trash, not
        // a mix of both folders.
        assertTrue(host.until(() -> Host.texts(main).contains("Old newsletter") && !Host.texts(main).contains("Quarterly report"), 30000));
        row(list, "Old newsletter").itemView.performLongClick();
        host.run(300);
        TestUser.tap(main, R.id.iv_cancel);
        host.run(300);
        // After the selection is cancelled, a swipe in Trash must be ignored: the row survives
        // past the 4500 ms window and the server still has the message.
        list.itemTouchRight.onSwiped(row(list, "Old newsletter"), ItemTouchHelper.RIGHT);
        host.run(4500);
        assertTrue(Host.texts(main).contains("Old newsletter"));
        assertEquals(List.of("Old newsletter"), subjects("Trash"));
    }

    @Test
    public void typingSearchesTheCacheAndTheServersAllMail() throws Exception {
        // The Archive messages were never listed in the app, so only a server search can find
        // "Quarterly budget".
        MailServers.deliver(MailServers.ALICE, "Archive", "Erin <erin@example.com>", "Quarterly budget", "Only on the server.");
        MailServers.deliver(MailServers.ALICE, "Archive", "Erin <erin@example.com>", "Holiday photos", "Also only there.");
        openInbox();
        TestUser.tap(main, R.id.iv_find);
        host.run(500);
        TestUser.type(main, R.id.tv_search, "quarterly");
        // One match comes from the cached inbox and one from the server, so both sources must
        // answer; matching ignores case here, because "quarterly" finds "Quarterly".
        assertTrue(host.until(() -> titles(searchList()).containsAll(List.of("Quarterly report", "Quarterly budget")), 30000));
        assertFalse(titles(searchList()).contains("Lunch on Friday"));
    }

    @Test
    public void aSwipeWhileOfflineIsReplayedWhenTheConnectionComesBack() throws Exception {
        MainFragment list = openInbox();
        View banner = main.findViewById(R.id.layout_no_connect);
        MailServers.dovecot("stop");
        // The no-connection banner appearing shows the app has noticed the outage before the
        // swipe.
        assertTrue(host.until(banner::isShown, 15000));
        list.itemTouchRight.onSwiped(row(list, "Lunch on Friday"), ItemTouchHelper.RIGHT);
        // The swipe is made while offline and the undo window passes; the delete can only reach
        // the server after the restart below.
        host.run(5000);
        MailServers.dovecot("start");
        assertTrue(eventually(() -> subjects("Trash").contains("Lunch on Friday"), 30000));
        // The banner clears once the app sees the server again.
        assertTrue(host.until(() -> !banner.isShown(), 10000));
    }

    @Test
    public void offlineTheCheckGoesPastAMessageGoneFromTheServerToTheNextOnesFlag() throws Exception {
        MainFragment list = openInbox();
        host.run(5000); // the check the inbox made on opening is over
        // Message 2 is flagged and message 1 deleted behind the app's back, so the list still
        // shows a row for a message that is gone.
        MailServers.flag(MailServers.ALICE, "INBOX", 2, Flags.Flag.FLAGGED);
        MailServers.delete(MailServers.ALICE, "INBOX", 1);
        // the app's online check fails while the mail server still answers
        System.setProperty("mailclient.online.port", "1");
        try {
            list.autoRefresh();
            // The refresh has to skip the missing message and still apply the new flag to the next
            // one.
            assertTrue(host.until(() -> row(list, "Quarterly report").itemView.findViewById(R.id.iv_flag).isShown(), 15000));
        } finally {
            // The property applies to the whole JVM, so the finally block restores the real port
            // for later tests.
            System.setProperty("mailclient.online.port", String.valueOf(MailServers.IMAP_PORT));
        }
    }

    private MainFragment openInbox() {
        main = TestUser.loggedIn(host, MailServers.ALICE);
        // Waits until both delivered messages are listed, so row lookups after it can find them.
        assertTrue(host.until(() -> Host.texts(main).containsAll(List.of("Lunch on Friday", "Quarterly report")), 30000));
        return (MainFragment) main.getSupportFragmentManager().findFragmentByTag("mainActivity.mobileFragment");
    }

    private RecyclerView searchList() {
        return ((SearchFragment) main.getSupportFragmentManager().findFragmentByTag("mainActivity.searchFragment")).recyclerView.getRecyclerView();
    }

    /**
     * Reads only rows attached to the RecyclerView, so rows scrolled off screen are not counted;
     * children without a title view are skipped.
     */
    private static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null) titles.add(t.getText().toString());
        }
        return titles;
    }

    /**
     * Searches only attached rows, and throws AssertionError when the title is missing, so the
     * test fails with the row's name.
     */
    private static RecyclerView.ViewHolder row(MainFragment fragment, String title) {
        RecyclerView rv = fragment.recyclerView.getRecyclerView();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && title.contentEquals(t.getText())) return rv.getChildViewHolder(rv.getChildAt(i));
        }
        throw new AssertionError("no row " + title);
    }

    /** The subjects of a folder's messages on the server; with flags, only of those that have them. */
    private static List<String> subjects(String folder, Flags.Flag... flags) {
        try {
            // Flags.contains(Flags) needs every wanted flag to be set; with no flags given, wanted
            // is empty and every message matches.
            Flags wanted = new Flags();
            for (Flags.Flag flag : flags) wanted.add(flag);
            // Opens a new store on each call and closes it before returning, so every read sees
            // the server's current state.
            Store store = MailServers.store(MailServers.ALICE);
            List<String> subjects = new ArrayList<>();
            for (Message m : MailServers.messages(store, folder)) if (m.getFlags().contains(wanted)) subjects.add(m.getSubject());
            store.close();
            return subjects;
        } catch (Exception e) {
            // Wraps checked mail exceptions so subjects can be called inside BooleanSupplier
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Checks a condition on the server every half second while the app runs. */
    private boolean eventually(BooleanSupplier done, long millis) {
        // Checks first, then lets the app run 500 ms; the deadline is wall-clock time, so 30000
        // gives about 60 checks.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; host.run(500)) {
            if (done.getAsBoolean()) return true;
        }
        // One last check after the deadline, so a condition met during the final run still counts.
        return done.getAsBoolean();
    }
}
