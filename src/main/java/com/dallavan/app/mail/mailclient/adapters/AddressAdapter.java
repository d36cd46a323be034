/*
 * Lists contacts held in a JSONArray of objects with optional name and address fields, one text
 * row each. A row shows the name, the address in parentheses, or the name with the address on a
 * second line. Only entries with an address react to taps, handing their JSONObject to the
 * listener. The text colour comes from the saved theme when a row holder is created.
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
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ItemAddress> {
    private final Context context;
    /**
     * Replaced by the constructor argument; the adapter keeps that same array, so later changes to
     * it show after a notify call.
     */
    private JSONArray array = new JSONArray();
    private AddressListener listener = null;

    public AddressAdapter(Context context, JSONArray array) {
        this.context = context;
        this.array = array;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public AddressAdapter setListener(AddressListener listener) {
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
            // A JSONException from this call skips the rest of the bind, before the reset below,
            // so the row keeps whatever it showed before.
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
                // Example: name N and address A give "N" and then "N\n(A)"; an address alone gives
                // "(A)".
                if (holder.tvInfor.getText().length() > 0) {
                    holder.tvInfor.append("\n(" + address + ")");
                } else {
                    holder.tvInfor.append("(" + address + ")");
                }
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

            // Read once per holder, so holders created before a theme change keep the old colour;
            // the value 1 is treated as the dark theme.
            int typeTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0);
            boolean isThemeDark = typeTheme == 1;

            if (isThemeDark) {
                tvInfor.setTextColor(Color.WHITE);
            } else {
                tvInfor.setTextColor(UXUtils.getColorApp(context));
            }
        }
    }

    public interface AddressListener {
        void onItemClick(JSONObject item);

    }
}
