/*
 * Runs the mail compose screen for new messages, replies, reply-all, forwards, drafts and mail
 * shared from other apps, with the mode and the source mail read from intent extras. onCreate
 * looks up the views, fills recipients, subject, attachments and the quoted header, then applies
 * the theme and reads shared files or text. Typed addresses become chips in three ChipsInput
 * fields, files join a list shown by FilesAdapter, and contact suggestions load on a background
 * thread. Sending and draft saving gather the form into an ItemSendWrapper for LoadingService,
 * bound in onStart and unbound in onStop.
 */
package com.dallavan.app.mail.mailclient.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.lib_mail.LibFlog;
import com.dallavan.app.mail.lib_mail.MailUtils;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.adapters.FilesAdapter;
import com.dallavan.app.mail.mailclient.model.ContactChip;
import com.dallavan.app.mail.mailclient.model.ItemAttachment;
import com.dallavan.app.mail.mailclient.model.ItemSendWrapper;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.Person;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.service.LoadingService;
import com.dallavan.app.mail.mailclient.tasks.LoadDataBindingTask;
import com.dallavan.app.mail.mailclient.tasks.network.SaveDraftTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.FileUtil;
import com.dallavan.app.mail.mailclient.utils.FileUtils;
import com.dallavan.app.mail.mailclient.utils.FirebaseHelper;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.KeyboardUtil;
import com.dallavan.app.mail.mailclient.utils.Parser;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Message;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so every button and field group shares the one onClick
 * dispatcher, and SaveDraftTask.SaveDraftListener so draft results reach OnSaveDraftSuccess and
 * OnError.
 */
public class NewMessageActivity extends AppCompatActivity implements View.OnClickListener, SaveDraftTask.SaveDraftListener {
    private static final String TAG = NewMessageActivity.class.getSimpleName();
    /**
     * Converts each path to a File at the same index; a null path leaves a null slot, and a null
     * array gives an empty array rather than null.
     */
    public static File[] getFile(String[] path) {
        if (path == null)
            return new File[0];

        File[] list = new File[path.length];
        for (int i = 0; i < path.length; i++) {
            if (path[i] != null)
                list[i] = new File(path[i]);
        }

        return list;
    }

    /**
     * Set when the service connection delivers the LoadingService binder and null until then, so
     * sendMail and saveMessageToDraft check it together with mBound.
     */
    public LoadingService mService = null;
    /**
     * Starts empty so the chip inputs get a valid suggestion list in onCreate; initLoadData
     * replaces it on the UI thread once the stored addresses are read.
     */
    List<ContactChip> contacts = new ArrayList<>();

    private TextView mTvFrom;
    private TextView mTvTimeWrote;
    private View mBtnBack;
    private View mBtnAttach;
    private View mBtnSend;
    private View mBtnMoreRecipient;
    private ChipsInput mEdRecipient;
    private ChipsInput mEdCc;
    private ChipsInput mEdBcc;
    private EditText mEdSubject;
    private EditText mEdText;
    private Spinner mEdSender;
    private View mVgContentOld;
    private RecyclerView mRvAttachedFiles;
    private View mLineBot;

    private ViewGroup mViewFocusSender;
    private ViewGroup mViewFocusRecipient;
    private ViewGroup mViewFocusCc;
    private ViewGroup mViewFocusBcc;
    private ViewGroup mViewFocusSubject;
    private ViewGroup mViewFocusContent;

    /**
     * Starts true so the toggleMoreRecipient call in onCreate closes the Cc and Bcc rows; each
     * extra toggle made while filling a draft or reply-all leaves them open instead.
     */
    private boolean isMoreOpen = true;

    /**
     * Time of the last click onClick accepted, in elapsedRealtime milliseconds; zero lets the
     * first click through.
     */
    private long mLastClickTime = 0;

    /**
     * Single thread, so data binding tasks run one at a time in submit order; onDestroy shuts it
     * down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    //if compose mail
    private MessageView mMessageView = null;

    /**
     * Mode of the screen; the code compares it with "NEW.MESSAGE", "HREF_LINK", "DRAFT",
     * "FORWARD", "RELY" and "RELY.ALL", and any value other than the first three follows the
     * quoted-reply branch in setViews.
     */
    private String mTypeSend = "NEW.MESSAGE";

    /**
     * Shows the quoted original message for replies and forwards; tinted light gray in dark theme.
     */
    private AdvancedWebView mWebView = null;

    /**
     * Request code that ties the file chooser result in onActivityResult to showFileChooser.
     */
    private static final int FILE_SELECT_CODE = 19;
    private FilesAdapter adapter;
    /**
     * Attachments to send, in the order added; initAttachAdapter replaces this list and hands the
     * new one to the adapter, so items only appear on screen if they go into the current instance.
     */
    private ArrayList<ItemAttachment> list = new ArrayList<>();

    /**
     * Written just before each toastAttachFailed call, which reads it to pick the message; NONE
     * shows nothing.
     */
    private ATTACHMENT_ERROR mAttachError = ATTACHMENT_ERROR.NONE;

