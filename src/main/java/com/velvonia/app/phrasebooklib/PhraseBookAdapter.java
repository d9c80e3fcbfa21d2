/*
 * Feeds an ExpandableListView with master categories as groups and their sub-categories as
 * children, matched by categoryMstCd. Until setPhrase is called every count is 0, so the list
 * renders empty. setPhrase also precomputes a comma-joined list of child names per group for the
 * group subtitle. When the last group is drawn and more items are expected, it asks an
 * OnCloseToEndListener whether more remain.
 */
package com.velvonia.app.phrasebooklib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.phrasebooklib.data.PhraseBookCategory;
import com.velvonia.app.phrasebooklib.util.BaseLazyLoadAdapter;

import java.util.HashMap;
import java.util.List;

public class PhraseBookAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    /**
     * Asked for more data when the last group row is drawn.
     */
    private BaseLazyLoadAdapter.OnCloseToEndListener mOnCloseToEndListener;
    private Context mContext;
    private List<PhraseBookCategory> mCategoryList;
    /**
     * Child lists keyed by master category code; every code in mCategoryList is looked up here.
     */
    private HashMap<String, List<PhraseBookCategory>> mListDataChild;
    /**
     * Group subtitle per master code, rebuilt on every setPhrase call.
     */
    private HashMap<String, String> mTitleMap = new HashMap<>();
    /**
     * Starts true so the first drawing of the last group calls the listener; its answer then
     * decides whether later drawings call it again.
     */
    private boolean mHasMoreItemsEnd = true;

    public PhraseBookAdapter(Context context) {
        mContext = context;
    }

    /**
     * Example: children "Greeting", "Thanks", "Sorry" give the subtitle "Greeting,Thanks,Sorry".
     * The comma is added only while cnt is below the list size, so there is no trailing comma; one
     * child gives just its name and an empty list gives "".
     */
    public void setPhrase(List<PhraseBookCategory> category, HashMap<String, List<PhraseBookCategory>> child) {
        mCategoryList = category;
        mListDataChild = child;
        // Cleared first so codes missing from the new data keep no old subtitle.
        mTitleMap.clear();

        for (PhraseBookCategory item : category) {
            List<PhraseBookCategory> list = child.get(item.categoryMstCd);
            int cnt = 0;
            StringBuilder str = new StringBuilder();
            for (PhraseBookCategory childItem : list) {
                str.append(childItem.categorySubNm);
                cnt++;
                if (cnt < list.size()) {
                    str.append(",");
                }
            }
            mTitleMap.put(item.categoryMstCd, str.toString());
        }
    }

    public void setOnCloseToEndListener(BaseLazyLoadAdapter.OnCloseToEndListener listener) {
        mOnCloseToEndListener = listener;
    }

    public BaseLazyLoadAdapter.OnCloseToEndListener getOnCloseToEndListener() {
        return mOnCloseToEndListener;
    }

    public void setHasMoreItemsEnd(boolean hasMoreItemsEnd) {
        mHasMoreItemsEnd = hasMoreItemsEnd;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (mListDataChild == null) return null;
        return mListDataChild.get(mCategoryList.get(groupPosition).categoryMstCd).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, matching hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_phrasebook, null);
            holder = new ViewHolder();
            holder.content = (TextView) convertView.findViewById(R.id.content);
            // The holder is stored as the tag so a recycled row skips findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PhraseBookCategory data = (PhraseBookCategory) getChild(groupPosition, childPosition);
        // Shows name and phrase count, e.g. "Greeting(12)".
        holder.content.setText(data.categorySubNm + "(" + data.phraseNum + ")");
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mListDataChild == null ? 0 : mListDataChild.get(mCategoryList.get(groupPosition).categoryMstCd).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCategoryList == null ? null : mCategoryList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mCategoryList == null ? 0 : mCategoryList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        PhraseBookCategory group = (PhraseBookCategory) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_phrasebook_group, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView sub_title = (TextView) convertView.findViewById(R.id.sub_title);
        ImageView expand_icon = (ImageView) convertView.findViewById(R.id.expand_icon);
        // Shows name and sub-category count, e.g. "Travel(5)", with the joined child names below.
        title.setText(group.categoryMstNm + "(" + group.subCategoryNum + ")");
        sub_title.setText(mTitleMap.get(group.categoryMstCd));

        if (isExpanded) {
            expand_icon.setBackgroundResource(R.drawable.selector_btn_option_close);
        } else {
            expand_icon.setBackgroundResource(R.drawable.selector_btn_option_open);
        }

        // Example: with 10 groups this fires when group 9 is drawn. The listener's return value
        // becomes the new flag, so false stops further calls until setHasMoreItemsEnd(true).
        if (mHasMoreItemsEnd == true && (getGroupCount() - 1 == groupPosition)) {
            BaseLazyLoadAdapter.OnCloseToEndListener listener = getOnCloseToEndListener();
            if (listener != null) {
                mHasMoreItemsEnd = listener.onCloseToEnd(getGroupId(groupPosition), groupPosition);
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(View view) {

    }

    private static class ViewHolder {
        TextView content;
    }
}
