/*
 * Lays out a two-column grid of other mail accounts, each cell showing an item's logo and its user
 * text, and reports a tapped cell to an optional listener. Cell width is fixed at construction to
 * half the screen width, and each holder sizes its view to it once, when created. Taps are
 * debounced through one shared timestamp, so a tap on any cell too soon after an accepted one is
 * dropped.
 */
package com.dallavan.app.mail.mailclient.adapters;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.model.ItemOtherMail;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;

import java.util.ArrayList;

public class OtherMailsAdapter extends RecyclerView.Adapter<OtherMailsAdapter.MyViewHolder> {
    private static final String TAG = "OtherMailsAdapter";
    private Activity mAcitivty = null;
    public static final int NUM_OF_COLUMNS = 2;

    private int mWidthItem, mHeightItem;
    private long mLastClickTime;
    private ArrayList<ItemOtherMail> mList = new ArrayList<>();
    private OnOtherMailListener listener = null;

    /**
     * The list is kept by reference. Each cell is a column of the screen's width, as high as its
     * content.
     */
    public OtherMailsAdapter(Activity activity, ArrayList<ItemOtherMail> list) {
        this.mAcitivty = activity;
        this.mList = list;
        // For example, a screen 1080 pixels wide gives cells 540 pixels wide; integer division
        // drops any odd pixel.
        this.mWidthItem = AppUtils.getScreenSize(activity)[0] / NUM_OF_COLUMNS;
        this.mHeightItem = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_mail, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ItemOtherMail item = mList.get(position);
        holder.ivIcon.setImageResource(item.logo);
        // Concatenating with an empty string turns any user value into text, and null shows as the
        // word null.
        String content = item.getUser() + "";
        holder.tvLabel.setText(content);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns the adapter for chaining; without a listener, taps still reset the debounce time but
     * report nothing.
     */
    public OtherMailsAdapter setListener(OnOtherMailListener listener) {
        this.listener = listener;
        return this;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvLabel;

        private MyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.ivIcon = itemView.findViewById(R.id.iv_logo);
            this.tvLabel = itemView.findViewById(R.id.tv_name);

            // The params exist because onCreateViewHolder inflates with the parent; resizing
            // happens once per holder, not on each bind.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = mWidthItem;
            params.height = mHeightItem;
            itemView.requestLayout();

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The last accepted click time is shared by all cells, so the threshold
                    // applies across the whole grid, not per cell.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (listener != null) {
                        // The item is looked up from the holder's current position when the tap
                        // happens, so it matches what the cell shows now.
                        ItemOtherMail item = mList.get(getAdapterPosition());
                        listener.onItemOtherMailClicked(item);
                    }
                }
            });
        }
    }

    public interface OnOtherMailListener {
        void onItemOtherMailClicked(ItemOtherMail item);
    }
}
