package com.velvonia.app.phrasebooklib.util.qab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup at an anchor view that lists action items; a tap on one reports its position and
 * action id to the listener.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context mContext;
    private final LinearLayout mItemLayout;
    private final PopupWindow mPopup;
    private final List<ActionItem> mActionItems = new ArrayList<>();
    private OnActionItemClickListener mListener;

    /**
     * orientation is LinearLayout's: 1 lists the items one below the other, 0 side by side.
     */
    public QuickAction(Context context, int orientation) {
        mContext = context;
        mItemLayout = new LinearLayout(context);
        mItemLayout.setOrientation(orientation);
        mItemLayout.setBackgroundColor(0xFFFFFFFF);
        mPopup = new PopupWindow(mItemLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    /**
     * closeOnClick: whether a tap on the item also closes the popup.
     */
    public void addActionItem(final ActionItem action, final boolean closeOnClick) {
        final int pos = mActionItems.size();
        mActionItems.add(action);

        TextView itemView = new TextView(mContext);
        itemView.setText(action.getTitle());
        itemView.setTextColor(0xFF212121);
        itemView.setPadding(32, 24, 32, 24);
        itemView.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                if (closeOnClick) {
                    mPopup.dismiss();
                }
            }
        });
        mItemLayout.addView(itemView);
    }

    public ActionItem getActionItem(int pos) {
        return mActionItems.get(pos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    public void show(View anchor) {
        mPopup.showAsDropDown(anchor);
    }
}
