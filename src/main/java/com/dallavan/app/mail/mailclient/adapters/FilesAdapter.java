/*
 * Shows attachments as small tiles, each with a background colour picked from the file extension,
 * the file name and a readable size. A tap on a tile reports its adapter position to the listener.
 * The close icon, hidden unless setShow(true) was called, reports the item and then removes it
 * from the list given to the constructor. Tiles start hidden and are sized and shown by a posted
 * task once they have layout params from the RecyclerView.
 */
package com.dallavan.app.mail.mailclient.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.model.ItemAttachment;
import com.dallavan.app.mail.mailclient.utils.Flog;

import java.util.ArrayList;

public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ItemFile> {
    private static final String TAG = "FilesAdapter";
    private Context context;
    private ArrayList<ItemAttachment> array;
    private ItemListener listener = null;
    /**
     * Read at bind time, so setShow has to be called before the rows are bound to take effect.
     */
    private boolean isShow = false;

    public FilesAdapter(Context context, ArrayList<ItemAttachment> array) {
        this.context = context;
        this.array = array;
    }

    public FilesAdapter setListener(ItemListener listener) {
        this.listener = listener;
        return this;
    }

    public FilesAdapter setShow(boolean show) {
        isShow = show;
        return this;
    }

    @Override
    public ItemFile onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, null);
        return new ItemFile(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemFile holder, int position) {
        final ItemAttachment item = array.get(position);
        // The colour depends only on the name, so files with the same extension share a colour.
        holder.bgView.setBackgroundColor(getBackgroundItemColor(item.name));
        if (!isShow)
            holder.ivClose.setVisibility(View.GONE);

        holder.tvName.setText(item.name);

        // Formatter.formatFileSize turns the byte count into a localized string with units.
        String fileSize = Formatter.formatFileSize(context, item.size);
        holder.tvSize.setText(fileSize);

        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                // The position is read at tap time, so it stays correct after earlier removals
                // shift the list.
                listener.onItemClick(holder.getAbsoluteAdapterPosition());
            }
        });
        // The listener is told about the removal before the item leaves the list. The list is the
        // one passed to the constructor, so the caller's list shrinks too. A second tap before the
        // list is laid out again finds no position and is ignored.
        holder.ivClose.setOnClickListener(v -> {
            if (holder.getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            if (listener != null) {
                listener.onRemoveItemClicked(item);
            }
            array.remove(holder.getAbsoluteAdapterPosition());
            // A full refresh rebinds every tile so the remaining ones pick up their new positions.
            notifyDataSetChanged();
        });
    }

    private int getBackgroundItemColor(String name) {
        int colorCode;
        // Takes the text after the last dot: "Report.PDF" gives "PDF", which isText matches
        // ignoring case; a name with no dot, or ending in a dot, gets the fallback colour.
        int i = name.lastIndexOf(".");
        if (i >= 0 && i < name.length()) {
            String extension = name.substring(i + 1);
            Flog.d(TAG, "extension=" + extension);
            // Checks run in order and the first match wins: images, then apk, audio, documents,
            // archives.
            if (isImage(extension)) {
                colorCode = Color.parseColor("#D50000");
            } else if (extension.equalsIgnoreCase("apk")) {
                colorCode = Color.parseColor("#C51162");
            } else if (isAudio(extension)) {
                colorCode = Color.parseColor("#AA00FF");
            } else if (isText(extension)) {
                colorCode = Color.parseColor("#311B92");
            } else if (isAudio(extension)) {
                colorCode = Color.parseColor("#1B5E20");
            } else if (isRar(extension)) {
                colorCode = Color.parseColor("#E65100");
            } else {
                colorCode = Color.parseColor("#263238");
            }
        } else {
            colorCode = Color.parseColor("#263238");
        }
        return colorCode;
    }

    private boolean isRar(String extension) {
        return extension.equalsIgnoreCase("rar") || extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("tar");
    }

    private boolean isText(String extension) {
        // Besides the exact matches, any extension containing xls counts, such as xls or xlsx.
        return extension.equalsIgnoreCase("doc")
                || extension.equalsIgnoreCase("docx")
                || extension.equalsIgnoreCase("pptx")
                || extension.equalsIgnoreCase("pdf")
                || extension.equalsIgnoreCase("ppt")
                || extension.equalsIgnoreCase("ttf")
                || extension.equalsIgnoreCase("xml")
                || extension.toLowerCase().contains("xls");
    }

    private boolean isAudio(String extension) {
        return extension.equalsIgnoreCase("mp3")
                || extension.equalsIgnoreCase("flac")
                || extension.equalsIgnoreCase("wav")
                || extension.equalsIgnoreCase("ogg");
    }

    private boolean isImage(String extension) {

        return extension.equalsIgnoreCase("png")
                || extension.equalsIgnoreCase("bmp")
                || extension.equalsIgnoreCase("gif")
                || extension.equalsIgnoreCase("jpg")
                || extension.equalsIgnoreCase("webp")
                || extension.equalsIgnoreCase("heic")
                || extension.equalsIgnoreCase("heif");
    }

    @Override
    public int getItemCount() {
        return array.size();
    }

    class ItemFile extends RecyclerView.ViewHolder {
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvSize;
        public View bgView;
        public ImageView ivClose;

        public ItemFile(final View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iv_file);
            ivClose = itemView.findViewById(R.id.iv_close);
            tvName = itemView.findViewById(R.id.tv_file_name);
            tvSize = itemView.findViewById(R.id.tv_file_size);
            bgView = itemView.findViewById(R.id.bg_itemfile);

            // Hidden until the posted task below has sized it, so the tile never appears at its
            // inflated size.
            itemView.setVisibility(View.GONE);
            final int size = (int) itemView.getContext().getResources().getDimension(R.dimen.icon_size_xlarge);
            // Posted because the view was inflated without a parent and gets
            // RecyclerView.LayoutParams only once attached; the cast below needs them.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                    // The width is 1.5 times the icon dimension using integer division; for
                    // example, 65 px gives a tile 97 px wide and 65 px high.
                    lp.width = size * 3 / 2;
                    lp.height = size;
                    RecyclerView.LayoutParams recyclerLp = (RecyclerView.LayoutParams) lp;
                    recyclerLp.leftMargin = (int) itemView.getContext().getResources().getDimension(R.dimen.margin_small_size);
                    itemView.requestLayout();
                    itemView.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    public interface ItemListener {
        void onItemClick(int pos);

        /**
         * Called before the adapter removes the item, so the item is still in the list during the
         * call.
         */
        void onRemoveItemClicked(ItemAttachment item);
    }
}
