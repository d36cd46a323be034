/*
 * Builder for a "move to" dialog that lists folders in a RecyclerView. Each constructor stores the
 * list and listener, sets the title, then calls initView, which inflates the layout and wires a
 * FolderAdapter. The caller still has to create or show the dialog. Only a cancel button is added,
 * so a folder is chosen through the adapter's listener, not through a dialog button.
 */
package com.dallavan.app.mail.mailclient.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.adapters.FolderAdapter;
import com.dallavan.app.mail.mailclient.model.ItemInboxNav;
import com.dallavan.app.mail.mailclient.utils.UXUtils;

import java.util.ArrayList;

public class MoveDialog extends AlertDialog.Builder {

    /**
     * The field takes the caller's list reference, so it refers to the same list object the caller
     * passed in.
     */
    private ArrayList<ItemInboxNav> list = new ArrayList<>();
    private RecyclerView mRecyclerView = null;
    private FolderAdapter adapter = null;
    private View mView = null;
    private FolderAdapter.FolderListener listener = null;

    public MoveDialog(Context context, int themeResId, ArrayList<ItemInboxNav> list, FolderAdapter.FolderListener listener) {
        super(context, themeResId);
        this.list = list;
        setTitle(context.getString(R.string.move_to));
        // Must be assigned before initView, which hands the listener to the adapter once.
        this.listener = listener;
        initView();
    }

    public MoveDialog(Context context, ArrayList<ItemInboxNav> list, FolderAdapter.FolderListener listener) {
        super(context);
        this.list = list;
        setTitle(context.getString(R.string.move_to));
        this.listener = listener;
        initView();
    }

    private void initView() {
        // Inflated with a null parent because the builder attaches it as the dialog's content
        // through setView.
        mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_move, null);
        mRecyclerView = mView.findViewById(R.id.rcv_folder);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FolderAdapter(list).setListener(listener);
        mRecyclerView.setAdapter(adapter);
        setView(mView);
        // Cancel has no click handler and only closes the dialog.
        setNegativeButton(UXUtils.getColorButtonDialog(getContext(), getContext().getString(R.string.cancel)),null);
    }
}
