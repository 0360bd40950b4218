/*
 * A vertical RecyclerView for the network list that does three extra things. It builds
 * adapter-style context-menu info for the row that was long-pressed. It handles focus requests
 * from native ad rows itself instead of through the default path. It paints rows opaque in the
 * theme's background color while they move. showContextMenuForChild stores the menu info that the
 * framework later reads through getContextMenuInfo, so that info always belongs to the most recent
 * request.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

public class NetworkListView extends RecyclerView {

    public NetworkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutManager layout = new AdSkippingLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        setLayoutManager(layout);
        ThemedItemAnimator animator = new ThemedItemAnimator(context);
        setItemAnimator(animator);
        // This tells RecyclerView that adapter changes do not alter the list view's own size.
        setHasFixedSize(true);
    }

    private AdapterView.AdapterContextMenuInfo mContextMenuInfo;

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // This is cleared first so that a row that fails the checks below leaves no stale info
        // from an earlier request.
        mContextMenuInfo = null;
        RecyclerView.ViewHolder vh = getChildViewHolder(originalView);
        if (vh != null) {
            int position = vh.getAdapterPosition();
            long id = vh.getItemId();
            // Both the adapter position and a stable item id are required. getItemId yields NO_ID
            // when the adapter has no stable ids, and in that case no menu is shown and false is
            // returned.
            if (position != RecyclerView.NO_POSITION && id != RecyclerView.NO_ID) {
                mContextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, id);
                return super.showContextMenuForChild(originalView);
            }
        }
        return false;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // This is null when the last request could not be resolved to a row.
        return mContextMenuInfo;
    }

    static class AdSkippingLayoutManager extends LinearLayoutManager {

        AdSkippingLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        // Native ad views are handled here instead of by the default behaviour.
        @Override
        public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
            int id = child.getId();
            // Returning true reports the focus request as handled for ad views, which suppresses
            // RecyclerView's default scroll toward the focused child.
            if (id == R.id.native_ad_view || id == R.id.native_ad_wrapper)
                return true;
            return super.onRequestChildFocus(parent, state, child, focused);
        }

    }

    static class ThemedItemAnimator extends android.support.v7.widget.DefaultItemAnimator {

        public ThemedItemAnimator(Context context) {
            // This reads the theme's colorBackground and falls back to 0. Zero is the value
            // NetworkListItemLayout treats as restoring its saved background.
            TypedArray ta = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            backgroundColor = ta.getColor(0, 0);
            ta.recycle();
            // A zero change duration makes change animations finish at once; only move animations
            // trigger the fading below.
            setChangeDuration(0L);
        }

        private int backgroundColor;

        @Override
        public void onMoveStarting(RecyclerView.ViewHolder holder) {
            fadeItem(holder, true);
        }

        @Override
        public void onMoveFinished(RecyclerView.ViewHolder holder) {
            fadeItem(holder, false);
        }

        /**
         * A move starts with the row painted in the theme background and finishes with 0, which
         * restores the row's original drawable. Rows that are not NetworkListItemLayout, such as
         * ad views, are left untouched.
         */
        private void fadeItem(RecyclerView.ViewHolder holder, boolean toBackgroundColor) {
            if (holder.itemView instanceof NetworkListItemLayout) {
                ((NetworkListItemLayout) holder.itemView).setForceOpaque(toBackgroundColor ? backgroundColor : 0);
            }
        }
    }
}
