/*
 * Builds and drives the app's navigation drawer: a header showing the main account and up to two
 * shortcut logos, a panel of mail folders plus fixed entries, and an account list that the header
 * shows in place of the folder panel. The constructor looks up views on the host activity, wires
 * clicks and the account adapter, and fills the header; the host then supplies accounts through
 * setData and folders through doGetListAvaiFolders. mListUsers holds the account order: index 0 is
 * the main account, 1 and 2 feed the shortcut logos, and each switch reorders it together with the
 * application's account list. Taps are reported through NavigationListener, and one debounce
 * timestamp covers the header, the logos, the add button and the drawer rows.
 */
package com.dallavan.app.mail.mailclient.utils.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailException;
import com.dallavan.app.mail.lib_mail.MessageManager;
import com.dallavan.app.mail.mailclient.GlideApp;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.activities.LoginActivity;
import com.dallavan.app.mail.mailclient.activities.MainActivity;
import com.dallavan.app.mail.mailclient.model.ItemInboxNav;
import com.dallavan.app.mail.mailclient.model.ItemOtherMail;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.utils.AnimUtils;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.Folder;

/**
 * Also acts as the click listener for the header, the three account logos and the add-account
 * button, and onClick dispatches on the view id.
 */
public class NavigationHelper implements View.OnClickListener {
    private static final String TAG = "NavigationHelper";
    /**
     * Account order shown by the drawer: index 0 is the main account in the header, indexes 1 and
     * 2 feed the shortcut logos, and the adapter lists every entry while hiding row 0.
     */
    public ArrayList<ItemOtherMail> mListUsers = new ArrayList<>();
    /**
     * Last folder list drawn by addListViewInboxes, replaced on each call.
     */
    public ArrayList<ItemInboxNav> items = new ArrayList<>();
    private AppCompatActivity mActivity = null;
    private Resources mResources = null;
    private DrawerLayout drawerLayout;
    private ViewGroup mHeaderNav;
    private ImageView mIvMore;
    private CircleImageView mIvLogoMain, mIvLogoSub1, mIvLogoSub2;
    /**
     * Shared by onClick and both kinds of drawer row, so a tap on any of them is dropped if it
     * comes within TIME_THRESHOLD_BETWEEN_TWO_CLICKS milliseconds of the previous accepted one.
     */
    private long mLastClickTime = 0;
    private ViewGroup mBtnAddAccount;
    private ViewGroup mContainerAccount;
    private TextView mTvUsername, mTvEmail;
    /**
     * True while the account list is shown in place of the folder panel; only toggleMore flips it.
     */
    private boolean mIsMoreOpen = false;
    private NavigationListener mListener = null;
    /**
     * Maps each row's tag (icon resource id concatenated with the label) to its view so the
     * highlight can be moved; a later row with the same icon and label replaces the earlier entry.
     */
    private HashMap<String, View> mListInboxes = new HashMap<>();
    private RecyclerView mRvAccounts = null;
    private AccountAdapter mAccountAdapter = null;
    /**
     * Tag of the highlighted row; the empty string means no row is highlighted, since real tags
     * always begin with the icon id.
     */
    private String mLastTagSelected = "";
    private ImageView mIvAddAccount = null;
    private TextView mTvAddAccount = null;
    private ViewGroup mParentContainerInbox;
    private ViewGroup mContainerInbox;
    /**
     * Nested container that holds only the folder rows; addViewGroup creates it, and it is emptied
     * and refilled whenever the folders are redrawn.
     */
    private LinearLayout mContainerGenericInbox;

    public NavigationHelper(AppCompatActivity activity) {
        this.mActivity = activity;
        mResources = activity.getResources();

        // initViews must run first because setClicks, setViews and setInfoEmail all use the views
        // it looks up; mListUsers is still empty here, so setInfoEmail only sets the shortcut
        // logos' visibility.
        initViews();
        setClicks();
        setViews();
        setInfoEmail();

    }

    /**
     * Turns folders into drawer items in array order, dropping each folder whose default category
     * parses to null; unlike addItemAvaiFolder, it does not sort.
     */
    public static ArrayList<ItemInboxNav> getListItemInbox(Context context, Folder[] folders) {
        ArrayList<ItemInboxNav> list = new ArrayList<>();
        for (int index = 0; index < folders.length; index++) {
            Folder itemFolder = folders[index];
            MessageManager.CATEGORY category = MessageManager.parseDefaultFolder(itemFolder);
            if (category == null) continue;
            list.add(modelToItemNavigation(context, category, itemFolder));
        }

        return list;
    }

    /**
     * The folder's full name becomes the item's identifier, the category picks the icon and label,
     * and the description starts empty.
     */
    private static ItemInboxNav modelToItemNavigation(Context context, MessageManager.CATEGORY category, Folder folder) {

        String name = folder.getName();
        String fullName = folder.getFullName();
        int icon = getIconFromCategory(category);
        String label = getLabelFromCategory(context, category, name);
        return new ItemInboxNav(fullName, icon, label, "").setCategory(category);
    }

