/*
 * Lists mail messages in a RecyclerView, styles each row by its flags, date and theme, and loads
 * missing message bodies in the background. When a row binds without a body, a LoadBodyTask runs
 * on a five-thread pool and is kept in a map keyed by message, so detaching the row or unbinding
 * the adapter can stop it. Finished loads come back through onSuccess into a blocking queue, which
 * a single consumer thread started by bindToAdapter drains: it saves each message through the
 * shared SQL executor, posts a row refresh to the main thread and reports drafts to the listener.
 * Taps, long presses and avatar taps drive a selection mode held in isLong, and all user actions
 * reach the host only through MessageListener.
 */
package com.dallavan.app.mail.mailclient.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.tasks.db.SQLThread;
import com.dallavan.app.mail.mailclient.tasks.db.UpdateDbTask;
import com.dallavan.app.mail.mailclient.tasks.network.LoadBodyTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.DateUtils;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.app.mail.mailclient.views.FlipAnimator;
import com.dallavan.app.mail.mailclient.views.LogoView;
import com.dallavan.core.BUtils;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LoadBodyTask.LoadBodyListener, Runnable {

    private static final int INT_ADS = 0;
    private static final int INT_DEFAULT_ADS_LEN = 9;

    /**
     * Selection mode: once set by a long press or an avatar tap, plain taps select rows instead of
     * opening them. It is public, and nothing in this class clears it.
     */
    public boolean isLong = false;
    /**
     * Runs up to five body loads at once; unbindToAdapter shuts it down and it is not recreated,
     * so later submits are rejected by the executor.
     */
    public ExecutorService loadEmails = Executors.newFixedThreadPool(5);

    private MessageListener listener = null;
    private final ArrayList<MessageView> messages;
    /**
     * Carries loaded messages from the load tasks to run(); add throws IllegalStateException when
     * 1024 messages are already waiting.
     */
    private final BlockingQueue<MessageView> queue = new ArrayBlockingQueue<>(1024);
    /**
     * Single thread that runs this adapter's run() loop once bindToAdapter submits it.
     */
    private final ExecutorService main = Executors.newSingleThreadExecutor();
    private final Context mContext;
    /**
     * Keeps the consumer loop going; it is checked only after each take returns, so clearing it
     * alone does not wake a loop that is waiting on an empty queue.
     */
    private boolean isBind = false;
    /**
     * Body loads still in flight, keyed by message, so they can be stopped when their row detaches
     * or the adapter unbinds.
     */
    private final HashMap<MessageView, LoadBodyTask> map = new HashMap<>();
    private boolean isDraft = false;
    /**
     * When false, long presses do nothing and an avatar tap opens the message instead of entering
     * selection mode.
     */
    private boolean longClick = true;

    public boolean isDraft() {
        return this.isDraft;
    }

    public MessageAdapter setDraft(boolean draft) {
        this.isDraft = draft;
        return this;
    }

    /**
     * Must be called before loaded bodies can reach the database or the rows; until then, results
     * pile up in the queue.
     */
    public MessageAdapter bindToAdapter() {
        isBind = true;
        this.main.submit(this);
        return this;
    }

    /**
     * Stops every pending body load, then shuts down both executors; shutdownNow interrupts the
     * consumer blocked in take, which ends run() through its catch.
     */
    public void unbindToAdapter() {
        for (LoadBodyTask task : map.values()) {
            // A failure while stopping one task is printed, and the loop moves on to the remaining
            // tasks.
            try {
                Flog.d("task close : " + task);
                task.OnStop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (loadEmails != null && !loadEmails.isShutdown()) {
            loadEmails.shutdownNow();
        }
        map.clear();
        isBind = false;
        if (main != null && !main.isShutdown()) {
            main.shutdownNow();
        }
    }

    public MessageAdapter setListener(MessageListener listener) {
        this.listener = listener;
        return this;
    }

    public ArrayList<MessageView> getMessages() {
        return this.messages;
    }

    public MessageAdapter(ArrayList<MessageView> messages, Context context) {
        this.messages = messages;
        this.mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == INT_ADS) {
            // fill in template view
            View view = inflater.inflate(R.layout.item_ads_native_small, parent, false);
            return new ItemAdsNative(view);
        }
        View view = inflater.inflate(R.layout.item_email, parent, false);
        return new ItemMessage(view);
    }

    @Override
    public int getItemViewType(int position) {
        return INT_DEFAULT_ADS_LEN;
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == INT_ADS) {
            bindToAds((ItemAdsNative) holder);
        } else {
            bindToItem((ItemMessage) holder, position);
        }
    }

    private void bindToAds(ItemAdsNative myHolder) {
        myHolder.itemView.setVisibility(View.VISIBLE);
        // In the dark theme only the headline and advertiser text turn white; the light theme
        // keeps the layout's colors.
        boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
        if (isDarkTheme) {
            ((TextView) (myHolder.nativeAdView.findViewById(R.id.ad_headline))).setTextColor(Color.WHITE);
            ((TextView) (myHolder.nativeAdView.findViewById(R.id.ad_advertiser))).setTextColor(Color.WHITE);
        }
        BUtils.populateNativeAdView(mContext, myHolder.nativeAdView, false);
    }

    /**
     * Order matters: changeColors sets the base theme colors, then changeStyle and the draft
     * branch override them for unread or draft rows.
     */
    public void bindToItem(ItemMessage holder, int position) {
        final MessageView mes = messages.get(position);
        holder.changeColors();
        final Flags flag = mes.getFlag();
        // Only the SEEN flag is passed on; every other state, unread included, becomes null and
        // gets the bold unread style.
        final Flags.Flag tag = flag.contains(Flags.Flag.SEEN) ? Flags.Flag.SEEN : null;
        holder.changeStyle(tag, mContext, mes);

        // Reset first, because a recycled holder may still show the flag from an earlier message.
        holder.ivFlag.setVisibility(View.GONE);
        if (flag.contains(Flags.Flag.FLAGGED)) {
            holder.ivFlag.setVisibility(View.VISIBLE);
        }

        if (mes.getTitle() != null && !mes.getTitle().isEmpty()) {
            holder.title.setText(mes.getTitle());
        } else {
            holder.title.setText(mContext.getString(R.string.no_subject));
        }

        holder.date.setText(convertDateToText(mes.getToDate()));
        // The parsed sender serves both as the row label and as the text for the avatar.
        String sender = AppUtils.parseFrom(mes.getFrom(), 0);

        // Draft rows show the draft label instead of a sender, whether the whole list holds drafts
        // or only this message is flagged as one.
        if (isDraft || mes.getFlag().contains(Flags.Flag.DRAFT)) {
            boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
            if (isDarkTheme) {
                holder.from.setTextColor(Color.WHITE);
            }
            holder.from.setText(mContext.getString(R.string.draft));
        } else {
            holder.from.setText(sender);
        }

        // A selected row shows the back of the avatar instead, so the logo is not redrawn.
        if (!mes.isSelected()) {
            holder.logoView.setUpUsingText(sender, mes.getIcon());
        }

        if (mes.getBody() != null && !mes.getBody().equalsIgnoreCase("")) {
            holder.body.setText(mes.getBody());
        } else {
            // The body is blanked so a recycled row does not show another message's text while
            // this one loads; the result arrives through onSuccess and later refreshes this row by
            // id.
            holder.body.setText("");
            User user = AppUtils.findUserByID(mes.getUserID(), MainApplication.getInstance().getListAccounts());
            LoadBodyTask loadBodyTask = (LoadBodyTask) new LoadBodyTask(user, mes).setListener(this).setPriority(Process.THREAD_PRIORITY_DISPLAY);
            loadEmails.submit(loadBodyTask);
            // If the same message binds again while its load is pending, the map entry is
            // replaced, so only the newest task can be stopped from here.
            map.put(mes, loadBodyTask);
        }

        holder.showOption(mes.isSelected());
        if (mes.isAttaches()) {
            // INVISIBLE, unlike GONE, keeps the icon's space, so rows line up the same with or
            // without attachments.
            holder.ivAttach.setVisibility(View.VISIBLE);
        } else {
            holder.ivAttach.setVisibility(View.INVISIBLE);
        }

        //change icons
        holder.logoView.setOnClickListener(v -> {
            // When long press is off, the avatar simply opens the message; otherwise it enters
            // selection mode and reports the tap as a long click.
            if (!longClick) {
                this.openItem(position);
                return;
            }
            isLong = true;
            if (listener != null) {
                listener.onLongClicked(position);
            }
        });

        holder.itemView.setOnLongClickListener(view -> {
            // Returning false lets the press fall through when long press is disabled or no
            // listener is set.
            if (!longClick) return false;
            isLong = true;
            if (listener != null) {
                listener.onLongClicked(position);
                return true;
            }
            return false;
        });

        holder.itemView.setOnClickListener(view -> {
            // In selection mode a tap asks the listener to select the row; otherwise it opens the
            // message. The position is the one captured at bind time, which is why removeItem
            // rebinds the later rows.
            if (isLong && longClick) {
                selectItem(position);
            } else {
                openItem(position);
            }
        });

        mes.setBound(true);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Ad rows have no load task to stop.
        if (holder.getItemViewType() == INT_ADS) return;
        // The adapter position can be -1, or past the end after a removal, so it is range-checked
        // before the message is looked up.
        if (messages.size() > holder.getAbsoluteAdapterPosition() && holder.getAbsoluteAdapterPosition() >= 0) {
            MessageView mes = messages.get(holder.getAbsoluteAdapterPosition());
            // A row leaving the screen stops its pending body load; if the row binds again,
            // bindToItem starts a new one.
            if (map.containsKey(mes)) {
                map.get(mes).OnStop();
                map.remove(mes);
            }
            super.onViewDetachedFromWindow(holder);
        }
    }

    /**
     * Picks a label by age. A message 3 hours old today prints its time; one 13 hours old but
     * still today prints the today string; yesterday's prints yesterday; one 4 days back prints
     * its weekday; one 15 days back prints dd-MM-yyyy. TimeUnit.convert truncates, so 23 hours
     * gives a day difference of 0.
     */
    private String convertDateToText(Date date) {
        long diff = Calendar.getInstance().getTime().getTime() - date.getTime();
        long dayDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        if (DateUtils.isToday(date)) {
            long hour = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
            if (hour < 12) {
                return new SimpleDateFormat("HH:mm aaa").format(date);
            }
            return mContext.getString(R.string.today);
        } else if (DateUtils.isYesterday(date)) {
            return mContext.getString(R.string.yesterday);
        } else if (dayDiff > 0 && dayDiff < 10) {
            return new SimpleDateFormat("EEEE").format(date);
        }

        return new SimpleDateFormat("dd-MM-yyyy").format(date);
    }

    /**
     * Clears any rotation a flip left on a recycled view, so the next flip starts face-on.
     */
    private void resetIconYAxis(View view) {
        if (view.getRotationY() != 0)
            view.setRotationY(0);
    }

    private void openItem(int position) {
        if (listener != null) listener.onItemOpened(position);
    }

    private void selectItem(int position) {
        if (listener != null) listener.onItemSelected(position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Removes the first message with this id, then rebinds the later rows so their click handlers
     * pick up the shifted positions. Example: removing index 2 of 5 notifies a removal at 2, then
     * a change from 2 onward.
     */
    public void removeItem(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(msgId)) {
                messages.remove(i);
                notifyItemRemoved(i);
                notifyItemRangeChanged(i, getItemCount());
                break;
            }
        }
    }

    /**
     * Replaces the stored message that has the same id with the given instance and redraws that
     * row; if no id matches, nothing changes. An exception while comparing one item is printed,
     * and the search goes on.
     */
    public void updateItem(MessageView message) {
        int index = -1;
        for (int i = 0; i < messages.size(); i++) {
            MessageView item = messages.get(i);
            try {
                if (item.getId().equals(message.getId())) {
                    messages.set(i, message);
                    index = i;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (index != -1) notifyItemChanged(index);
    }

    /**
     * Toggles selection of the row at index and redraws it, which flips its avatar through
     * showOption.
     */
    public void updateItem(int index) {
        MessageView item = messages.get(index);
        item.setSelected(!item.isSelected());
        notifyItemChanged(index);
    }

    @Override
    public void onSuccess(MessageView mes) {
        queue.add(mes);
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void run() {
        // Blocks on the queue until a message arrives; the loop ends when isBind is found cleared
        // or take is interrupted. Row updates are posted to the main looper because adapter
        // notifications must run there, while onItemLoaded is called directly on this background
        // thread.
        try {
            while (true) {
                MessageView mail = queue.take();
                if (mail == null || !isBind) {
                    return;
                }
                SQLThread.serviceSQL.submit(new UpdateDbTask(mail));
                new Handler(Looper.getMainLooper())
                        .post(() -> updateItem(mail));

                if ((isDraft || mail.getFlag().contains(Flags.Flag.DRAFT)) && listener != null) {
                    listener.onItemLoaded(mail);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when the message is under 50 hours old: 50 hours is 180,000,000 ms, so a message 10
     * hours old (36,000,000 ms) counts as new.
     */
    private boolean checkTime(Date date) {
        long nowTime = Calendar.getInstance().getTimeInMillis();
        long diffTime = nowTime - date.getTime();

        // 50 hours
        long newLimit = 50 * 60 * 60 * 1000;
        return diffTime < newLimit;
    }

    public MessageAdapter setLongClick(boolean longClick) {
        this.longClick = longClick;
        return this;
    }

    /**
     * Host callbacks. Every method except onItemLoaded is called from click handlers on the main
     * thread; onItemLoaded comes from the consumer thread.
     */
    public interface MessageListener {
        void onItemOpened(int position);

        void onItemSelected(int position);

        void onItemLoaded(MessageView mess);

        void onLongClicked(int position);
    }

    /**
     * Row holder; its styling methods read the adapter's mContext, isDraft and isLong.
     */
    public class ItemMessage extends RecyclerView.ViewHolder {
        LogoView logoView;
        TextView from;
        TextView title;
        TextView body;
        TextView date;
        TextView delete;
        TextView archive;
        ImageView ivDelete;
        ImageView ivArchive;

        View labelNew;
        ImageView ivAttach;
        ImageView ivFlag;

        public View ivBack;
        public View line;
        public ConstraintLayout viewForeground;
        public RelativeLayout viewBackground;

        public ItemMessage(@NonNull View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.iv_logo);
            from = itemView.findViewById(R.id.tv_from);
            title = itemView.findViewById(R.id.tv_title);
            body = itemView.findViewById(R.id.tv_body);
            date = itemView.findViewById(R.id.tv_time);
            delete = itemView.findViewById(R.id.tv_delete);
            archive = itemView.findViewById(R.id.tv_archive);
            ivDelete = itemView.findViewById(R.id.iv_delete);
            ivArchive = itemView.findViewById(R.id.iv_read);
            viewBackground = itemView.findViewById(R.id.container_view_background);
            viewForeground = itemView.findViewById(R.id.container_foreground);
            labelNew = itemView.findViewById(R.id.tv_new);
            ivAttach = itemView.findViewById(R.id.iv_attach);
            ivFlag = itemView.findViewById(R.id.iv_flag);
            ivBack = itemView.findViewById(R.id.iv_back);
            this.line = itemView.findViewById(R.id.line_separator);
        }

        /**
         * Sets the base theme colors on every bind, so a recycled row does not keep a previous
         * row's unread or draft colors.
         */
        public void changeColors() {
            boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
            int primaryTextColor = ContextCompat.getColor(mContext, R.color.colorGray);
            int lightTextColor = ContextCompat.getColor(mContext, R.color.colorBrow);
            int secondaryTextColor = ContextCompat.getColor(mContext, R.color.colorBrow);
            int backgroundColor = ContextCompat.getColor(mContext, R.color.colorThemeDarkLighter);

            from.setTextColor(isDarkTheme ? primaryTextColor : Color.BLACK);
            title.setTextColor(isDarkTheme ? primaryTextColor : Color.BLACK);

            body.setTextColor(isDarkTheme ? secondaryTextColor : lightTextColor);
            date.setTextColor(isDarkTheme ? secondaryTextColor : UXUtils.getColorApp(mContext));

            viewForeground.setBackgroundColor(isDarkTheme ? backgroundColor : Color.WHITE);

            line.setBackgroundColor(isDarkTheme ? secondaryTextColor : lightTextColor);
        }

        /**
         * This method and showArchiveOption each show one action on the background layer, delete
         * on the accent color or archive on green, and hide the other action's text and icon.
         */
        public void showDeleteOption() {
            ivArchive.setVisibility(View.INVISIBLE);
            archive.setVisibility(View.INVISIBLE);
            delete.setVisibility(View.VISIBLE);
            ivDelete.setVisibility(View.VISIBLE);
            viewBackground.setBackgroundResource(R.color.colorAccent);
        }

        public void showArchiveOption() {
            ivArchive.setVisibility(View.VISIBLE);
            archive.setVisibility(View.VISIBLE);
            delete.setVisibility(View.INVISIBLE);
            ivDelete.setVisibility(View.INVISIBLE);
            viewBackground.setBackgroundResource(R.color.colorGreen);
        }

        /*
         * check view, show it
         * */
        public void showOption(boolean isChecked) {
            boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;

            // Selected rows hide the avatar and flip the back view in; unselected rows restore the
            // avatar and flip it back only while selection mode is on, so ordinary binds don't
            // animate.
            if (isChecked) {
                viewForeground.setBackgroundResource(isDarkTheme ? R.color.colorThemeDark : R.color.colorOver);

                logoView.setVisibility(View.INVISIBLE);
                resetIconYAxis(ivBack);

                ivBack.setVisibility(View.VISIBLE);
                ivBack.setAlpha(1);

                FlipAnimator.flipView(mContext, ivBack, logoView, true);
            } else {
                viewForeground.setBackgroundResource(isDarkTheme ? R.color.colorThemeDarkLighter : android.R.color.white);

                ivBack.setVisibility(View.INVISIBLE);
                resetIconYAxis(logoView);

                logoView.setVisibility(View.VISIBLE);
                logoView.setAlpha(1);

                if (isLong) {
                    FlipAnimator.flipView(mContext, logoView, ivBack, true);
                }
            }
        }

        //set style item
        public void changeStyle(Flags.Flag flag, Context mContext, MessageView item) {
            int colorApp = UXUtils.getColorApp(mContext);
            boolean isDark = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;


            // Read messages get normal weight and no new label, then fall through to the draft
            // check at the end.
            if (flag == Flags.Flag.SEEN) {
                if (MessageAdapter.this.isDraft && isDark) {
                    this.from.setTextColor(Color.WHITE);
                }

                this.title.setTypeface(Typeface.create(this.title.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                this.from.setTypeface(Typeface.create(this.from.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                this.date.setTypeface(Typeface.create(this.from.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                this.labelNew.setVisibility(View.GONE);
            } else {
                this.date.setTextColor(isDark ? Color.WHITE : colorApp);
                this.from.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                this.title.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                this.title.setTypeface(Typeface.create(this.title.getTypeface(), Typeface.NORMAL), Typeface.BOLD);
                this.from.setTypeface(Typeface.create(this.from.getTypeface(), Typeface.NORMAL), Typeface.BOLD);
                this.date.setTypeface(Typeface.create(this.from.getTypeface(), Typeface.NORMAL), Typeface.BOLD);
                this.labelNew.setVisibility(View.GONE);

                // The new label shows only for unread messages under 50 hours old, and only once
                // per MessageView because the flag is set when it shows. Either exit returns
                // before the draft styling below.
                boolean show = item.getNewStateShown();
                if (!checkTime(item.getToDate()) || show) {
                    return;
                }
                this.labelNew.setVisibility(View.VISIBLE);
                item.setIsNewStateShown(true);
            }

            // Drafts drop the bold sender and use gray text in the dark theme or black in the
            // light theme.
            if (isDraft || item.getFlag().contains(Flags.Flag.DRAFT)) {
                this.from.setTypeface(Typeface.create(this.from.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                this.from.setTextColor(isDark ? ContextCompat.getColor(MessageAdapter.this.mContext, R.color.colorGray) : Color.BLACK);
            }
        }
    }

    /**
     * Holder for a native ad row; it only keeps the ad view found in the layout.
     */
    private static class ItemAdsNative extends RecyclerView.ViewHolder {

        private final NativeAdView nativeAdView;

        public ItemAdsNative(@NonNull View itemView) {
            super(itemView);
            this.nativeAdView = itemView.findViewById(R.id.ad_view);
        }
    }
}
