/*
 * Shows the same contact list as AddressAdapter over a JSONArray of name and address objects, but
 * the row text is always black whatever theme is saved. Rows show the name, the address in
 * parentheses, or both on two lines. Only entries with an address pass their JSONObject to the
 * listener when tapped.
 */
package com.dallavan.app.mail.mailclient.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter1 extends RecyclerView.Adapter<AddressAdapter1.ItemAddress> {
    private final Context context;
    private JSONArray array = new JSONArray();
    private AddressListener listener = null;

    public AddressAdapter1(Context context, JSONArray array) {
        this.context = context;
        this.array = array;
    }

    /**
     * Chainable; with a null listener, rows that have an address still take taps but nothing
     * happens.
     */
    public AddressAdapter1 setListener(AddressListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public ItemAddress onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address, null);
        return new ItemAddress(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemAddress holder, int position) {
        try {
            // If the entry is not a JSON object, the exception ends the bind before the reset
            // below, so the row keeps its previous content.
            final JSONObject object = array.getJSONObject(position);
            // A recycled row still holds the text and click handler of the entry it showed before.
            holder.tvInfor.setText("");
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            if (object.has("name")) {
                String name = AppUtils.convertUTF8(object.getString("name"));
                holder.tvInfor.setText(name);
            }
            if (object.has("address")) {
                String address = AppUtils.convertUTF8(object.getString("address"));
                // The address goes on its own line only when a name was written first.
                if (holder.tvInfor.getText().length() > 0) {
                    holder.tvInfor.append("\n(" + address + ")");
                } else {
                    holder.tvInfor.append("(" + address + ")");
                }
                // The handler captures this bind's entry and is replaced on every bind, so a
                // recycled row never reports an older entry.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(object);
                        }
                    }
                });
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public int getItemCount() {
        return array.length();
    }

    class ItemAddress extends RecyclerView.ViewHolder {
        public TextView tvInfor = null;

        public ItemAddress(View view) {
            super(view);
            tvInfor = view.findViewById(R.id.tv_infor);
            // The colour is set once when the holder is created; binding never changes it.
            tvInfor.setTextColor(Color.BLACK);
        }
    }

    public interface AddressListener {
        void onItemClick(JSONObject item);

    }
}