    private static String getLabelFromCategory(Context context, MessageManager.CATEGORY category, String name) {
        // Without a context no string resource can be resolved, so the raw folder name is used.
        if (context == null) return name;
        switch (category) {
            case INBOX:
                return context.getString(R.string.inbox);
            case STARRED:
                return context.getString(R.string.starred);
            case ALL_MAIL:
                return context.getString(R.string.allmail);
            case SENT:
                return context.getString(R.string.sent);
            case DRAFT:
                return context.getString(R.string.draft);
            case FLAGGED:
                return context.getString(R.string.flagged);
            case TRASH:
                return context.getString(R.string.trash);
            case SPAM:
                return context.getString(R.string.spam);
            case IMPORTANT:
                return context.getString(R.string.important);
        }
        // Categories not listed above keep the folder's own name as their label.
        return name;
    }

    private static int getIconFromCategory(MessageManager.CATEGORY category) {
        switch (category) {
            case INBOX:
                return R.drawable.ic_inbox;
            case STARRED:
                return R.drawable.ic_starred;
            case ALL_MAIL:
                return R.drawable.ic_read;
            case SENT:
                return R.drawable.ic_send;
            case DRAFT:
                return R.drawable.ic_draft;
            case FLAGGED:
                return R.drawable.ic_flagged;
            case TRASH:
                return R.drawable.ic_delete;
            case SPAM:
                return R.drawable.ic_spam;
            case IMPORTANT:
                return R.drawable.ic_important;
        }
        // Any other category gets the generic folder icon.
        return R.drawable.ic_folder;
    }

    /**
     * Compares the stored account type with each provider's Mail.MAIL name; type must be non-null,
     * and an unmatched type gets the generic logo.
     */
    public static int getIconFromAccount(String type) {
        if (type.equals(Mail.MAIL.HOTMAIL.toString()))
            return R.drawable.ic_hotmail;
        else if (type.equals(Mail.MAIL.GMAIL.toString()))
            return R.drawable.ic_google;
        else if (type.equals(Mail.MAIL.OUTLOOK.toString()))
            return R.drawable.ic_outlook;
        else if (type.equals(Mail.MAIL.YAHOO.toString()))
            return R.drawable.ic_yahoo;

        return R.drawable.ic_other;
    }

    private void setViews() {
        // Vertical account list, not reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayout.VERTICAL, false);
        mRvAccounts.setLayoutManager(layoutManager);
        mAccountAdapter = new AccountAdapter();
        mRvAccounts.setAdapter(mAccountAdapter);
        // Applies the current theme to the account panel and the add-account button once the
        // adapter is attached.
        setColors();
    }

    private void setClicks() {
        mHeaderNav.setOnClickListener(this);
        mIvLogoMain.setOnClickListener(this);
        mIvLogoSub1.setOnClickListener(this);
        mIvLogoSub2.setOnClickListener(this);
        mBtnAddAccount.setOnClickListener(this);
    }

    private void initViews() {

        // Every lookup goes through the activity, so its layout must contain all of these ids.
        drawerLayout = mActivity.findViewById(R.id.drawer);
        mHeaderNav = mActivity.findViewById(R.id.header_nav);
        mIvLogoMain = mActivity.findViewById(R.id.logo_main);
        mIvLogoSub1 = mActivity.findViewById(R.id.logo_sub_one);
        mIvLogoSub2 = mActivity.findViewById(R.id.logo_sub_two);
        mIvMore = mActivity.findViewById(R.id.iv_arrow);
        mTvUsername = mActivity.findViewById(R.id.tv_username);
        mTvEmail = mActivity.findViewById(R.id.tv_email);

        mContainerAccount = mActivity.findViewById(R.id.container_accounts_nav);
        mRvAccounts = mActivity.findViewById(R.id.rv_other_accounts);
        mBtnAddAccount = mActivity.findViewById(R.id.btn_add_other_account_nav);
        mIvAddAccount = mActivity.findViewById(R.id.iv_add_other_account);
        mTvAddAccount = mActivity.findViewById(R.id.tv_add_other_account);

        mParentContainerInbox = mActivity.findViewById(R.id.parent_container_inboxes_nav);
        mContainerInbox = mActivity.findViewById(R.id.container_inboxes_nav);
        // Builds the drawer body inside mContainerInbox, including the nested folder container.
        initGenericViews();
    }

    /**
     * Moves the highlight from the previously selected row to the row with the given tag, and
     * reselecting the same tag does nothing. The tag must be registered in mListInboxes, which
     * addViewNav does for every row it builds.
     */
    private void setClickedItemBg(String tag) {
        if (mLastTagSelected.equals(tag)) return;
        View lastView = mListInboxes.get(mLastTagSelected);
        // The theme is read on each call, so highlight colours follow the current preference.
        int currentStyle = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
        boolean isDarkTheme = currentStyle == Contants.THEME_STYLE_DARK;
        if (lastView != null)
            lastView.setBackgroundColor((isDarkTheme ? ContextCompat.getColor(mActivity, R.color.colorThemeDarkLighter) : Color.WHITE));
        // Example: selecting "Sent" while "Inbox" is highlighted repaints the inbox row with the
        // plain background and the sent row with the highlight colour.
        mListInboxes.get(tag).setBackgroundColor(ContextCompat.getColor(mActivity, (isDarkTheme ? R.color.colorThemeDark : R.color.colorOver)));
        mLastTagSelected = tag;

    }

