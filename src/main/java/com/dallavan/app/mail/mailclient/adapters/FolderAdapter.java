/*
 * Shows a list of mail folders as rows with an icon and a path label, and passes a tapped row's
 * item to an optional listener. The adapter renders the list it was given by reference, so the
 * caller changes rows by editing that list and notifying the adapter. Each row holder reads the
 * saved theme once, when it is created, and tints its text and icon white for dark or black
 * otherwise, so a theme change only reaches holders created after it.
 */
package com.dallavan.app.mail.mailclient.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.model.ItemInboxNav;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ItemFolder> {

    private ArrayList<ItemInboxNav> list = new ArrayList<>();
    private FolderListener listener = null;

    public FolderAdapter(ArrayList<ItemInboxNav> list) {
        this.list = list;
    }

    /**
     * Returns the adapter so the call can be chained after the constructor; until a listener is
     * set, taps on rows are ignored.
     */
    public FolderAdapter setListener(FolderListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public ItemFolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, null);
        return new ItemFolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemFolder holder, int position) {
        final ItemInboxNav item = list.get(position);
        holder.tvName.setText(item.path);
        holder.ivIcon.setImageResource(item.icon);
        // The click handler is replaced on every bind and captures this row's item, so a recycled
        // holder reports the folder it currently shows, not an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ItemFolder extends RecyclerView.ViewHolder {

        public ImageView ivIcon = null;
        public TextView tvName = null;
        public TextView tvOther = null;

        public ItemFolder(@NonNull View view) {
            super(view);
            this.ivIcon = view.findViewById(R.id.iv_icon);
            this.tvName = view.findViewById(R.id.tv_label);
            this.tvOther = view.findViewById(R.id.tv_describe);
            // Folder rows never show the description line; it is hidden once per holder, though it
            // is still tinted below.
            this.tvOther.setVisibility(View.GONE);
            // A stored value of 1 means dark; a missing key reads as 0 and gives black text and
            // icons.
            int theme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
            boolean isDark = theme == 1;
            this.tvName.setTextColor(isDark ? Color.WHITE : Color.BLACK);
            this.tvOther.setTextColor(isDark ? Color.WHITE : Color.BLACK);
            this.ivIcon.setColorFilter(isDark ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_IN);
        }
    }

    public interface FolderListener {
        void onItemClick(ItemInboxNav item);
    }
}
