/*
 * Turns swipes on message rows into listener callbacks and slides only each row's foreground
 * layer, so whatever lies behind it shows in the gap. Rows whose view type is 0 are ignored
 * throughout, and every other holder is cast to MessageAdapter.ItemMessage. While a row is being
 * dragged, the sign of its horizontal offset picks the option shown behind it: positive shows
 * delete, negative shows archive. The isEnable flag, set through the chainable setEnable, turns
 * off swipe reports and drawing without detaching the helper.
 */
package com.dallavan.app.mail.mailclient.adapters;

import android.graphics.Canvas;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private static final String TAG="RecyclerItemTouchHelper";
    private RecyclerItemTouchHelperListener listener;
    /**
     * Starts true. When false, onSwiped and both draw callbacks return at once, but selection and
     * clearing of the foreground still run.
     */
    private boolean isEnable=true;
    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }
    public RecyclerItemTouchHelper setEnable(boolean isEnable) {
        this.isEnable = isEnable;
        return this;
    }
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Every move is accepted without reordering any data; whether drags can start at all
        // depends on the dragDirs passed to the constructor.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if(!isEnable)
            return;
        // The adapter position is read at swipe time and handed on; the listener decides what
        // happens to the item.
        if (viewHolder != null && viewHolder.getItemViewType() != 0) {
            listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null && viewHolder.getItemViewType() != 0) {
            MessageAdapter.ItemMessage itm = (MessageAdapter.ItemMessage) viewHolder;
            ConstraintLayout viewForeground = itm.viewForeground;
            // Only the foreground view is lifted here and reset in clearView, so the options layer
            // beneath stays in place.
            getDefaultUIUtil().onSelected(viewForeground);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder != null && viewHolder.getItemViewType() != 0) {
            MessageAdapter.ItemMessage itm = (MessageAdapter.ItemMessage) viewHolder;
            ConstraintLayout viewForeground = itm.viewForeground;
            getDefaultUIUtil().clearView(viewForeground);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(!isEnable)
            return;
        if (viewHolder != null && viewHolder.getItemViewType() != 0) {
            MessageAdapter.ItemMessage itm = (MessageAdapter.ItemMessage) viewHolder;
            ConstraintLayout viewForeground = itm.viewForeground;
            // The option behind the row is set before the foreground is drawn at offset dX, so the
            // matching option shows in the gap the slide opens.
            changeBackGroundView(dX, itm);
            getDefaultUIUtil().onDraw(c, recyclerView, viewForeground, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(!isEnable)
            return;
        if (viewHolder != null && viewHolder.getItemViewType() != 0) {
            MessageAdapter.ItemMessage itm = (MessageAdapter.ItemMessage) viewHolder;
            ConstraintLayout viewForeground = itm.viewForeground;
            changeBackGroundView(dX, itm);
            getDefaultUIUtil().onDrawOver(c, recyclerView, viewForeground, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * An offset of exactly 0 changes neither option, so the last one shown stays; e.g. dX 40 shows
     * delete and dX -40 shows archive.
     */
    private void changeBackGroundView(float dX, MessageAdapter.ItemMessage itm) {
        if (dX > 0) {
            itm.showDeleteOption();
        }
        if (dX < 0) {
            itm.showArchiveOption();
        }
    }

    /**
     * Implemented by the list's owner to act on a finished swipe; direction is the ItemTouchHelper
     * direction constant.
     */
    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