    /**
     * Names of attachments the user removed through the adapter, passed to the service as
     * removeFiles in every send or draft wrapper; removing the same name twice stores it twice.
     */
    private final ArrayList<String> mListRemoveFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);

        // The mode extra is optional; a missing one means a blank new message.
        mTypeSend = (String) getIntent().getSerializableExtra("type.size.task");
        if (mTypeSend == null) {
            mTypeSend = "NEW.MESSAGE";
        }

        // Null for a blank new message; the reply, forward and draft paths all read from it, so
        // those modes need it set.
        mMessageView = (MessageView) getIntent().getSerializableExtra("MailFragment.Selected.Mail");

        // Views must be looked up before setViews and configCustomViews touch them.
        initDialog();
        initViews();

        initLoadData();

        setClicks();

        // Runs before getData so attachments shared from other apps land in the list that
        // initAttachAdapter has just handed to the adapter; in the other order they would be lost
        // when the list is replaced.
        setViews();

        configCustomViews();

        // Net effect traced from isMoreOpen true: a new message, reply or forward toggles only
        // here and ends with Cc and Bcc hidden, while setDraft and reply-all toggle once more
        // inside setViews, so they end visible.
        toggleMoreRecipient();

        // Goes through onClick, which shows the keyboard for the sender spinner; it also records
        // mLastClickTime, so a tap within the click threshold right after start is dropped.
        mViewFocusSender.performClick();

        // Dark theme is chosen by comparing the stored style int with THEME_STYLE_DARK; a missing
        // preference reads as 0.
        boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;

        findViewById(R.id.scrollview_new_message)
                .setBackgroundColor(isDarkTheme ? ContextCompat.getColor(this, R.color.colorThemeDarkLighter) : Color.WHITE);

        UXUtils.applyColor(this,
                findViewById(R.id.toolbar), mBtnMoreRecipient,
                mTvFrom, mEdSubject, mEdText,
                mEdRecipient.getEditText(), mEdBcc.getEditText(), mEdCc.getEditText());

        if (isDarkTheme) {
            mTvFrom.setTextColor(Color.WHITE);
            ((ImageView) mBtnMoreRecipient).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            mEdSubject.setTextColor(Color.WHITE);
            mEdText.setTextColor(Color.WHITE);
            UXUtils.setCursorDrawableColor(mEdSubject, Color.WHITE);
            UXUtils.setCursorDrawableColor(mEdText, Color.WHITE);
            UXUtils.setCursorDrawableColor(mEdRecipient.getEditText(), Color.WHITE);
            UXUtils.setCursorDrawableColor(mEdCc.getEditText(), Color.WHITE);
            UXUtils.setCursorDrawableColor(mEdBcc.getEditText(), Color.WHITE);
            mWebView.setBackgroundColor(Color.LTGRAY);
        }
        mTvTimeWrote.setTextColor(isDarkTheme ? Color.WHITE : Color.BLACK);

        int color = ContextCompat.getColor(this, isDarkTheme ? R.color.colorBrow : R.color.colorGray);
        mLineBot.setBackgroundColor(color);
        findViewById(R.id.line_1).setBackgroundColor(color);
        findViewById(R.id.line_2).setBackgroundColor(color);
        findViewById(R.id.line_3).setBackgroundColor(color);
        findViewById(R.id.line_4).setBackgroundColor(color);
        findViewById(R.id.line_5).setBackgroundColor(color);
        findViewById(R.id.line_6).setBackgroundColor(color);

        UXUtils.setThemeNavigationBar(this);

        // Hands the still empty initial list to each field, because the loader's UI-thread update
        // is posted and can only run after onCreate returns; a failure is logged and only costs
        // suggestions.
        try {
            mEdRecipient.setFilterableList(contacts);
            mEdBcc.setFilterableList(contacts);
            mEdCc.setFilterableList(contacts);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last so shared text and files go into views that are already set up; with no
        // account it also starts SplashActivity and finishes.
        getData();
        FirebaseHelper.logEvent("on_screen_new_message");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds on every start and onStop unbinds, so the service is reachable only while the
        // screen is started; BIND_AUTO_CREATE creates the service if needed.
        Intent intent = new Intent(this, LoadingService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // mTo is set by setInput during onCreate; it becomes a To chip on the first start and is
        // cleared so later restarts don't add it again.
        if (mTo == null) return;
        mEdRecipient.addChip(new ContactChip(mTo, mTo));
        mTo = null;
    }

    /**
     * Sends the user to SplashActivity when no account exists, then reads share intents: multiple
     * streams become attachments, while a single send or sendto goes through setInput.
     */
    private void getData() {
        if (MainApplication.getInstance().getListAccounts().isEmpty()) {

            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        if (getIntent() == null) {
            return;
        }
        if (mTypeSend == null) {
            mTypeSend = "NEW.MESSAGE";
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        // Each shared stream is resolved to a file path; the loop stops at the first one that has
        // no path or that checkEmailAttach refuses, so later files in the same share are not
        // attached.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Parcelable> parcelableArrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Parcelable p : parcelableArrayList) {
                Uri uri = (Uri) p;
                String path = FileUtil.getPath2(this, uri);
                if (path == null || !checkEmailAttach(path, list)) {
                    return;
                }
            }
        } else if (Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_SEND.equals(action)) {
            setInput(intent);
        }
    }

    /**
     * Address from a sendto data URI, held until onStart adds it as a To chip.
     */
    private String mTo = null;

    /**
     * Reads one shared stream as an attachment, the data URI as the To address and the clip items
     * as the body text.
     */
    private void setInput(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            String path = FileUtil.getPath2(this, uri);
            if (path != null)
                checkEmailAttach(path, list);
        }
        Uri data = intent.getData();
        ClipData clipData = intent.getClipData();

        if (data != null) {
            // Drops the first seven characters, the length of a mailto: scheme prefix, so only the
            // part after the scheme remains; the decode below turns its percent escapes into plain
            // characters.
            mTo = data.toString().substring(7);
        }
        // Clip text replaces the body entirely rather than being added to it.
        if (clipData != null) {
            String text = "";
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);

                try {
                    // Each clip item's text is added as shared, followed by a newline. An item
                    // without text is skipped and the remaining items are still added.
                    text += item.getText().toString() + "\n";
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            mEdText.setText(text);

        }


        // Decoding as UTF-8 turns, for example, %40 into @ and + into a space; a malformed escape
        // is logged and mTo keeps its raw value.
        try {
            if (mTo != null) {
                mTo = URLDecoder.decode(mTo, "UTF-8");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Adds the file to the given list unless it is already attached, lies in the app's data
     * directory, or pushes the total over the size limit; returns true only when the file was
     * kept, and shows a toast on each refusal.
     */
    private boolean checkEmailAttach(String data, ArrayList<ItemAttachment> list) {

        File file = new File(data);
        if (isAttachExists(file) || isAppPrivateFile(file)) {
            mAttachError = ATTACHMENT_ERROR.UNSUCCESS;
            toastAttachFailed();
            return false;
        } else {
            ItemAttachment itemAttachment = new ItemAttachment();
            itemAttachment.path = file.getAbsolutePath();
            itemAttachment.name = file.getName();
            itemAttachment.size = file.length();
            Flog.d(TAG, "File Path: " + itemAttachment);

            list.add(itemAttachment);
            // The item is added first so checkFileSize measures the total with it, and is removed
            // again if that total is too large.
            if (checkFileSize(list)) {
                // When the adapter or list view is not set, only the list changes and no refresh
                // happens.
                if (adapter != null && mRvAttachedFiles != null) {
                    if (!mRvAttachedFiles.isShown()) {
                        mRvAttachedFiles.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetChanged();
                }
                return true;
            } else {
                list.remove(itemAttachment);
                mAttachError = ATTACHMENT_ERROR.EXCEED;
                toastAttachFailed();
                return false;
            }
        }
    }

    /**
     * LoadDataBindingTask goes to the activity's executor, which onDestroy shuts down. Contacts
     * load on a separate thread, shut down once given the task, and are handed to the suggestion
     * lists on the UI thread, after the try block in onCreate has set the empty initial list.
     */
    private void initLoadData() {
        // The task is built from this activity's intent.
        executor.submit(new LoadDataBindingTask(this.getIntent()));

        ExecutorService contactsLoader = Executors.newSingleThreadExecutor();
        contactsLoader.submit(() -> {
            List<ContactChip> loaded = getContactList();
            runOnUiThread(() -> {
                contacts = loaded;
                if (mEdBcc != null) {
                    mEdBcc.setFilterableList(contacts);
                }
                if (mEdCc != null) {
                    mEdCc.setFilterableList(contacts);
                }
                if (mEdRecipient != null) {
                    mEdRecipient.setFilterableList(contacts);
                }
            });
        });
        contactsLoader.shutdown();
    }

    /**
     * Fills the form according to mTypeSend; the attachment adapter is created first because
     * setAttaches adds items to its list and notifies it.
     */
    private void setViews() {
        // Appends ": " to the From label's current text, so each call adds it once more.
        mTvFrom.setText(mTvFrom.getText() + ": ");

        initAttachAdapter();
        // Link-started mails only prefill the To field from the STRING_MAIL_TO extra and hide the
        // quoted block.
        if (mTypeSend.equals("HREF_LINK")) {
            setRecipientFromHrefLink();
            mVgContentOld.setVisibility(View.GONE);
        } else if (mTypeSend.equals("DRAFT")) {
            setDraft();
        } else if (!mTypeSend.equals("NEW.MESSAGE")) {
            mVgContentOld.setVisibility(View.VISIBLE);

            setRecipients();
            setSubject();
            setAttaches();
            setHeaderReply();

            AppUtils.displayHtmlText(mMessageView.getRaw(), mWebView, null);

            mEdText.requestFocus();
            mEdText.performClick();
        } else {
            mVgContentOld.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the chip from the username MailUtils derives from the address plus the address
     * itself, then moves focus to the subject.
     */
    private void setRecipientFromHrefLink() {
        if (getIntent() == null) return;
        String to = getIntent().getStringExtra("STRING_MAIL_TO");
        String username = MailUtils.getUsername(to);
        mEdRecipient.addChip(new ContactChip(username, to));

        mEdSubject.requestFocus();
        mEdSubject.performClick();
    }

    /**
     * Drafts restore all To, Cc and Bcc addresses, the subject, attachments and the body as plain
     * text; the toggle here, combined with the one in onCreate, leaves Cc and Bcc shown.
     */
    private void setDraft() {
        mVgContentOld.setVisibility(View.GONE);
        addAllAddresses(mEdRecipient, Message.RecipientType.TO);
        toggleMoreRecipient();
        addAllAddresses(mEdCc, Message.RecipientType.CC);
        addAllAddresses(mEdBcc, Message.RecipientType.BCC);

        setSubject();
        setAttaches();

        mEdText.setText(getFormatText());
        // Places the cursor after the last character so typing continues the draft.
        mEdText.setSelection(mEdText.getText().length());

        mEdText.requestFocus();
        mEdText.performClick();
    }

    /**
     * Converts the stored HTML body to plain text for editing; any failure, including a null
     * message, yields an empty body.
     */
    private String getFormatText() {
        try {
            return AppUtils.fromHtml(mMessageView.getRaw()).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Creates a fresh attachment list bound to a horizontal list view; removing an item in the
     * adapter records its name in mListRemoveFiles.
     */
    private void initAttachAdapter() {
        list = new ArrayList<>();
        adapter = new FilesAdapter(this, list).setShow(true).setListener(new FilesAdapter.ItemListener() {
            @Override
            public void onItemClick(int parentPosition) {
                Flog.d(TAG, "onItemClick: " + parentPosition + "_" + list.get(parentPosition));
            }

            @Override
            public void onRemoveItemClicked(ItemAttachment file) {
                mListRemoveFiles.add(file.name);
            }
        });
        mRvAttachedFiles.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRvAttachedFiles.setAdapter(adapter);
    }

    /**
     * Writes the header shown above the quoted mail: for FORWARD a multi-line block with sender,
     * date, To, Cc only when present, and subject; for RELY and RELY.ALL one line of date, sender
     * and the wrote label. Other modes leave the view unchanged.
     */
    private void setHeaderReply() {
        // The sender's display name is used, falling back to the bare address when the name is
        // null or blank.
        String from = Parser.getUsername(mMessageView.getFrom());

        if (from == null || from.trim().equals("")) {
            from = Parser.getEmailAddress(mMessageView.getFrom());
        }
        // Formatted as yyyy-MM-dd HH:mm with the US locale, so digits and separators do not vary
        // with the device language.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(mMessageView.getToDate().getTime());

        String header = "";
        if (mTypeSend.equals("FORWARD")) {
            header += getString(R.string.from) + ": <" + from + ">\n";
            header += getString(R.string.date) + ": " + date + "\n";
            header += getString(R.string.to) + ": " + getAddresses(Message.RecipientType.TO) + "\n";
            String cc = getAddresses(Message.RecipientType.CC);
            if (!cc.trim().equals("")) {
                header += getString(R.string.cc) + ": " + cc + "\n";
            }
            header += getString(R.string.subject) + ": " + mMessageView.getTitle();
            mTvTimeWrote.setText(header);
        } else if (mTypeSend.equals("RELY") || mTypeSend.equals("RELY.ALL")) {
            header = date + ", <" + from + "> " + getString(R.string.wrote) + ":";
            mTvTimeWrote.setText(header);
        }
    }

    /**
     * Joins the source mail's recipients of one type as "<name>" items separated by commas, using
     * the email when the name is blank; people named A and B give "<A>,<B>", and no recipients
     * give an empty string.
     */
    private String getAddresses(Message.RecipientType type) {
        String addresses = "";
        ArrayList<Person> list = Parser.getAddressees(mMessageView.getTo(), type);
        Person info;
        for (int i = 0; i < list.size(); i++) {
            info = list.get(i);
            String name = info.getName();
            if (name == null || name.trim().equals("")) {
                name = info.getEmail();
            }
            addresses += "<" + name + ">";
            if (i < list.size() - 1) {
                addresses += ",";
            }
        }
        return addresses;
    }

    /**
     * Only forwards and drafts carry the original attachments over; replies start with none.
     */
    private void setAttaches() {

        if (mTypeSend.equals("FORWARD") || mTypeSend.equals("DRAFT")) {
            initFilesList();
        }
    }

    /**
     * Parses the source mail's attachment JSON into list items; the list and bottom line are
     * hidden first and shown only if at least one item was added. A parse error ends the loop,
     * keeping items added so far but leaving the list hidden.
     */
    private void initFilesList() {
        mRvAttachedFiles.setVisibility(View.GONE);
        findViewById(R.id.view_bot).setVisibility(View.GONE);
        try {
            JSONArray attaches = new JSONArray(mMessageView.getAttaches());
            JSONObject att;
            ItemAttachment item;
            for (int i = 0; i < attaches.length(); i++) {
                att = attaches.getJSONObject(i);
                item = AppUtils.getItemFile(att);
                list.add(item);
            }
            if (list.size() > 0) {
                mRvAttachedFiles.setVisibility(View.VISIBLE);
                findViewById(R.id.view_bot).setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply gets only the original sender in To; reply-all also gets the original To list minus
     * its first entry, plus all Cc and Bcc, and toggles those rows. Forwards return at once with
     * every field empty.
     */
    private void setRecipients() {
        if (mTypeSend.equals("FORWARD")) {
            return;
        }

        String name = Parser.getUsername(mMessageView.getFrom());
        String address = Parser.getEmailAddress(mMessageView.getFrom());
        mEdRecipient.addChip(new ContactChip(name, address));

        if (mTypeSend.equals("RELY")) {
            return;
        }
        addAddresses(mEdRecipient, Message.RecipientType.TO);
        toggleMoreRecipient();
        addAddresses(mEdCc, Message.RecipientType.CC);
        addAddresses(mEdBcc, Message.RecipientType.BCC);
    }

    /**
     * Adds a chip per addressee of the given type, except that for TO the entry at index 0 is
     * skipped: To entries P, Q, R add only Q and R. The type test compares toString values.
     */
    private void addAddresses(ChipsInput view, Message.RecipientType t) {
        ArrayList<Person> list = Parser.getAddressees(mMessageView.getTo(), t);
        Flog.d(TAG, "listSIZE=" + list.size());
        Flog.d(TAG, "cmp: v1=" + t.toString() + "_v2=" + Message.RecipientType.TO);
        for (int i = 0; i < list.size(); i++) {
            if (!(i == 0 && t.toString().equals(Message.RecipientType.TO.toString()))) {
                view.addChip(new ContactChip(list.get(i)));
            }
        }
    }

    /**
     * Unlike addAddresses, adds every addressee of the type, so a draft gets back its recipient
     * lists as stored.
     */
    private void addAllAddresses(ChipsInput view, Message.RecipientType t) {
        ArrayList<Person> list = Parser.getAddressees(mMessageView.getTo(), t);
        Flog.d(TAG, "listSIZE=" + list.size());
        Flog.d(TAG, "cmp: v1=" + t.toString() + "_v2=" + Message.RecipientType.TO);
        Person person;
        for (int i = 0; i < list.size(); i++) {
            person = list.get(i);
            view.addChip(new ContactChip(person));
        }
    }

    /**
     * Prefixes "Fwd: " for forwards and "Re: " for replies, nothing for drafts and other modes,
     * and treats a null title as empty; a forwarded "Plan" becomes "Fwd: Plan", and a title
     * already starting with "Re: " gets a second prefix.
     */
    private void setSubject() {
        String subject = mMessageView.getTitle();
        String prefix = "";
        switch (mTypeSend) {
            case "FORWARD":
                prefix = "Fwd: ";
                break;

            case "RELY":
            case "RELY.ALL":
                prefix = "Re: ";
                break;
        }
        subject = prefix + (subject == null ? "" : subject);
        mEdSubject.setText(subject);
    }

    private void configCustomViews() {
        configSpinner();
        configAutoComplete();
    }

    /**
     * Lists every account's email in the sender spinner but disables it, so the first account
     * stays selected; the selection is read only for logging in getRecipients.
     */
    private void configSpinner() {
        String[] selects = new String[]
                {
                        "Apple", "Banana", "Cherry", "Date",
                        "Grape", "Kiwi", "Mango", "Pear"
                };

        String[] arrAccounts = getArrAccounts();

        ArrayAdapter<String> spinnerArrayAdapter = new CustomArrayAdapter<>(this,
                R.layout.spinner_item, R.id.textview, arrAccounts);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mEdSender.setEnabled(false);
        mEdSender.setAdapter(spinnerArrayAdapter);
    }

    /**
     * One email per account, in the order MainApplication returns them.
     */
    private String[] getArrAccounts() {
        ArrayList<UserWrapper> accounts = MainApplication.getInstance().getListAccounts();
        Flog.d(TAG, "sizeaccounts=" + accounts.size());
        int size = accounts.size();
        String[] arr = new String[size];
        for (int i = 0; i < size; i++) {
            arr[i] = accounts.get(i).getEmail();
        }
        return arr;
    }

    private void configAutoComplete() {
        changeColor(findViewById(R.id.tv_to_label));
        changeColor(findViewById(R.id.tv_cc_label));
        changeColor(findViewById(R.id.tv_bcc_label));
    }

    /**
     * Adds ": " after the label and colors it white in dark theme or with the app color otherwise.
     */
    private void changeColor(TextView tv) {
        boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;

        int color = isDarkTheme ? Color.WHITE : UXUtils.getColorApp(this);

        tv.append(": ");
        tv.setTextColor(color);

    }

    /**
     * All clickable views share this activity's onClick, which tells them apart by id.
     */
    private void setClicks() {
        mBtnBack.setOnClickListener(this);
        mBtnAttach.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);
        mBtnMoreRecipient.setOnClickListener(this);

        mViewFocusSender.setOnClickListener(this);
        mViewFocusRecipient.setOnClickListener(this);
        mViewFocusSubject.setOnClickListener(this);
        mViewFocusContent.setOnClickListener(this);
        mViewFocusCc.setOnClickListener(this);
        mViewFocusBcc.setOnClickListener(this);
    }

    /**
     * Picks the dark or light variant of each chips field by theme and makes only those visible;
     * also installs the keyboard watcher and the chip tap popups.
     */
    private void initViews() {
        boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;

        mTvFrom = findViewById(R.id.tv_from_label);

        mBtnBack = findViewById(R.id.iv_back);
        mBtnAttach = findViewById(R.id.iv_attach);
        mBtnSend = findViewById(R.id.iv_send);
        mBtnMoreRecipient = findViewById(R.id.iv_more_recipient);

        mEdSender = findViewById(R.id.ed_from_value);
        if (isDarkTheme) {
            mEdRecipient = findViewById(R.id.ed_to_value_dark);
            mEdCc = findViewById(R.id.ed_cc_value_dark);
            mEdBcc = findViewById(R.id.ed_bcc_value_dark);

        } else {
            mEdRecipient = findViewById(R.id.ed_to_value);
            mEdCc = findViewById(R.id.ed_cc_value);
            mEdBcc = findViewById(R.id.ed_bcc_value);

        }

        mEdRecipient.setVisibility(View.VISIBLE);
        mEdCc.setVisibility(View.VISIBLE);
        mEdBcc.setVisibility(View.VISIBLE);

        mEdSubject = findViewById(R.id.ed_subject);
        mEdText = findViewById(R.id.ed_content);

        mViewFocusSender = findViewById(R.id.viewgroup_sender);
        mViewFocusRecipient = findViewById(R.id.viewgroup_recipient);
        mViewFocusSubject = findViewById(R.id.viewgroup_subject);
        mViewFocusContent = findViewById(R.id.viewgroup_content);
        mViewFocusCc = findViewById(R.id.viewgroup_cc);
        mViewFocusBcc = findViewById(R.id.viewgroup_bbc);

        mWebView = findViewById(R.id.web);

        mTvTimeWrote = findViewById(R.id.tv_datetime_wrote);

        mVgContentOld = findViewById(R.id.viewgroup_content_old);

        mRvAttachedFiles = findViewById(R.id.rcv_files);

        mLineBot = findViewById(R.id.view_bot);

        // Each field turns typed text into a chip once a separator follows a valid address.
        addCheckEmail(mEdRecipient);
        addCheckEmail(mEdBcc);
        addCheckEmail(mEdCc);

        // The listener runs on every layout pass of the container, so chips are committed each
        // time the keyboard is judged closed.
        ViewTreeObserver vto = findViewById(R.id.container_new_email).getViewTreeObserver();

        vto.addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            findViewById(R.id.container_new_email).getWindowVisibleDisplayFrame(r);
            int screenHeight = findViewById(R.id.container_new_email).getRootView().getHeight();
            // Height below the visible window frame; a root view 2000 px tall with a frame bottom
            // at 1900 gives 100, under the 300 that 15 percent allows, so the keyboard counts as
            // closed.
            int keypadHeight = screenHeight - r.bottom;
            Log.d(TAG, "keypadHeight = " + keypadHeight);
            // keyboard closed when the covered part is at most 15% of the screen
            if (!(keypadHeight > screenHeight * 0.15)) {
                // With the keyboard closed, suggestion lists are hidden and any valid address left
                // as text in a field becomes a chip.
                mEdRecipient.setVisibilityList(ViewGroup.GONE);
                mEdBcc.setVisibilityList(ViewGroup.GONE);
                mEdCc.setVisibilityList(ViewGroup.GONE);
                addText(mEdRecipient);
                addText(mEdCc);
                addText(mEdBcc);
            }
        });

        // Tapping a selected chip shows its email in a popup; the position indexes the field's
        // selected chip list.
        mEdBcc.getChipsAdapter().setListener((position, v) -> {
            showAbout((ContactChip) mEdBcc.getSelectedChipList().get(position), v);
        });
        mEdCc.getChipsAdapter().setListener((position, v) -> {
            showAbout((ContactChip) mEdCc.getSelectedChipList().get(position), v);
        });
        mEdRecipient.getChipsAdapter().setListener((position, v) -> {
            showAbout((ContactChip) mEdRecipient.getSelectedChipList().get(position), v);
        });
    }

    /**
     * Builds a one-item popup anchored at the tapped chip; in dark theme the context is wrapped in
     * CustomPopupTheme so the menu matches.
     */
    private void showAbout(ContactChip contactChip, View v) {
        PopupMenu popup;

        boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;

        if (isDarkTheme) {
            Context wrapper = new ContextThemeWrapper(this, R.style.CustomPopupTheme);
            popup = new PopupMenu(wrapper, v);
        } else {

            popup = new PopupMenu(this, v);

        }

        popup.getMenu().add(contactChip.getEmail());

        popup.show();
    }

    /**
     * Only onTextChanged has behavior; chip added, removed and reset events do nothing.
     */
    private void addCheckEmail(ChipsInput view) {
        view.addChipsListener(new ChipsInput.ChipsListener() {
            @Override
            public void onChipAdded(ChipInterface chip, int newSize) {

            }

            @Override
            public void onChipRemoved(ChipInterface chip, int newSize) {

            }

            // Empty text restores the normal color. Otherwise, when the text holds a space,
            // semicolon or comma and what remains is a valid address, it becomes a chip with that
            // address as both name and email; an address followed by a semicolon loses the
            // semicolon and is added. A separator without a valid address colors the text with
            // colorPrimary instead.
            @Override
            public void onTextChanged(CharSequence text) {
                try {
                    if (TextUtils.isEmpty(text)) {

                        boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;

                        EditText editText = view.getCurrentEditText();

                        if (isDarkTheme) {
                            editText.setTextColor(getResources().getColor(R.color.white));
                        } else {
                            editText.setTextColor(getResources().getColor(R.color.colorThemeDark));

                        }
                        return;
                    }
                    // The space case only trims, so a trailing space after an address is enough;
                    // the semicolon and comma branches remove every such character, not just a
                    // trailing one.
                    if (text.toString().contains(" ") && MailUtils.isAddressValid(text.toString().trim())) {
                        view.addChip(new ContactChip(text.toString().trim(), text.toString().trim()));
                    } else if (text.toString().contains(";") && MailUtils.isAddressValid(text.toString().trim().replaceAll(";", ""))) {
                        view.addChip(new ContactChip(text.toString().trim().replaceAll(";", ""), text.toString().trim().replaceAll(";", "")));
                    } else if (text.toString().contains(",") && MailUtils.isAddressValid(text.toString().trim().replaceAll(",", ""))) {
                        view.addChip(new ContactChip(text.toString().trim().replaceAll(",", ""), text.toString().trim().replaceAll(",", "")));
                    } else if (text.toString().contains(" ") || text.toString().contains(";") || text.toString().contains(",")) {
                        EditText editText = view.getCurrentEditText();
                        editText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResetText() {

            }
        });
    }

    /**
     * Commits the field's leftover text as a chip when it is a valid address. Returns true when
     * the text is empty, a chip was added or an exception occurred, and false when invalid text
     * remains, which isInputValid later reports.
     */
    private boolean addText(ChipsInput view) {
        try {
            Editable text = view.getCurrentEditText().getText();
            if (TextUtils.isEmpty(text)) {
                return true;
            }

            if (MailUtils.isAddressValid(text.toString().trim())) {
                view.addChip(new ContactChip(text.toString().trim(), text.toString().trim()));
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads every stored address for the current account and wraps each as a chip; called on the
     * loader thread from initLoadData.
     */
    private List<ContactChip> getContactList() {
        Person[] arr = SQLUtils.getAllEmailAddresses(MainApplication.getInstance().getCurrentAccount());

        List<ContactChip> contacts = new ArrayList<>();
        for (Person person : arr) {
            contacts.add(new ContactChip(person));
        }
        return contacts;
    }


    @Override
    public void onBackPressed() {

        if (isEditing()) {
            UXUtils.showSaveDraftDialog(this, new UXUtils.OnDialogButtonListener() {
                @Override
                public void onYesSelected() {
                    // Before the service is bound, Yes does nothing and the screen stays open.
                    if (mService == null) {
                        return;
                    }
                    saveMessageToDraft();
                    // When the source mail is itself a draft, the caller gets it back as the
                    // result.
                    if (mMessageView != null && mMessageView.getFlag().contains(Flags.Flag.DRAFT)) {
                        Intent output = new Intent();
                        output.putExtra("MailFragment.Selected.Mail", mMessageView);
                        setResult(RESULT_OK, output);
                    }
                    onDefaultBack();
                }

                @Override
                public void onNoSelected() {
                    onDefaultBack();
                }
            });
        } else {
            onDefaultBack();
        }
    }

    /**
     * Gathers the form with recipient errors tolerated and hands it to the service with the source
     * mail and this activity as listener; the outcome arrives later through OnSaveDraftSuccess or
     * OnError.
     */
    private void saveMessageToDraft() {
        if (mService == null || !mBound) {
            toastSaveToDraftFailed();
            return;
        }
        User user = MainApplication.getInstance().getCurrentAccount();
        try {
            mService.saveMessageToDraft(user, getItemSendWrapper(true), mMessageView, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toastSaveToDraftFailed() {
        String s = getString(R.string.save_draft) + " " + getString(R.string.unsuccessful);
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    private void onDefaultBack() {
        finish();
    }

    /**
     * True when any chip list, the attachment list, the subject or the body is non-empty; only a
     * form with all of them empty counts as untouched.
     */
    private boolean isEditing() {
        ArrayList<ContactChip> recipients = getListRecipients();
        ArrayList<ContactChip> ccs = getListCcs();
        ArrayList<ContactChip> bccs = getListBccs();
        String subject = mEdSubject.getText().toString();
        String text = mEdText.getText().toString();

        if (recipients == null || recipients.size() <= 0) {
            if (ccs == null || ccs.size() <= 0) {
                if (bccs == null || bccs.size() <= 0) {
                    if (list == null || list.isEmpty()) {
                        if (subject.equals("") && text.equals("")) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Clicks closer than TIME_THRESHOLD_BETWEEN_TWO_CLICKS to the last accepted one are
        // dropped, and a dropped click does not move the timestamp.
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_attach:
                showFileChooser();
                break;
            case R.id.iv_send:
                // Pending text in each field is turned into chips first, so an address typed
                // without a separator still counts; text that stays invalid makes isInputValid
                // fail.
                addText(mEdCc);
                addText(mEdBcc);
                addText(mEdRecipient);
                // Validation shows its own dialog on failure; an empty subject returns false here
                // and sends later from that dialog's Send button.
                boolean isValid = isInputValid();
                if (isValid) {
                    try {
                        sendMail();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.iv_more_recipient:
                toggleMoreRecipient();
                break;
            case R.id.viewgroup_sender:
                KeyboardUtil.showKeyboard(this, mEdSender);
                break;
            case R.id.viewgroup_recipient:
                KeyboardUtil.showKeyboard(this, mEdRecipient);
                break;
            case R.id.viewgroup_subject:
                KeyboardUtil.showKeyboard(this, mEdSubject);
                break;
            case R.id.viewgroup_cc:
                KeyboardUtil.showKeyboard(this, mEdCc);
                break;
            case R.id.viewgroup_bbc:
                KeyboardUtil.showKeyboard(this, mEdBcc);
                break;
            case R.id.viewgroup_content:
                KeyboardUtil.showKeyboard(this, mEdText);
                break;
        }
    }

    /**
     * Opens a system chooser for any openable file type; the pick comes back in onActivityResult
     * under FILE_SELECT_CODE, and a device without a handler gets a toast.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent,
                            getString(R.string.select_a_file_to_upload)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            UXUtils.toast(this, getString(R.string.please_install_a_file_manager));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Mirrors checkEmailAttach for a picked file: no URI or path, a duplicate or a file in the
        // app data directory fails, and a file that pushes the total over the limit is removed
        // again. A cancelled pick sets UNSUCCESS without a toast.
        if (requestCode == FILE_SELECT_CODE) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri == null) {
                    mAttachError = ATTACHMENT_ERROR.UNSUCCESS;
                    toastAttachFailed();
                    return;
                }
                Flog.d("zzz", uri.toString());
                // Get the path
                String path = FileUtils.getPathFromUri(this, uri);
                Flog.d("zzz", path);
                if (path == null) {
                    mAttachError = ATTACHMENT_ERROR.UNSUCCESS;
                    toastAttachFailed();
                } else {
                    File file = new File(path);
                    if (isAttachExists(file) || isAppPrivateFile(file)) {
                        mAttachError = ATTACHMENT_ERROR.UNSUCCESS;
                        toastAttachFailed();
                    } else {
                        ItemAttachment itemAttachment = new ItemAttachment();
                        itemAttachment.path = file.getAbsolutePath();
                        itemAttachment.name = file.getName();
                        itemAttachment.size = file.length();
                        Flog.d(TAG, "File Path: " + itemAttachment);

                        list.add(itemAttachment);
                        if (checkFileSize(list)) {
                            if (mRvAttachedFiles != null && !mRvAttachedFiles.isShown()) {
                                mRvAttachedFiles.setVisibility(View.VISIBLE);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            list.remove(itemAttachment);
                            mAttachError = ATTACHMENT_ERROR.EXCEED;
                            toastAttachFailed();
                        }
                    }
                }
            } else {
                mAttachError = ATTACHMENT_ERROR.UNSUCCESS;
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares canonical paths, which resolve symbolic links and ".." parts, with the app's data
     * directory; the file is refused when it is that directory or inside it. Adding File.separator
     * stops a sibling folder whose name only begins with the same text from matching, and an
     * IOException counts as private.
     */
    private boolean isAppPrivateFile(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Duplicate check by absolute path against the current list; items without a path never match.
     */
    private boolean isAttachExists(File file) {

        ItemAttachment itemAttachment;
        for (int i = 0; i < list.size(); i++) {
            itemAttachment = list.get(i);
            if (itemAttachment != null && itemAttachment.path != null) {
                if (itemAttachment.path.equals(file.getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sums the sizes of files that have a path, starting from -1; with no such file the sum stays
     * -1 and the check fails. Otherwise files totalling 20971521 bytes still pass, since the -1
     * brings the sum to the limit; File.length gives 0 for a missing file.
     */
    private boolean checkFileSize(ArrayList<ItemAttachment> files) {
        long size = -1;
        for (ItemAttachment itemAttachment : files) {
            if (itemAttachment.path != null) {
                File file = new File(itemAttachment.path);
                Flog.d(TAG, "file : " + file.getPath());
                Flog.d(TAG, "file.exists() : " + file.exists());

                size += file.length();
            }
        }

        if (size == -1) {
            return false;
        } else {
            // 20 MB limit
            return size <= 20971520L;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * NONE is the starting value and produces no toast.
     */
    private enum ATTACHMENT_ERROR {
        NONE, EXCEED, UNSUCCESS, DUPPLICATE
    }

    /**
     * Picks the text for the current mAttachError and shows a short toast; NONE yields no message.
     */
    private void toastAttachFailed() {
        String s = null;
        switch (mAttachError) {
            case EXCEED:
                s = getString(R.string.file_too_large_to_attach);
                break;
            case UNSUCCESS:
                s = getString(R.string.attachments) + " " + getString(R.string.unsuccessful);
                break;
            case DUPPLICATE:
                s = getString(R.string.attachments) + " " + getString(R.string.allready_exists);
                break;
        }
        if (s == null) {
            return;
        }
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        return;
    }

    /**
     * When bound, packs the send wrapper, the source mail and the account id into a Bundle for the
     * service and finishes with the source mail as result; otherwise only shows the unsuccessful
     * toast. Recipient errors from getItemSendWrapper reach the caller.
     */
    private void sendMail() throws Exception {
        if (mBound && mService != null) {
            User user = MainApplication.getInstance().getCurrentAccount();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MailFragment.Selected.Mail", getItemSendWrapper(false));
            bundle.putSerializable("NEW.MESSAGE", mMessageView);
            bundle.putInt("userID", (int) user.getId());

            mService.actionReSentEmail(bundle);

            Intent output = new Intent();
            output.putExtra("MailFragment.Selected.Mail", mMessageView);
            setResult(RESULT_OK, output);
            finish();
        } else {
            OnSuccess(false);
        }
    }

    /**
     * Collects attachment paths, subject, linked body, quoted header HTML, removed names, draft
     * flag and the three recipient lists. With includeDraft true a recipient failure is logged and
     * recipients are not assigned, so a draft can still be saved; with false the exception is
     * thrown.
     */
    private ItemSendWrapper getItemSendWrapper(boolean includeDraft) throws Exception {
        ItemSendWrapper wrapper = new ItemSendWrapper();
        wrapper.paths = getAttachFiles();
        wrapper.subject = getSubject();
        wrapper.text = getText();
        wrapper.content = getContent();
        wrapper.removeFiles = getRemoveFiles();
        wrapper.isDraft = mTypeSend.equals("DRAFT");
        if (includeDraft) {
            try {
                wrapper.recipients = getMapRecipients();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            wrapper.recipients = getMapRecipients();
        }
        return wrapper;
    }

    private String[] getRemoveFiles() {
        return mListRemoveFiles.toArray(new String[mListRemoveFiles.size()]);
    }

    /**
     * Builds the HTML header sent below the text: forwards list sender, date, subject, To,
     * optional Cc and the wrote label; replies give date, sender and the wrote label. Without a
     * source mail the result is empty; with one it starts with a newline even when no header
     * applies, and a failure before assignment leaves only that newline.
     */
    private String getContent() {
        if (mMessageView == null) {
            return "";
        }
        String content = "";
        try {
            String address = Parser.getEmailAddress(mMessageView.getFrom());
            String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(mMessageView.getToDate().getTime());

            if (mTypeSend.equals("FORWARD")) {
                String subject = getString(R.string.subject) + ": " + mMessageView.getTitle();
                String forward = getString(R.string.forwarded_message);
                String from = getString(R.string.from);
                String date = getString(R.string.date);
                String to = getString(R.string.to);
                String wrote = getString(R.string.wrote);

                String addressesTo = getAddressesHtml(Message.RecipientType.TO);
                String addressesCc = getAddressesHtml(Message.RecipientType.CC);
                String addressesTags = "";
                // The Cc line, with its leading break, is only added when the source mail had Cc
                // addresses.
                if (!addressesCc.trim().equals("")) {
                    addressesTags = "        <br>" + getString(R.string.cc) + ": " + addressesCc;
                }

                content = "<br>---------- MailClient ---------<br>" +
                                "<div dir=\"ltr\"><br><br>---------- " + forward + " ---------<br>" + from + ": &lt;<a href=\"mailto:" + address + "\">" + address + "</a>&gt;        <br>" +
                                date + ": " + datetime + "        <br>" +
                                subject + "        <br>" +
                                to + ": " + addressesTo + addressesTags + wrote + "</div><br>";
            } else if (mTypeSend.equals("RELY") || mTypeSend.equals("RELY.ALL")) {
                String reply = getString(R.string.replied_message);
                String wrote = getString(R.string.wrote);
                content = "<br>---------- MailClient ---------<br><br><br><div dir=\"ltr\">---------- " + reply + " ---------<br>" +
                        datetime + ", <br>" +
                        " &lt;<a href=\"mailto:" + address + "\">" + address + "</a>&gt; <br>" +
                        wrote + "</div><br>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Flog.d(TAG, "raw_send=" + content);
        return "\n" + content;
    }

    /**
     * Renders each addressee of the type as an escaped angle bracket pair around a mailto link of
     * the email, each followed by a line break.
     */
    private String getAddressesHtml(Message.RecipientType type) {
        String html = "";
        ArrayList<Person> list = Parser.getAddressees(mMessageView.getTo(), type);
        Person info;
        for (int i = 0; i < list.size(); i++) {
            info = list.get(i);
            String name = info.getName();
            String email = info.getEmail();
            if (name == null || name.trim().equals("")) {
            }
            html += "&lt;<a href=\"mailto:" + email + "\">" + email + "</a>&gt;<br>";
        }
        return html;
    }


    /**
     * Splits the body on runs of whitespace and wraps each word that parses as a URL in an anchor
     * whose text is the link itself; other words throw MalformedURLException and stay as typed. A
     * link typed twice is handled in its first pass, since all whole-word copies are replaced at
     * once.
     */
    private String getText() {
        String text = mEdText.getText().toString();
        for (String item : text.split("\\s+")) {
            LibFlog.d(TAG, "item : " + item);
            try {
                URL url = new URL(item);

                // Only the link as a whole word is wrapped: not again inside the anchor an earlier
                // pass made, nor inside a longer link; $ and \ in it stay literal.
                text = text.replaceAll("(?<!\\S)" + Pattern.quote(item) + "(?!\\S)",
                        Matcher.quoteReplacement("<a href=\"" + url + "\">" + url + "</a>"));
            } catch (MalformedURLException ignored) {

            }
        }

        return text;
    }

    /**
     * An empty subject becomes the localized no-subject text in parentheses; only a truly empty
     * string counts, so spaces alone are kept.
     */
    private String getSubject() {
        String subject = mEdSubject.getText().toString();
        String noSubject = "(" + getString(R.string.no_subject) + ")";
        subject = subject.equals("") ? noSubject : subject;
        Flog.d(TAG, "subject=" + subject);
        return subject;
    }

    /**
     * Maps the chips of one type to their email strings in chip order; the sender spinner value is
     * only logged.
     */
    private ArrayList<String> getRecipients(Message.RecipientType t) throws Exception {
        ArrayList<ContactChip> recipients = getListRecipientsByType(t);
        String sender = (String) mEdSender.getSelectedItem();
        Flog.d(TAG, "sendMail...:sender=" + sender + "_recipients=" + recipients.size());
        String address;
        ArrayList<String> arr = new ArrayList<>();
        for (int i = 0; i < recipients.size(); i++) {
            address = recipients.get(i).getEmail();
            Flog.d(TAG, "   address of recipient: " + address);
            arr.add(address);
        }
        return arr;
    }

    /**
     * TO, and any type other than CC or BCC, falls back to the To chips.
     */
    private ArrayList<ContactChip> getListRecipientsByType(Message.RecipientType type) {
        if (type == Message.RecipientType.CC) {
            return getListCcs();
        } else if (type == Message.RecipientType.BCC) {
            return getListBccs();
        }
        return getListRecipients();
    }

    /**
     * Always holds all three keys, each possibly mapped to an empty list.
     */
    private HashMap<Message.RecipientType, ArrayList<String>> getMapRecipients() throws Exception {
        HashMap<Message.RecipientType, ArrayList<String>> map = new HashMap<>();
        map.put(Message.RecipientType.TO, getRecipients(Message.RecipientType.TO));
        map.put(Message.RecipientType.CC, getRecipients(Message.RecipientType.CC));
        map.put(Message.RecipientType.BCC, getRecipients(Message.RecipientType.BCC));
        return map;
    }

    /**
     * One path per attachment in list order, null where an item has no path.
     */
    private String[] getAttachFiles() {
        String[] arr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = list.get(i).path;
        }
        return arr;
    }

    /**
     * Checks in order: at least one chip or typed text in some field; every To, Bcc and Cc chip
     * has a valid address; no leftover text in Cc, Bcc or To, since addText already turned valid
     * text into chips; a non-empty subject. Each failure shows a dialog unless one is already
     * showing, and returns false.
     */
    private boolean isInputValid() {

        ArrayList<ContactChip> listTos = getListRecipients();
        ArrayList<ContactChip> listCcs = getListCcs();
        ArrayList<ContactChip> listBccs = getListBccs();
        String toValue = mEdRecipient.getCurrentEditText().getText().toString();
        String ccValue = mEdCc.getCurrentEditText().getText().toString();
        String bccValue = mEdBcc.getCurrentEditText().getText().toString();

        if (!(listTos != null && listTos.size() > 0)) {
            if (!(listBccs != null && listBccs.size() > 0)) {

                if (!(listCcs != null && listCcs.size() > 0)) {
                    if (toValue.equalsIgnoreCase("")) {
                        if (ccValue.equalsIgnoreCase("")) {
                            if (bccValue.equalsIgnoreCase("")) {
                                String title = getString(R.string.cancel) + " " + getString(R.string.recipient);
                                String mess = getString(R.string.add_one_or_more_recipients_before_sending_your_message);

                                if (errorDialog != null && errorDialog.isShowing())
                                    return false;
                                errorDialog = UXUtils.showSimpleDialog(this, title, mess);

                                return false;
                            }
                        }
                    }
                }
            }
        }

        if (listTos != null && !checkEmailValid(listTos)) {
            String title = getString(R.string.invalid) + " " + getString(R.string.recipient);
            String mess = getString(R.string.one_or_more_of_the_recipients_you_provided_does_not_have_a_valid_email_address);

            if (errorDialog != null && errorDialog.isShowing())
                return false;
            errorDialog = UXUtils.showSimpleDialog(this, title, mess);

            return false;
        }

        if (listBccs != null && !checkEmailValid(listBccs)) {
            String title = getString(R.string.invalid) + " " + getString(R.string.recipient);
            String mess = getString(R.string.one_or_more_of_the_recipients_you_provided_does_not_have_a_valid_email_address);

            if (errorDialog != null && errorDialog.isShowing())
                return false;
            errorDialog = UXUtils.showSimpleDialog(this, title, mess);

            return false;
        }

        if (listCcs != null && !checkEmailValid(listCcs)) {
            String title = getString(R.string.invalid) + " " + getString(R.string.recipient);
            String mess = getString(R.string.one_or_more_of_the_recipients_you_provided_does_not_have_a_valid_email_address);

            if (errorDialog != null && errorDialog.isShowing())
                return false;
            errorDialog = UXUtils.showSimpleDialog(this, title, mess);

            return false;
        }

        if (ccValue.equalsIgnoreCase("")) {
            if (bccValue.equalsIgnoreCase("")) {
                if (toValue.equalsIgnoreCase("")) {
                } else {
                    String title = getString(R.string.invalid) + " " + getString(R.string.recipient);
                    String mess = getString(R.string.one_or_more_of_the_recipients_you_provided_does_not_have_a_valid_email_address);

                    if (errorDialog != null && errorDialog.isShowing())
                        return false;
                    errorDialog = UXUtils.showSimpleDialog(this, title, mess);

                    return false;
                }
            } else {
                String title = getString(R.string.invalid) + " " + getString(R.string.recipient);
                String mess = getString(R.string.one_or_more_of_the_recipients_you_provided_does_not_have_a_valid_email_address);

                if (errorDialog != null && errorDialog.isShowing())
                    return false;
                errorDialog = UXUtils.showSimpleDialog(this, title, mess);

                return false;
            }
        } else {
            String title = getString(R.string.invalid) + " " + getString(R.string.recipient);
            String mess = getString(R.string.one_or_more_of_the_recipients_you_provided_does_not_have_a_valid_email_address);

            if (errorDialog != null && errorDialog.isShowing())
                return false;
            errorDialog = UXUtils.showSimpleDialog(this, title, mess);

            return false;
        }


        // An empty subject asks for confirmation and returns false; the dialog's Send button calls
        // sendMail itself, and an exception from it is reported as an invalid recipient.
        if (mEdSubject.getText().toString().equals("")) {
            String title = getString(R.string.cancel) + " " + getString(R.string.subject);
            String mess = getString(R.string.send_your_message_without_a_subject) + "?";
            String onYes = getString(R.string.send);
            String onNo = getString(R.string.cancel);

            if (errorDialog != null && errorDialog.isShowing())
                return false;
            errorDialog = UXUtils.showSimpleDialog(this, title, mess, onYes, onNo, new UXUtils.OnDialogButtonListener() {
                @Override
                public void onYesSelected() {
                    try {
                        sendMail();
                    } catch (Exception e) {
                        String title = getString(R.string.invalid) + " " + getString(R.string.recipient);
                        String mess = getString(R.string.one_or_more_of_the_recipients_you_provided_does_not_have_a_valid_email_address);

                        UXUtils.showSimpleDialog(NewMessageActivity.this, title, mess);
                    }
                }

                @Override
                public void onNoSelected() {

                }
            });

            return false;
        }


        return true;
    }

    /**
     * The cast needs the field's selected chip list to be an ArrayList of ContactChip.
     */
    private ArrayList<ContactChip> getListRecipients() {
        return (ArrayList<ContactChip>) mEdRecipient.getSelectedChipList();
    }

    private ArrayList<ContactChip> getListCcs() {
        return (ArrayList<ContactChip>) mEdCc.getSelectedChipList();
    }

    private ArrayList<ContactChip> getListBccs() {
        return (ArrayList<ContactChip>) mEdBcc.getSelectedChipList();
    }

    /**
     * Returns false at the first chip whose email MailUtils rejects; an empty list passes.
     */
    private boolean checkEmailValid(ArrayList<ContactChip> list) {
        for (Person address : list) {
            if (!MailUtils.isAddressValid(address.getEmail())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Last dialog shown by isInputValid, kept so a repeated tap does not stack another while it is
     * showing.
     */
    private Dialog errorDialog = null;

    /**
     * Flips isMoreOpen, turns the arrow to match and shows or hides the Cc and Bcc rows together.
     */
    public void toggleMoreRecipient() {
        isMoreOpen = !isMoreOpen;

        UXUtils.flipVerticallyView(mBtnMoreRecipient, isMoreOpen);
        int state = isMoreOpen ?
                View.VISIBLE :
                View.GONE;
        mViewFocusCc.setVisibility(state);
        mViewFocusBcc.setVisibility(state);
    }

    /**
     * Hides the progress dialog and shows a long toast built from the send label and successful or
     * unsuccessful; the application context keeps the toast independent of this activity.
     */
    public void OnSuccess(final boolean success) {
        hideDialog();
        String flag = success ?
                "successful" :
                "unsuccessful";
        String s = getString(R.string.send) + " " + getString(flag.equals("successful") ? R.string.successful : R.string.unsuccessful);
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    /**
     * May be called off the main thread, so the toast is posted to the main looper; the
     * application context lets it show after the activity has finished.
     */
    @Override
    public void OnSaveDraftSuccess() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Toast.makeText(getApplicationContext(), getString(R.string.save_draft) + " " + getString(R.string.successful), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Draft failures get the save-draft toast on the main thread; any other error closes the
     * progress dialog.
     */
    @Override
    public void OnError(Exception e) {
        e.printStackTrace();
        AppUtils.showError(e.getMessage());
        if (e instanceof SaveDraftTask.SaveDraftError) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::toastSaveToDraftFailed);
        } else {
            hideDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown lets an already queued data binding task finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    private ProgressDialog dialog = null;

    /**
     * Builds the progress dialog so neither back nor a touch outside dismisses it; it closes
     * through hideDialog.
     */
    private void initDialog() {
        dialog = AppUtils.getBuilderProgressDialog(this);
        // consume the back key release so the dialog stays open
        dialog.setOnKeyListener((dialogInterface, keyCode, event) ->
                keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
        dialog.setCanceledOnTouchOutside(false);
    }

    private void showDialog() {
        if (dialog != null) {
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
        }
    }

    /**
     * Changes the text only while the dialog is showing.
     */
    private void updateDialog(String mess) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        dialog.setMessage(mess);
    }

    private void hideDialog() {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        dialog.dismiss();
    }

    private boolean mBound = false;
    /**
     * Holds the bound LoadingService; onServiceDisconnected clears mBound but keeps mService, so
     * callers test both.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to LoadingService; cast the IBinder and get the service instance
            LoadingService.LocalBinder binder = (LoadingService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Unbinds only if a connection was made, pairing with bindService in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            unbindService(mConnection);
        }
    }

    /**
     * Spinner adapter that colors the selected-item view by theme: text white or black, and the
     * iv_more_spinner arrow white or the app color. Only getView is overridden, so drop-down rows
     * keep ArrayAdapter's own handling with the resource set in configSpinner.
     */
    private class CustomArrayAdapter<T extends Object> extends ArrayAdapter<T> {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final int resource;
        private final int mFieldId;

        public CustomArrayAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull T[] objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
            mInflater = LayoutInflater.from(context);
            this.resource = resource;
            mFieldId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            TextView text;

            // Reuses the recycled row when one is given.
            if (convertView == null) {
                view = mInflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;

            try {
                // A field id of 0 treats the row itself as the TextView; a failed cast becomes
                // IllegalStateException, and a missing field a RuntimeException naming the id.
                if (mFieldId == 0) {
                    //  If no custom field is assigned, assume the whole resource is a TextView
                    text = (TextView) view;
                } else {
                    //  Otherwise, find the TextView field within the layout
                    text = view.findViewById(mFieldId);
                    ImageView imgMore = view.findViewById(R.id.iv_more_spinner);
                    if (imgMore != null) {
                        if (isDarkTheme) {
                            imgMore.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        } else {
                            UXUtils.applyColor(NewMessageActivity.this, imgMore);
                        }
                    }
                    if (text == null) {
                        throw new RuntimeException("Failed to find view with ID "
                                + mContext.getResources().getResourceName(mFieldId)
                                + " in item layout");
                    }
                }
            } catch (ClassCastException e) {
                Flog.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            T item = getItem(position);
            // Char sequences are shown as they are, other items through toString; a null item
            // leaves the earlier text in a recycled row.
            if (item != null) {
                if (item instanceof CharSequence) {
                    text.setText((CharSequence) item);
                } else {
                    text.setText(item.toString());
                }
            }

            text.setTextColor(isDarkTheme ? Color.WHITE : Color.BLACK);

            return view;
        }
    }
}