    /**
     * Returns quietly when the folder container no longer exists, as after destroy.
     */
    private void addListViewInboxes(ArrayList<ItemInboxNav> items) {
        if (mContainerGenericInbox == null) return;
        // Old folder rows are removed before drawing, so repeated calls do not stack duplicates.
        mContainerGenericInbox.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            ItemInboxNav item = items.get(i);
            addViewNav(mContainerGenericInbox, item);
        }
        this.items = items;
        // The outer container's height changes with the number of folder rows, so it is asked to
        // lay out again.
        mContainerInbox.requestLayout();
    }

    /**
     * Layout order: divider, mailbox header, empty folder container, divider, Unread, Attachments,
     * divider, other header, then Settings, Rate, Feedback and About.
     */
    private void initGenericViews() {
        mContainerInbox.removeAllViews();
        addLine(mContainerInbox);
        addHeaderText(mContainerInbox, mActivity.getString(R.string.mail_boxes));
        addViewGroup();
        addLine(mContainerInbox);
        ItemInboxNav unread = new ItemInboxNav(R.drawable.ic_email, mActivity.getString(R.string.unread), "");
        // Unread and Attachments use addViewNav so they can hold the highlight; the four entries
        // below use addViewNavNoSelected and never keep it.
        addViewNav(mContainerInbox, unread);
        ItemInboxNav attachments = new ItemInboxNav(R.drawable.ic_attach, mActivity.getString(R.string.attachments), "");
        addViewNav(mContainerInbox, attachments);

        addLine(mContainerInbox);

        addHeaderText(mContainerInbox, mActivity.getString(R.string.others));
        ItemInboxNav settings = new ItemInboxNav(R.drawable.ic_settings, mActivity.getString(R.string.setting), "");
        addViewNavNoSelected(mContainerInbox, settings);
        ItemInboxNav rate = new ItemInboxNav(R.drawable.ic_rates, mActivity.getString(R.string.rate), "");
        addViewNavNoSelected(mContainerInbox, rate);
        ItemInboxNav feedback = new ItemInboxNav(R.drawable.ic_feedback, mActivity.getString(R.string.feed_back), "");
        addViewNavNoSelected(mContainerInbox, feedback);
        ItemInboxNav about = new ItemInboxNav(R.drawable.ic_about, mActivity.getString(R.string.about), "");
        addViewNavNoSelected(mContainerInbox, about);
    }

    /**
     * Creates the nested folder container and stores it in mContainerGenericInbox, which
     * addListViewInboxes fills later.
     */
    private void addViewGroup() {
        mContainerGenericInbox = new LinearLayout(mActivity);
        mContainerGenericInbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContainerGenericInbox.setOrientation(LinearLayout.VERTICAL);
        mContainerInbox.addView(mContainerGenericInbox);
    }

    private void addHeaderText(ViewGroup parent, String text) {
        TextView textView = new TextView(mActivity);
        textView.setText(text);
        AppUtils.setTextSize(textView, R.dimen.font_size_normal);
        textView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorBrow));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        layoutParams.setMargins((int) mResources.getDimension(R.dimen.margin_large_size), 0, 0, (int) mResources.getDimension(R.dimen.margin_small_size));
        textView.setLayoutParams(layoutParams);
        parent.addView(textView);
    }

    private void addLine(ViewGroup parent) {

        View view = LayoutInflater.from(mActivity).inflate(R.layout.view_line, parent, false);

        // A height of 1 is one pixel, which gives a hairline divider across the full width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(0, 0, 0, (int) mResources.getDimension(R.dimen.margin_small_size));
        view.setLayoutParams(layoutParams);
        parent.addView(view);
    }

    /**
     * Builds a selectable row: clicks go to handleClickOnItemNav, and the row is registered under
     * its tag so setClickedItemBg can find it.
     */
    private void addViewNav(ViewGroup parent, ItemInboxNav item) {
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.item_inbox_nav, parent, false);

        ImageView ivIcon = itemView.findViewById(R.id.iv_icon);
        TextView tvLabel = itemView.findViewById(R.id.tv_label);
        TextView tvDescribe = itemView.findViewById(R.id.tv_describe);
        GlideApp.with(parent.getContext()).load(item.icon).into(ivIcon);
        tvLabel.setText(item.label);
        tvDescribe.setText(item.describe);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickOnItemNav(item);
            }
        });

        // int plus String concatenates, so an icon id of 7 with the label "Sent" gives the tag
        // "7Sent".
        String tag = item.icon + item.label;

        int currentStyle = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
        boolean isDarkTheme = currentStyle == Contants.THEME_STYLE_DARK;
        int color = ContextCompat.getColor(mActivity, R.color.colorDarkBrow);


        // Starts with the plain background for the current theme; only an inbox row is then
        // highlighted.
        itemView.setBackgroundColor((isDarkTheme ? ContextCompat.getColor(mActivity, R.color.colorThemeDarkLighter) : Color.WHITE));
        // The inbox row is highlighted when built and recorded as selected, so each redraw of the
        // folders reselects the inbox.
        if (item.icon == R.drawable.ic_inbox) {
            itemView.setBackgroundColor(ContextCompat.getColor(mActivity, (isDarkTheme ? R.color.colorThemeDark : R.color.colorOver)));
            mLastTagSelected = tag;
        }
        tvLabel.setTextColor((isDarkTheme ? Color.WHITE : color));
        tvDescribe.setTextColor((isDarkTheme ? Color.WHITE : color));

        // SRC_IN tints the icon's opaque pixels with the text colour.
        ivIcon.setColorFilter((!isDarkTheme ? color : Color.WHITE), PorterDuff.Mode.SRC_IN);

        parent.addView(itemView);
        mListInboxes.put(tag, itemView);
    }

    /**
     * Builds a row that reports its click but clears any highlight instead of taking it.
     */
    private void addViewNavNoSelected(ViewGroup parent, ItemInboxNav item) {
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.item_inbox_nav, parent, false);

        ImageView ivIcon = itemView.findViewById(R.id.iv_icon);
        TextView tvLabel = itemView.findViewById(R.id.tv_label);
        TextView tvDescribe = itemView.findViewById(R.id.tv_describe);
        GlideApp.with(parent.getContext()).load(item.icon).into(ivIcon);
        tvLabel.setText(item.label);
        tvDescribe.setText(item.describe);
        int currentStyle = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
        // Captured when the row is built, so the click handler below uses the theme that was
        // active then.
        final boolean isDarkTheme = currentStyle == Contants.THEME_STYLE_DARK;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same debounce and listener call as handleClickOnItemNav.
                if (item != null) {
                    if ((SystemClock.elapsedRealtime() - mLastClickTime) < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (mListener != null) mListener.onItemInboxNavClicked(item);
                    String tag = item.icon + item.label;
                    // Clears the selected row's highlight and sets the tag to empty, so no row
                    // stays highlighted; if this row's tag is already the selected one, nothing
                    // changes.
                    if (!mLastTagSelected.equals(tag)) {
                        View lastView = mListInboxes.get(mLastTagSelected);
                        if (lastView != null)
                            lastView.setBackgroundColor(ContextCompat.getColor(mActivity, (isDarkTheme ? R.color.colorThemeDarkLighter : android.R.color.white)));
                        mLastTagSelected = "";
                    }
                }
            }
        });

        int color = ContextCompat.getColor(mActivity, R.color.colorDarkBrow);

        itemView.setBackgroundColor((isDarkTheme ? ContextCompat.getColor(mActivity, R.color.colorThemeDarkLighter) : Color.WHITE));


        String tag = item.icon + item.label;

        // Only an inbox-icon row takes the initial highlight here; the four entries built by
        // initGenericViews use other icons.
        if (item.icon == R.drawable.ic_inbox) {
            itemView.setBackgroundColor(ContextCompat.getColor(mActivity, (isDarkTheme ? R.color.colorThemeDark : R.color.colorOver)));
            mLastTagSelected = tag;
        }
        tvLabel.setTextColor((isDarkTheme ? Color.WHITE : color));
        tvDescribe.setTextColor((isDarkTheme ? Color.WHITE : color));

        ivIcon.setColorFilter((!isDarkTheme ? color : Color.WHITE), PorterDuff.Mode.SRC_IN);

        parent.addView(itemView);
        mListInboxes.put(tag, itemView);
    }

    /**
     * Applies the debounce, then notifies the listener before moving the highlight to the tapped
     * row.
     */
    private void handleClickOnItemNav(ItemInboxNav nav) {
        if (nav != null) {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (mListener != null) mListener.onItemInboxNavClicked(nav);
            String tag = nav.icon + nav.label;
            setClickedItemBg(tag);
        }
    }

    @Override
    public void onClick(View v) {
        // elapsedRealtime counts milliseconds since boot and is not affected by wall-clock
        // changes, so clock adjustments do not disturb the debounce.
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        // Created for each accepted click but used only by the two shortcut-logo cases, where
        // AnimUtils.swap receives it.
        OnEndAnimationListener onEndAnimationListener = new OnEndAnimationListener() {
            @Override
            public void onAnimationEnd() {
                handleClickOnUser();
            }
        };
        switch (v.getId()) {
            case R.id.header_nav:
            case R.id.logo_main:
                // The header and the main logo both switch between the folder panel and the
                // account list.
                toggleMore();
                break;
            case R.id.logo_sub_one:
                AnimUtils.swap(mIvLogoSub1, mIvLogoMain, onEndAnimationListener);
                // The list is reordered right after the animation starts; the animation's end
                // callback then closes the drawer and reports the account at index 0.
                switchShortcutUser(1);
                break;
            case R.id.logo_sub_two:
                AnimUtils.swap(mIvLogoSub2, mIvLogoMain, onEndAnimationListener);
                switchShortcutUser(2);
                break;
            case R.id.btn_add_other_account_nav:
                Intent intent = new Intent(mActivity, LoginActivity.class);
                // The extra marks the add-account case for the login screen; the cast requires the
                // host to be MainActivity, whose isStart flag is cleared before launch.
                intent.putExtra("EXTRA_ADD_ACCOUNT", true);
                ((MainActivity) mActivity).isStart = false;
                mActivity.startActivity(intent);
                break;
        }
    }

    /**
     * Flips the arrow and swaps the panels, showing the account list while mIsMoreOpen is true. It
     * reads index 0 of mListUsers, so setData must have supplied at least one account.
     */
    private void toggleMore() {
        mIsMoreOpen = !mIsMoreOpen;
        UXUtils.flipVerticallyView(mIvMore, mIsMoreOpen);
        displayLayout(!mIsMoreOpen);
        // log the current main user
        ItemOtherMail curMain = mListUsers.get(0);
        Flog.d(TAG, "curMain: email=" + curMain.getEmail() + "_user=" + curMain.getUser());


    }

    /**
     * true shows the folder panel and hides the account list, false does the opposite, so exactly
     * one of the two is visible.
     */
    private void displayLayout(boolean isMainUser) {
        mParentContainerInbox.setVisibility((isMainUser ? View.VISIBLE : View.GONE));
        mContainerAccount.setVisibility((isMainUser ? View.GONE : View.VISIBLE));
    }

    /**
     * Unread counts start at 0, and the drawer goes back to the folder panel.
     */
    public void setData(ArrayList<UserWrapper> listUserWrapper) {
        // Rebuilds the list from scratch, so removed accounts disappear and the order follows the
        // given list.
        mListUsers.clear();
        for (int index = 0; index < listUserWrapper.size(); index++) {
            // Each wrapper is read through its User type.
            User user = listUserWrapper.get(index);
            ItemOtherMail item = new ItemOtherMail(user.getEmail(), user.getPass());
            item.numOfInbox = 0;
            item.photoUrl = user.getPhotoUrl();
            // The provider logo is the fallback when the photo cannot be shown.
            item.logo = getIconFromAccount(user.getType());
            item.setConfig(user.getConfig());
            item.setType(user.getType());
            item.setId(user.getId());
            // Assigns the user's folder list by reference, so both objects share the same list.
            item.folders = user.folders;

            Flog.d(TAG, "aaaaccount2=" + user.getUser());

            item.setUser(user.getUser());
            mListUsers.add(item);
        }
        // The adapter, header and panel are refreshed once the whole list is rebuilt.
        mAccountAdapter.notifyDataSetChanged();
        setInfoEmail();
        displayLayout(true);
    }

    /**
     * One account hides both shortcut logos and two accounts show only the first; sizes 0 and 3 or
     * more reach the last branch and show both.
     */
    private void setShortcutUser() {
        if (mListUsers.size() == 1) {
            mIvLogoSub1.setVisibility(View.GONE);
            mIvLogoSub2.setVisibility(View.GONE);
        } else if (mListUsers.size() == 2) {
            mIvLogoSub1.setVisibility(View.VISIBLE);
            mIvLogoSub2.setVisibility(View.GONE);
        } else {
            mIvLogoSub1.setVisibility(View.VISIBLE);
            mIvLogoSub2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the tapped account the main one and moves the old main account to index 1. Example
     * with [A, B, C] and position 2: C becomes main, A moves to 1 and B to 2, giving [C, A, B];
     * with position 1 the result is a plain swap of A and B.
     */
    private void switchUser(int position) {
        if (mListUsers.size() <= 1) return;
        ItemOtherMail curMain = mListUsers.get(0);
        ItemOtherMail curSubOne = mListUsers.get(1);
        ItemOtherMail newMain = mListUsers.get(position);
        mListUsers.set(0, newMain);
        mListUsers.set(position, curSubOne);
        mListUsers.set(1, curMain);

        // The application's account list receives the same moves, so both orders stay aligned.
        swapAccounts(position, true);

        mAccountAdapter.notifyDataSetChanged();
        setInfoEmail();
        // Unlike the shortcut path, this reports the new main account at once rather than when an
        // animation ends.
        handleClickOnUser();
    }

    /**
     * Swaps the main account with shortcut 1 or 2, and a position with no account is ignored.
     * Example: [A, B, C] with position 2 gives [C, B, A].
     */
    private void switchShortcutUser(int position) {
        if (position >= mListUsers.size()) return;
        ItemOtherMail curMain = mListUsers.get(0);
        ItemOtherMail curSub = mListUsers.get(position);
        mListUsers.set(0, curSub);
        mListUsers.set(position, curMain);

        swapAccounts(position, false);

        mAccountAdapter.notifyDataSetChanged();
        ItemOtherMail newMain = mListUsers.get(0);
        // Only the header text is updated here; the logo images are not reloaded.
        mTvEmail.setText(newMain.getEmail());
        mTvUsername.setText(newMain.getUser());

    }

    /***
     * Applies the same reordering as mListUsers to the application's account list.
     *
     * @param position : index of the account that becomes the main one
     * @param isUser: true rotates positions 0, 1 and position like switchUser; false swaps 0 and position
     */
    private void swapAccounts(int position, boolean isUser) {


        // Both branches read index 0 and position, and the isUser branch also reads index 1, so
        // the application list must hold at least position plus one entries, matching mListUsers.
        ArrayList<UserWrapper> listAccounts = MainApplication.getInstance().getListAccounts();
        if (isUser) {
            UserWrapper currentMain = listAccounts.get(0);
            UserWrapper currentSub = listAccounts.get(1);
            UserWrapper newMain = listAccounts.get(position);
            listAccounts.set(0, newMain);
            listAccounts.set(position, currentSub);
            listAccounts.set(1, currentMain);
        } else {
            UserWrapper currentMain = listAccounts.get(0);
            listAccounts.set(0, listAccounts.get(position));
            listAccounts.set(position, currentMain);
        }

        Flog.d(TAG, "current user : " + MainApplication.getInstance().getCurrentAccount());
    }

    /**
     * Closes the drawer first, then passes the account at index 0 to the listener.
     */
    private void handleClickOnUser() {
        closeNavigationLayout();
        ItemOtherMail user = mListUsers.get(0);
        if (mListener != null) mListener.onUserSelected(user);
    }

    /**
     * The header text and main logo come from index 0, and the two shortcut logos from indexes 1
     * and 2 when present; with one or two accounts, setShortcutUser then hides the unused logos.
     */
    private void setInfoEmail() {
        if (mListUsers.size() > 0) {
            ItemOtherMail item = mListUsers.get(0);
            mTvEmail.setText(item.getEmail());
            mTvUsername.setText(item.getUser());
            displayPhotoFromUrl(mIvLogoMain, item.photoUrl, item.logo);
        }
        if (mListUsers.size() > 1) {
            ItemOtherMail item = mListUsers.get(1);
            displayPhotoFromUrl(mIvLogoSub1, item.photoUrl, item.logo);

        }
        if (mListUsers.size() > 2) {
            ItemOtherMail item = mListUsers.get(2);
            displayPhotoFromUrl(mIvLogoSub2, item.photoUrl, item.logo);
        }

        setShortcutUser();
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public NavigationHelper setListener(NavigationListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Releases views, state and the listener; no other method should be called afterwards, because
     * they read these fields.
     */
    public void destroy() {
        mActivity = null;
        mResources = null;
        mIvLogoMain = null;
        mIvLogoSub1 = null;
        mIvLogoSub2 = null;
        mIvMore = null;
        mHeaderNav = null;
        mContainerAccount = null;
        if (mContainerInbox != null) mContainerInbox.removeAllViews();
        mContainerInbox = null;
        mBtnAddAccount = null;
        mParentContainerInbox = null;
        if (mContainerGenericInbox != null) mContainerGenericInbox = null;
        mTvUsername = null;
        mTvEmail = null;
        mLastClickTime = 0L;
        mListener = null;
        mIsMoreOpen = false;
        if (mListUsers != null) {
            mListUsers.clear();
            mListUsers = null;
        }
        if (mListInboxes != null) {
            mListInboxes.clear();
            mListInboxes = null;
        }
        mRvAccounts = null;
        mAccountAdapter = null;
        mLastTagSelected = null;
    }

    /**
     * Replaces the user's folder list: it clears the list, drops folders without a default
     * category, sorts the rest by category and appends each converted item through
     * AppUtils.addFoldersToUser.
     */
    public void addItemAvaiFolder(User user, Folder[] folders) {
        user.folders.clear();
        folders = sortFolder(folders);
        for (int i = 0; i < folders.length; i++) {
            Folder folder = folders[i];
            MessageManager.CATEGORY category = MessageManager.parseDefaultFolder(folder);
            if (category == null) continue;
            ItemInboxNav item = modelToItemNavigation(mActivity, category, folder);
            AppUtils.addFoldersToUser(item, user);

        }
    }

    /**
     * Logs each folder's category ordinal followed by an underscore, for example "0_3_5_", and
     * skips folders without a category.
     */
    private void debugFolders(Folder[] folders) {
        String log = "";
        for (int i = 0; i < folders.length; i++) {
            Folder folder = folders[i];
            MessageManager.CATEGORY category = MessageManager.parseDefaultFolder(folder);
            if (category == null) continue;
            log += category.ordinal()+"_";
        }
        Flog.d(TAG, "oridinal="+ log);
    }

    /**
     * Bubble sort by category ordinal. The flag starts true and turns false on any swap, so a pass
     * with no swaps ends the loop. Example ordinals [3, 1, 2]: the first pass swaps twice to reach
     * [1, 2, 3], and the second pass swaps nothing and breaks.
     */
    private Folder[] sortFolder(Folder[] folders) {
        // Filtering first means both folders being compared normally have a category.
        folders = removeNull(folders);
        int n = folders.length;
        Folder temp;
        for (int i = 0; i < n; i++) {
            boolean swapped = true;
            for (int j = 1; j < (n - i); j++) {
                MessageManager.CATEGORY categoryItemLeft = MessageManager.parseDefaultFolder(folders[j - 1]);
                MessageManager.CATEGORY categoryItemRight = MessageManager.parseDefaultFolder(folders[j]);
                if (categoryItemLeft!= null && categoryItemRight != null && categoryItemLeft.ordinal() > categoryItemRight.ordinal()) {
                    temp = folders[j - 1];
                    folders[j - 1] = folders[j];
                    folders[j] = temp;
                    swapped = false;
                }
            }
            if (swapped) break;
        }
        return folders;
    }

    /**
     * Keeps only folders whose default category is not null, in their original order.
     */
    private Folder[] removeNull(Folder[] folders) {
        ArrayList<Folder> listTemp = new ArrayList<>();
        for (int i = 0; i < folders.length; i++) {
            Folder folder = folders[i];
            if (MessageManager.parseDefaultFolder(folder) != null)
                listTemp.add(folder);
        }
        return listTemp.toArray(new Folder[listTemp.size()]);
    }


    /**
     * Shows the folders cached on the user at once, then fetches the server's list in the
     * background and redraws from it. Any exception during setup is printed and swallowed.
     */
    public void doGetListAvaiFolders(User user) {
        try {
            if (user == null || user.getMail() == null) return;
            // Clears the old rows even when nothing is cached, so such an account shows an empty
            // folder area until the fetch completes.
            if (mContainerGenericInbox != null) mContainerGenericInbox.removeAllViews();
            if (!user.folders.isEmpty()) {
                Flog.d(TAG, "Folder : " + user.getFolder());
                addListViewInboxes(AppUtils.getInboxNav(user));
            }

            // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
            // default serial executor.
            new AsyncTask<Mail, Void, Folder[]>() {
                // Failure counter shared by the recursive retries of this task instance.
                private int count = 0;

                @Override
                protected Folder[] doInBackground(Mail... mails) {
                    // The execute call below passes exactly one Mail; any other count gives null
                    // and no redraw.
                    if (mails.length != 1) return null;

                    Folder[] folders = null;
                    Mail mail = null;
                    try {
                        // Each attempt opens its own connection, which its finally block closes.
                        mail = mails[0].newConnect();

                        folders = mail.getListAvailableFolders();

                    } catch (Exception e) {
                        // The first failure sets count to 1 and the second to 2, and the third
                        // sets 3 and stops, so null is returned after three failed attempts.
                        count++;

                        // retry up to three attempts in total
                        if (count < 3) {
                            folders = doInBackground(mails);
                        }
                    } finally {
                        // Runs after any retry made in the catch block, so a connection opened by
                        // a failed attempt is closed only once the retries below it return.
                        if (mail != null)
                            try {
                                mail.disconnect();
                            } catch (MailException e) {
                                e.printStackTrace();
                            }
                    }

                    return folders;
                }

                @Override
                protected void onPostExecute(Folder[] folders) {
                    // Runs on the main thread; a null or empty result leaves the cached rows in
                    // place.
                    if (folders != null && folders.length > 0) {

                        // The user's folders are rebuilt first, because the row list is derived
                        // from them.
                        addItemAvaiFolder(user, folders);
                        addListViewInboxes(AppUtils.getInboxNav(user));
                        // The updated user is saved on the SQL executor, keeping database work off
                        // the main thread; failures there are only printed.
                        SQLThread.serviceSQL.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SQLUtils.updateUser(user);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.getMail());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when it closed an open drawer, and false when the drawer was already
     * closed or is missing.
     */
    public boolean closeNavigationLayout() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }
        return false;
    }

    /**
     * Opens the drawer only if it is closed.
     */
    public void openNavigationBar() {
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Glide ties the request to the activity's lifecycle and shows the given resource if the photo
     * fails to load.
     */
    private void displayPhotoFromUrl(ImageView imageView, Uri photoUrl, int defaultLogoResId) {

        GlideApp.with(mActivity).load(photoUrl).error(defaultLogoResId).fitCenter().into(imageView);
    }

    /**
     * Themes the two panels and the add-account button from the stored style.
     */
    private void setColors() {
        int currentStyle = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
        boolean isDarkTheme = currentStyle == Contants.THEME_STYLE_DARK;

        mContainerAccount.setBackgroundColor((isDarkTheme ? ContextCompat.getColor(mActivity, R.color.colorThemeDarkLighter) : Color.WHITE));
        mParentContainerInbox.setBackgroundColor((isDarkTheme ? ContextCompat.getColor(mActivity, R.color.colorThemeDarkLighter) : Color.WHITE));
        int color = ContextCompat.getColor(mActivity, R.color.colorDarkBrow);
        mIvAddAccount.setColorFilter((isDarkTheme ? Color.WHITE : color), PorterDuff.Mode.SRC_IN);
        mTvAddAccount.setTextColor((isDarkTheme ? Color.WHITE : color));
    }

    /**
     * Reapplies the stored theme to the panels and every drawer row, and each row, highlighted or
     * not, gets the plain background. mContainerGenericInbox must exist, so this applies only
     * between construction and destroy.
     */
    public void changeColors() {
        setColors();

        // Every child here is an item_inbox_nav row, so the lookups are not null-checked.
        for (int i = 0; i < mContainerGenericInbox.getChildCount(); i++) {
            View item = mContainerGenericInbox.getChildAt(i);
            ImageView ivIcon = item.findViewById(R.id.iv_icon);
            TextView tvLabel = item.findViewById(R.id.tv_label);
            TextView tvDescribe = item.findViewById(R.id.tv_describe);
            int currentStyle = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
            boolean isDarkTheme = currentStyle == Contants.THEME_STYLE_DARK;
            int color = ContextCompat.getColor(mActivity, R.color.colorDarkBrow);
            item.setBackgroundColor((isDarkTheme ? ContextCompat.getColor(mActivity, R.color.colorThemeDarkLighter) : Color.WHITE));
            tvLabel.setTextColor((isDarkTheme ? Color.WHITE : color));
            tvDescribe.setTextColor((isDarkTheme ? Color.WHITE : color));
            ivIcon.setColorFilter((!isDarkTheme ? color : Color.WHITE), PorterDuff.Mode.SRC_IN);
        }
        mContainerGenericInbox.requestLayout();

        // The direct children here also include dividers, header text views and the nested folder
        // container, so lookups may return null, hence the checks.
        for (int i = 0; i < mContainerInbox.getChildCount(); i++) {
            View item = mContainerInbox.getChildAt(i);
            ImageView ivIcon = item.findViewById(R.id.iv_icon);
            TextView tvLabel = item.findViewById(R.id.tv_label);
            TextView tvDescribe = item.findViewById(R.id.tv_describe);
            int currentStyle = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
            boolean isDarkTheme = currentStyle == Contants.THEME_STYLE_DARK;
            int color = ContextCompat.getColor(mActivity, R.color.colorDarkBrow);
            item.setBackgroundColor((isDarkTheme ? ContextCompat.getColor(mActivity, R.color.colorThemeDarkLighter) : Color.WHITE));
            if (tvLabel != null) tvLabel.setTextColor((isDarkTheme ? Color.WHITE : color));
            if (tvDescribe != null)
                tvDescribe.setTextColor((isDarkTheme ? Color.WHITE : color));
            if (ivIcon != null) {
                ivIcon.setColorFilter((!isDarkTheme ? color : Color.WHITE), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * LOCKED_CLOSED keeps the drawer closed and ignores the swipe gesture until unlockDrawerLayout
     * restores it.
     */
    public void lockDrawerLayout() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawerLayout() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Callback given to AnimUtils.swap, run when the logo swap animation ends.
     */
    public interface OnEndAnimationListener {
        void onAnimationEnd();
    }


    /**
     * Implemented by the host to react to row taps and account switches.
     */
    public interface NavigationListener {
        void onItemInboxNavClicked(ItemInboxNav item);

        void onUserSelected(ItemOtherMail item);
    }


    /**
     * Lists every entry of mListUsers; the main account's row is bound hidden with zero height.
     */
    private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.MyViewHolder> {

        public AccountAdapter() {

        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_nav, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // the main account is shown in the header, so its row is hidden
            if (position == 0) {
                holder.itemView.setVisibility(View.GONE);
                // Height 0 as well as GONE, so the row takes no space.
                holder.itemView.getLayoutParams().height = 0;
                holder.itemView.requestLayout();
                return;
            }
            // A holder hidden at position 0 may come back for another account: it is shown again.
            holder.itemView.setVisibility(View.VISIBLE);
            // Restores the wrap-content height that an earlier binding at position 0 set to zero.
            holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ItemOtherMail item = mListUsers.get(position);
            displayPhotoFromUrl(holder.ivLogo, item.photoUrl, item.logo);
            String email = "" + item.getEmail();

            String numOfInbox = getInboxText(item.numOfInbox);

            holder.tvMail.setText(email);
            holder.tvNumOfInbox.setText(numOfInbox);

            // The position is read at click time, so the row switches to the account it shows
            // after later reorderings.
            holder.itemView.setOnClickListener(v -> switchUser(holder.getAbsoluteAdapterPosition()));
        }

        /**
         * 0 shows nothing, 42 shows "42" and 150 shows "99+".
         */
        private String getInboxText(int numOfInbox) {
            if (numOfInbox == 0) return "";
            return (numOfInbox > 99 ? "99+" : String.valueOf(numOfInbox));
        }

        @Override
        public int getItemCount() {
            return mListUsers.size();
        }

        /**
         * Text colours are set once at creation from the current theme, so holders created before
         * a theme change keep the old colours.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            CircleImageView ivLogo;
            TextView tvMail, tvNumOfInbox;

            private MyViewHolder(@NonNull View itemView) {
                super(itemView);
                int currentStyle = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
                boolean isDarkTheme = currentStyle == Contants.THEME_STYLE_DARK;
                int color = ContextCompat.getColor(mActivity, R.color.colorDarkBrow);
                ivLogo = itemView.findViewById(R.id.iv_logo_user);
                tvMail = itemView.findViewById(R.id.tv_mail_user);
                tvNumOfInbox = itemView.findViewById(R.id.tv_num_inbox);
                tvMail.setTextColor((isDarkTheme ? Color.WHITE : color));
                tvNumOfInbox.setTextColor((isDarkTheme ? Color.WHITE : color));
            }
        }
    }
}
