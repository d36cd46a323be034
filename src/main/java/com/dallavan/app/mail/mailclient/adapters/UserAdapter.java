/*
 * Shows accounts as rows, each with an icon picked from the account's mail provider, the email
 * address, and a trailing icon set once to ic_remove. A click on the row or on that trailing icon
 * reports the same User to the optional listener. Text and icon colours come from the saved theme
 * preference and are read again on every bind. The list passed to the constructor is kept by
 * reference and read directly by getItemCount and onBindViewHolder.
 */
package com.dallavan.app.mail.mailclient.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

import java.util.ArrayList;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ItemUser> {
    private UserListener listener=null;
    private ArrayList<UserWrapper> list;
    public UserAdapter(ArrayList<UserWrapper> list) {
        this.list = list;
    }
    /**
     * Returns this so the listener can be set in the same expression that builds the adapter;
     * while the listener is null, clicks do nothing.
     */
    public UserAdapter setListener(UserListener listener) {
        this.listener = listener;
        return  this;
    }
    public interface  UserListener{
       void OnItemClick(User user);
    }
    @Override
    public ItemUser onCreateViewHolder(ViewGroup recyclerView, int i) {
        // The row is inflated with a null parent, so layout parameters on the XML root are not
        // resolved against the RecyclerView.
        View view= LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_user,null);
        return new ItemUser(view);
    }

    @Override
    public void onBindViewHolder(ItemUser itemUser, int i) {
    User user= list.get(i);

        // Any provider other than the four named ones falls to the default case and gets the
        // generic icon.
        Mail.MAIL mail_type= AppUtils.getType(user.getType());
        switch (mail_type){
            case GMAIL:itemUser.icUser.setImageResource(R.drawable.ic_google);
                break;
                case YAHOO:itemUser.icUser.setImageResource(R.drawable.ic_yahoo);
                break;
                case HOTMAIL:itemUser.icUser.setImageResource(R.drawable.ic_hotmail);
                break;
                case OUTLOOK:itemUser.icUser.setImageResource(R.drawable.ic_outlook);
                break;
                default:itemUser.icUser.setImageResource(R.drawable.ic_other);
                break;

        }
        itemUser.tvName.setText(user.getEmail());

        // Both click listeners are replaced on every bind, so a recycled row reports the user it
        // shows now, not the one it showed before.
        itemUser.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                listener.OnItemClick(user);
            }
        });

        itemUser.ivExpanse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                listener.OnItemClick(user);
            }
        });
        // Defaults to 0 when the preference is unset; any value other than THEME_STYLE_DARK gives
        // black text and the app colour on the trailing icon.
        boolean isDarkTheme= SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED",0)==Contants.THEME_STYLE_DARK;

        itemUser.tvName.setTextColor(isDarkTheme ? Color.WHITE:Color.BLACK);
        itemUser.ivExpanse.setColorFilter(isDarkTheme? Color.WHITE: UXUtils.getColorApp(itemUser.ivExpanse.getContext()));

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ItemUser extends RecyclerView.ViewHolder{
        ImageView icUser=null;
        TextView tvName=null;
        ImageView  ivExpanse=null;
        public ItemUser(View itemView) {
            super(itemView);
            icUser=itemView.findViewById(R.id.img_user);
            tvName=itemView.findViewById(R.id.tv_user);
            ivExpanse=itemView.findViewById(R.id.iv_expanse);
            // The trailing icon image is set only once per holder; binding changes only its
            // colour.
            ivExpanse.setImageResource(R.drawable.ic_remove);
        }
    }
}
