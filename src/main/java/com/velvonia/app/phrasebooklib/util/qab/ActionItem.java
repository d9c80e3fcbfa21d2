/*
 * Holds an action's id, title and icon, set once in the constructor and read by QuickAction to
 * build an item view and report the id.
 */
package com.velvonia.app.phrasebooklib.util.qab;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup.
 */
public class ActionItem {

    private int mActionId;
    private String mTitle;
    private Drawable mIcon;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
