/*
 * Static helpers shared by the mail client's screens, tasks and service: posting
 * android.os.Message events on EventBus instances, account bookkeeping, network checks, JSON
 * encoding of recipients and folders, themed dialogs, file and bitmap handling, and Gmail token
 * refresh. Shared state lives outside the class: MainApplication holds the account list, the
 * application event bus, the open activities and the queued error runnables, and SharedPreferences
 * hold the saved current-user id and the theme choice read by the dialog and HTML helpers.
 * saveCurrentUser needs MainApplication's current account to be set. updateAccounts then reads
 * that saved id back to order the account list. Recipient JSON made by getRecipientFromType is
 * later read by getAddressFromRecipient and parseFrom.
 */
package com.dallavan.app.mail.mailclient.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailUtils;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.activities.MainActivity;
import com.dallavan.app.mail.mailclient.base.BaseActivity;
import com.dallavan.app.mail.mailclient.model.ItemAttachment;
import com.dallavan.app.mail.mailclient.model.ItemInboxNav;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.Person;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.tasks.network.FlagTask;
import com.dallavan.app.mail.mailclient.tasks.network.MoveTask;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Log tag passed to Flog by the methods below.
     */
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Posts to the given bus and reports whether anything was posted, so a caller whose bus is not
     * yet created gets false instead of a NullPointerException.
     */
    public static boolean postMessenger(EventBus eventBus, Message message) {
        if (eventBus != null) {
            eventBus.post(message);
            return true;
        }
        return false;
    }

    /**
     * Same as postMessenger but sticky, so a subscriber that registers later still receives the
     * last message of this type.
     */
    public static boolean postMessengerStick(EventBus eventBus, Message message) {
        if (eventBus != null) {
            eventBus.postSticky(message);
            return true;
        }
        return false;
    }

    /**
     * Picks the long or short Toast duration from the flag; context must be able to show a Toast.
     */
    public static void showMessenger(Context context, String messenge, boolean longTime) {
        if (longTime)
            Toast.makeText(context, messenge, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, messenge, Toast.LENGTH_SHORT).show();
    }

    /**
     * Variant that uses the application object as the Toast context, for callers without a
     * Context.
     */
    public static void showMessenger(String messenge, boolean longTime) {
        if (longTime && MainApplication.application != null)
            Toast.makeText(MainApplication.application, messenge, Toast.LENGTH_LONG).show();
        else Toast.makeText(MainApplication.application, messenge, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to each open activity's own bus from MainApplication.list, skipping activities whose
     * bus is null; the message object is shared by all receivers.
     */
    public static void postAllActivity(Message message) {
        for (BaseActivity activity : MainApplication.list) {
            if (activity.eventBus != null) {
                activity.eventBus.post(message);
            }
        }
    }

    /**
     * Unlike postAllActivity, this posts on the process-wide default bus rather than the
     * per-activity buses.
     */
    public static void postAllActivityStick(Message message) {
        EventBus.getDefault().postSticky(message);
    }

    /**
     * Linear search by id; each UserWrapper is read through its User type, and null is returned
     * when no id matches.
     */
    public static User findUserByID(long id, ArrayList<UserWrapper> users) {
        for (User user : users) {
            if (user.getId() == id) {
                return user;
            }
        }
        return null;
    }


    /**
     * Sets the list height to what it will be after group `group` toggles, so the caller can
     * resize before the expand or collapse takes effect.
     */
    public static void setListViewHeight(ExpandableListView listView, int group) {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        int totalHeight = 0;
        // Children are measured at the list's exact current width and unbounded height, so wrapped
        // text gets its real height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += groupItem.getMeasuredHeight();
            // Counts a group's children when it is expanded and not toggling, or collapsed and
            // about to toggle open. Example: three 50 px groups, group 1 expanded with two 40 px
            // children, group = 1 gives 150 px, since group 1 is about to collapse.
            if ((listView.isGroupExpanded(i) && i != group)
                    || (!listView.isGroupExpanded(i) && i == group)) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of groups. With no groups the term goes to minus one
        // divider, and the fallback below then turns that into 200.
        int height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        if (height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes in Base64 without '=' padding, so the 16 digest
     * bytes give 22 characters. Equal inputs always give equal output.
     */
    public static String hash(String pass) throws Exception {
        byte[] bytes = pass.getBytes("UTF-8");
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(bytes);
        return Base64.encodeToString(digest, Base64.NO_PADDING);
    }

    /**
     * Stores the current account's id in a private preferences file whose name and key are both
     * the R.string.username text; getSaveCurrentUser reads the same pair back.
     */
    public static void saveCurrentUser() {
        Context context = MainApplication.getInstance();
        SharedPreferences share = context.getSharedPreferences(context
                .getString(R.string.username), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        long id = MainApplication.getInstance().getCurrentAccount().getId();
        editor.putLong(context.getString(R.string.username), id);
        editor.apply();
    }

    //-1 is null current user
    public static long getSaveCurrentUser() {
        // Returns -1 when nothing has been saved yet; updateAccounts treats -1 as no preferred
        // account.
        Context context = MainApplication.getInstance();
        SharedPreferences sharedPreferences = context.getSharedPreferences(context
                .getString(R.string.username), Context.MODE_PRIVATE);
        return sharedPreferences.getLong(context.getString(R.string.username), -1);
    }

    /**
     * Reachability check by opening a TCP connection. It blocks the calling thread for up to 10
     * 000 ms, and any IOException or OutOfMemoryError counts as offline.
     */
    public static boolean isOnline() {
        try {
            int timeOutMillis = 10000;
            Socket socket = new Socket();
            // The system properties mailclient.online.host/port point the check elsewhere (tests and runs: this machine).
            SocketAddress socketAddress = new InetSocketAddress(System.getProperty("mailclient.online.host", "8.8.8.8"),
                    Integer.getInteger("mailclient.online.port", 53));

            socket.connect(socketAddress, timeOutMillis);
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        } catch (OutOfMemoryError error) {
            return false;
        }
    }

    /**
     * Groups messages by their filter, ignoring case. The first spelling seen becomes the key.
     * Example: filters "Inbox", "INBOX", "Sent" give {"Inbox": 2 messages, "Sent": 1}.
     */
    public static HashMap<String, ArrayList<MessageView>> sortMessageByFolder(ArrayList<MessageView> list) {
        HashMap<String, ArrayList<MessageView>> result = new HashMap<>();
        for (MessageView m : list) {
            boolean isRewrite = false;
            // A linear scan of the keys is used because HashMap lookup is case-sensitive and could
            // not match "INBOX" to "Inbox".
            for (String key : result.keySet()) {
                if (key.equalsIgnoreCase(m.getFilter())) {
                    isRewrite = true;
                    result.get(key).add(m);
                    break;
                }
            }
            if (!isRewrite) {
                ArrayList<MessageView> ls = new ArrayList<>();
                ls.add(m);
                result.put(m.getFilter(), ls);
            }
        }
        return result;
    }

    /**
     * Builds javax.mail Flags by case-sensitive substring tests on the flag text. Example: "\\Seen
     * \\Flagged" gives SEEN and FLAGGED, while a '*' anywhere adds USER. Unknown words are
     * ignored.
     */
    public static Flags getAllFlags(String flag) {
        Flog.d("flag :::::" + flag);
        Flags flags = new Flags();
        if (flag.contains("Seen"))
            flags.add(Flags.Flag.SEEN);
        if (flag.contains("Answered"))
            flags.add(Flags.Flag.ANSWERED);
        if (flag.contains("Draft"))
            flags.add(Flags.Flag.DRAFT);
        if (flag.contains("Deleted"))
            flags.add(Flags.Flag.DELETED);
        if (flag.contains("*"))
            flags.add(Flags.Flag.USER);
        if (flag.contains("Recent"))
            flags.add(Flags.Flag.RECENT);
        if (flag.contains("Flagged"))
            flags.add(Flags.Flag.FLAGGED);
        Flog.d("all :::::" + flags);
        return flags;
    }

    /**
     * Broadcasts an INT_ERROR message to every open activity, with the title under "error.title".
     */
    public static void showError(String title) {
        Message message = new Message();
        message.what = Contants.INT_ERROR;
        Bundle bundle = new Bundle();
        bundle.putString("error.title", title);
        message.setData(bundle);
        AppUtils.postAllActivity(message);
    }

    /**
     * The resource id is a dimension; getDimension already returns pixels, so the size is applied
     * in px to avoid scaling it a second time.
     */
    public static void setTextSize(TextView txt, int size) {
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt.getContext().getResources().getDimension(size));
    }

    /**
     * Tries the store app's market: URI first and falls back to the web store page when no
     * activity handles market:.
     */
    public static void rateApp(Context ctx) {
        Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
        }
    }

    /**
     * Same flow as rateApp, but for another app's package name.
     */
    public static void linkApp(Context ctx, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Shares plain text holding the package name and its store link through a chooser titled
     * "Share".
     */
    public static void shareApp(Context ctx) {
        String packageName = ctx.getPackageName();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, packageName + ": https://play.google.com/store/apps/details?id=" + ctx.getPackageName());
        intent.setType("text/plain");
        ctx.startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Opens a mail app on a mailto: address with the package name in the subject, through a
     * chooser.
     */
    public static void showFeedbackDialog(Context ctx, String packageName, String mail) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, packageName + ": Feedback");
        ctx.startActivity(Intent.createChooser(intent, "Feedback"));
    }

    /**
     * Shows a non-cancelable dialog with a fixed version string and a single OK button that
     * dismisses it.
     */
    public static void showVersionDialog(Activity activity) {
        AlertDialog.Builder builder = getBuilderAlertDialog(activity);
        builder.setTitle(activity.getString(R.string.version))
                .setMessage("4.1.2")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Button colors are set after show() because the dialog's buttons exist only once it has
        // been shown; dark theme uses white, otherwise the app color.
        boolean isNightMode = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        int colorApp;
        if (isNightMode) {
            colorApp = Color.WHITE;
        } else {
            colorApp = UXUtils.getColorApp(activity);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorApp);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorApp);
    }

    /**
     * Dark theme wins on every API level; light theme uses DefaultDialog below Lollipop and
     * AlertDialogLightTheme from Lollipop on.
     */
    public static AlertDialog.Builder getBuilderAlertDialog(Context context) {
        boolean isNightMode = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        boolean oldVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        return isNightMode ? new AlertDialog.Builder(context, R.style.AlertDialogDarkTheme) : new AlertDialog.Builder(context,
                oldVersion ? R.style.DefaultDialog : R.style.AlertDialogLightTheme);
    }


    /**
     * Picks one of four progress-dialog styles from the dark-theme preference and whether the
     * device is at least Lollipop.
     */
    public static ProgressDialog getBuilderProgressDialog(Activity context) {
        boolean isNightMode = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;

        if (isNightMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return new ProgressDialog(context, R.style.ProgressDialogDarkTheme);
            else
                return new ProgressDialog(context, R.style.AppCompatAlertDialogStyleNoWindowDark);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return new ProgressDialog(context, R.style.ProgressDialogLightTheme);
            else
                return new ProgressDialog(context, R.style.AppCompatAlertDialogStyleNoWindowLight);
        }
    }

    /**
     * Returns {"<type>": [{"name":…, "address":…}, …]}, where the key is the recipient type's
     * text, such as "To". A missing recipient list leaves the array empty.
     */
    public static JSONObject getRecipientFromType(javax.mail.Message message, javax.mail.Message.RecipientType type) throws Exception {
        JSONArray array = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            Address[] addresses = message.getRecipients(type);
            for (Address address : addresses) {
                JSONObject json = new JSONObject();
                // On Android's org.json, putting a null personal name removes the "name" key, so
                // such entries carry only "address"; parseFrom relies on that fallback.
                json.put("name", ((InternetAddress) address).getPersonal());
                json.put("address", ((InternetAddress) address).getAddress());
                array.put(json);
            }
        } catch (Exception e) {
            // no recipients of this type: keep the array empty
        }
        jsonObject.put(type.toString(), array);
        return jsonObject;
    }

    /**
     * Blocks the calling thread for 5000 ms; an interrupt ends the wait early and is only logged.
     */
    public static void sleep() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for an active Wi-Fi or mobile network; any other active network type, or none,
     * gives false.
     */
    public static boolean connectedNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Takes a JSON array of recipient objects as a string and returns the display name at pos, or
     * the address when the name is empty.
     */
    public static String parseFrom(String from, int pos) {
        try {
            JSONArray array = new JSONArray(from);
            JSONObject jsonObject = array.getJSONObject(pos);
            from = jsonObject.getString("name");
            if (from == null || from.equalsIgnoreCase("")) {
                from = jsonObject.getString("address");
            }
        } catch (Exception e) {
            // Reached when "name" is missing, which getString reports by throwing; the address is
            // tried instead. If that fails too, the original input string is returned unchanged.
            try {
                JSONArray array = new JSONArray(from);
                JSONObject jsonObject = array.getJSONObject(pos);
                from = jsonObject.getString("address");
            } catch (Exception exception) {
            }
        }
        return from;
    }

    /**
     * Reloads accounts from the database and moves the saved current account to index 0 before
     * publishing the list to MainApplication.
     */
    public static void updateAccounts() {
        ArrayList<UserWrapper> users = SQLUtils.loadUsers();
        long saveIndexSelected = AppUtils.getSaveCurrentUser();
        // move the saved current user to the front of the list
        if (saveIndexSelected != -1) {
            for (User user : users) {
                if (user.getId() == saveIndexSelected) {
                    // The loop breaks right after changing the list, so the for-each iterator
                    // never advances over the modified list.
                    users.remove(user);
                    users.add(0, new UserWrapper(user));
                    break;
                }
            }
        }
        MainApplication.getInstance().setListAccounts(users);
    }

    /**
     * Copies the password onto the first stored account equal to user; nothing changes when none
     * matches.
     */
    public static void updatePass(User user) {
        for (User u : MainApplication.getInstance().getListAccounts()) {
            if (u.equals(user)) {
                u.setPass(user.getPass());
                break;
            }
        }
    }

    /**
     * Asks the application bus listener to bind the user's folders, passing the user id and the
     * "Inbox" filter.
     */
    public static void bindToServer(User user) {
        Message message = new Message();
        message.what = Contants.INT_BIND_FOLDER;
        Bundle bundle = new Bundle();
        bundle.putLong("email.connect.task", user.getId());
        bundle.putString("INBOX_FILTER", "Inbox");
        message.setData(bundle);
        AppUtils.postMessenger(MainApplication.applicationEventBus, message);
    }

    /**
     * Posts INT_START_CONNECT on the application bus to start connecting accounts.
     */
    public static void loadUsers() {
        Message message = new Message();
        message.what = Contants.INT_START_CONNECT;
        MainApplication.applicationEventBus.post(message);
        Flog.d("start Connect :");
    }

    /**
     * Posts INT_UPDATE_TASK_ID on the application bus.
     */
    public static void updateTaskID() {
        Message message = new Message();
        message.what = Contants.INT_UPDATE_TASK_ID;
        MainApplication.applicationEventBus.post(message);
    }

    /**
     * Folders are stored as the item's string form, which getInboxNav parses back as JSON; a null
     * user or item is ignored.
     */
    public static void addFoldersToUser(ItemInboxNav inboxNav, User user) {
        if (user != null && inboxNav != null)
            user.folders.add(inboxNav.toString());
    }

    /**
     * Parses each stored folder string in order. A JSON error ends the loop, so only the folders
     * parsed before the bad entry are returned.
     */
    public static ArrayList<ItemInboxNav> getInboxNav(User user) {
        ArrayList<ItemInboxNav> inboxNavs = new ArrayList<>();
        try {
            for (String json : user.folders) {
                inboxNavs.add(new ItemInboxNav(new JSONObject(json)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return inboxNavs;
    }

    /**
     * Reads the array of per-type objects made by getRecipientFromType and returns the list for
     * the first object holding this type. The result is an empty array when no object has it.
     */
    public static JSONArray getAddressFromRecipient(JSONArray array, javax.mail.Message.RecipientType type) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            if (object.has(type.toString())) {
                result = object.getJSONArray(type.toString());
                break;
            }
        }
        return result;
    }

    /**
     * Opens the system insert-contact screen prefilled with name and email; the user confirms the
     * save there.
     */
    public static void addAsContactConfirmed(Context context, Person person) {
        Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, person.getName());
        addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, person.getEmail());
        context.startActivity(addContactIntent);
    }

    /**
     * Decodes a single MIME encoded-word such as "=?UTF-8?B?…?=". Text that is not one makes
     * decodeWord throw, and the input is then returned unchanged.
     */
    public static String convertUTF8(String s) {
        try {
            s = MimeUtility.decodeWord(s);
        } catch (Exception e) {
            Flog.d(TAG, e.getMessage() + "");
        }
        return s;
    }

    /**
     * Removes the first account equal to u; the immediate break keeps the for-each from iterating
     * the changed list.
     */
    public static void removeAccountDuplicate(ArrayList<User> clone, User u) {
        for (User user : clone) {
            if (user.equals(u)) {
                clone.remove(user);
                break;
            }
        }
    }

    /**
     * Gets an OAuth2 token for the full Gmail scope for the named Google account, then checks it
     * against the tokeninfo endpoint. A 200 returns it, and a 401 invalidates it and retries.
     * Other codes, and the handled exceptions, fall through and return whatever token was fetched,
     * which is null if getToken threw.
     */
    public static String updateToken(String name) {
        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                MainApplication.getInstance(), Collections.singleton("https://mail.google.com/"));
        mCredential.setSelectedAccountName(name);
        String token = null;
        try {
            token = mCredential.getToken();
            String myUrl = "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=" + token;
            URL url = new URL(myUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            int code = urlConnection.getResponseCode();
            if (code == 200) {
                Flog.d(TAG, "ready ");
                return token;
            } else if (code == 401) {
                Flog.d(TAG, "reload one ");
                // The expired token is dropped from the cache, so the next fetch gets a new one.
                AccountManager.get(MainApplication.getInstance()).invalidateAuthToken("com.google", token);
                return updateToken(name);
            }
        } catch (GooglePlayServicesAvailabilityException playEx) {
            playEx.printStackTrace();
        } catch (UserRecoverableAuthException e) {
            e.printStackTrace();
            // Google's consent screen lets the user grant the mail scope; a later refresh then gets
            // the token.
            MainApplication.getInstance().startActivity(e.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (IOException transientEx) {
            Flog.e(TAG, "transient error encountered: " + transientEx.getMessage());
        } catch (GoogleAuthException authEx) {
            Flog.d(TAG, "Unrecoverable authentication exception: " + authEx.getMessage());
        }
        return token;
    }

    /**
     * Returns true only when no stored account equals user, so it tells whether the user can be
     * added as new.
     */
    public static boolean checkUser(User user) {
        for (User u : MainApplication.getInstance().getListAccounts()) {
            if (user.equals(u)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-sensitive match against the enum names, so "gmail" or an unknown provider gives OTHER.
     */
    public static Mail.MAIL getType(String type) {
        if (type.equals(Mail.MAIL.GMAIL.name())) {
            return Mail.MAIL.GMAIL;
        } else if (type.equals(Mail.MAIL.HOTMAIL.name())) {
            return Mail.MAIL.HOTMAIL;
        } else if (type.equals(Mail.MAIL.OUTLOOK.name())) {
            return Mail.MAIL.OUTLOOK;
        } else if (type.equals(Mail.MAIL.YAHOO.name())) {
            return Mail.MAIL.YAHOO;
        } else return Mail.MAIL.OTHER;
    }

    /**
     * Queues a runnable on the application's error list so it can be rerun later; the list size is
     * logged.
     */
    public static void addToErrorTask(Runnable back) {
        MainApplication.getInstance().getRunAbles().add(back);
        Flog.d(TAG, "sizeError : " + MainApplication.getInstance().getRunAbles().size());
    }

    /**
     * Returns a fully opaque color with each RGB channel drawn from 0 to 255.
     */
    public static int randomColor() {
        Random rand = new Random();
        int red = rand.nextInt(256);
        int green = rand.nextInt(256);
        int blue = rand.nextInt(256);
        return Color.argb(255, red, green, blue);
    }

    /**
     * Plays a short sound resource; the player is released in its completion callback, so each
     * click creates a new player and frees it when done.
     */
    public synchronized static void soundClick(Context context, int res) {
        final MediaPlayer mp = MediaPlayer.create(context, res);
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
    }

    /**
     * Broadcasts the main screen status to every open activity under "key.status.mainActivity".
     */
    public static void updateState(MainActivity.STATUS status) {
        Message message = new Message();
        message.what = Contants.INT_UPDATE_STATUS;
        Bundle bundle = new Bundle();
        bundle.putSerializable("key.status.mainActivity", status);
        message.setData(bundle);
        AppUtils.postAllActivity(message);
    }

    /**
     * Groups the messages by folder and asks the service to archive each group separately, so each
     * request holds messages from one folder. A null service makes this a no-op.
     */
    public static void archiveMessage(ArrayList<MessageView> messages, User user, String folder, MoveTask.MoveListener listener
            , LoadingService service) {
        if (service == null) return;
        HashMap<String, ArrayList<MessageView>> map = AppUtils.sortMessageByFolder(messages);
        for (String key : map.keySet()) {
            ArrayList<MessageView> list = map.get(key);
            service.actionArchiveMessage(list, user, folder, listener);
        }
    }

    /**
     * Same grouping as archiveMessage, issuing one delete request per folder group.
     */
    public static void deleteItemMessage(ArrayList<MessageView> messages, User user, String folder, MoveTask.MoveListener listener, LoadingService service) {
        if (service == null) return;
        HashMap<String, ArrayList<MessageView>> map = AppUtils.sortMessageByFolder(messages);
        for (String key : map.keySet()) {
            ArrayList<MessageView> list = map.get(key);
            service.actionDeleteMessage(list, user, folder, listener);
        }
    }

    /**
     * Same grouping as archiveMessage, issuing one flag-update request per folder group.
     */
    public static void updateItemMessage(ArrayList<MessageView> messages, User user, String folder, FlagTask.FlagListener listener, LoadingService service) {
        if (service == null) return;
        HashMap<String, ArrayList<MessageView>> map = AppUtils.sortMessageByFolder(messages);
        for (String key : map.keySet()) {
            ArrayList<MessageView> list = map.get(key);
            service.actionFlagsUpdate(list, user, folder, listener);
        }
    }

    /**
     * Uses the mode-taking Html.fromHtml on Android N and later and the older single-argument form
     * before it.
     */
    public static Spanned fromHtml(String s) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            result = Html.fromHtml(s);
        }
        return result;
    }

    /**
     * Recursively deletes the app's cache directory; failures are only logged.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, since a directory can be removed only once empty. The first child that
     * fails stops the walk and returns false, and a null or missing path returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Builds the bitmap from the root view's drawing cache while it is enabled, before the cache
     * is turned off again.
     */
    public static Bitmap getScreenShot(View view) {
        View screenView = view.getRootView();
        screenView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Reads the whole display size from system resources as {width, height} in pixels.
     */
    public static int[] getScreenSize(Context activity) {
        return new int[]{Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels};
    }

    /**
     * The view must already be laid out, because a zero width or height makes Bitmap.createBitmap
     * throw.
     */
    public static Bitmap createBitmapSave(View view) {

        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);

        // draw the view on the canvas
        view.draw(canvas);

        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Writes the bitmap as PNG into a hidden ".Screenshots" folder at the external storage root,
     * creating it if needed. PNG is lossless, so the quality value 85 has no effect.
     */
    public static File store(Bitmap bm, String fileName) throws Exception {
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Screenshots";
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dirPath, fileName);
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 85, fOut);
            fOut.flush();
            fOut.close();
            return file;
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Posts to the main looper, so the runnable runs later on the UI thread even when called from
     * the UI thread.
     */
    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Sets the WebView to fit wide content and to pinch-zoom without on-screen controls. The HTML
     * is then passed through the theme-aware header change and URL detection before loading.
     */
    public static void displayHtmlText(String htmlContent, WebView webView, WebViewClient client) {
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(client);
        htmlContent = MailUtils.detectURL(MailUtils.changedHeaderHtml(htmlContent, SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK));
        Flog.d(TAG, "htmlContent=changed=" + htmlContent);
        // A null base URL loads the content with no origin, so relative links in the mail have
        // nothing to resolve against.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
    }

    /**
     * Builds an attachment entry from "fileName" and "fileSize"; a missing key throws
     * JSONException.
     */
    public static ItemAttachment getItemFile(JSONObject json) throws JSONException {
        ItemAttachment itemAttachment = new ItemAttachment();
        itemAttachment.name = json.getString("fileName");
        itemAttachment.size = json.getLong("fileSize");
        return itemAttachment;
    }

    public static Intent getIntentFromUrl(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(context,
                    "com.dallavan.app.mail.FILE_PROVIDER",
                    file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setFlags replaces any earlier flags; the read grant is then added so the receiving app
        // can open a content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String mimeType = FileUtil.getMimeType(file.getAbsolutePath());
            Flog.d(TAG, "mimeType123=" + mimeType);
            intent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        return intent;
    }
}
