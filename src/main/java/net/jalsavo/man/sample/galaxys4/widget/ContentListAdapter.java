/*
 * Expandable-list adapter for the table of contents. Groups come from one list, and each group's
 * children come from the list at the same index in a parallel list of lists. The chapter value
 * chosen at construction fixes the background selectors and text colours for every row. Each row
 * is marked selected when the current book offset falls inside that entry's offset range.
 */
package net.jalsavo.man.sample.galaxys4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.jalsavo.man.sample.galaxys4.R;

public class ContentListAdapter extends BaseExpandableListAdapter {

    /**
     * Only CHAPTER_1 gets the chapter-1 styling; any other value, not just CHAPTER_2, gets the
     * chapter-2 styling.
     */
    public final static int CHAPTER_1 = 0;
    public final static int CHAPTER_2 = 1;

    public int chapter;
    /**
     * -1 means no position is known, so isItemSelectedAt marks nothing as selected.
     */
    private long mCurrentOffset = -1L;
    private long mBookVolume = 0L;

    private int mTitleBGResId;
    private int mSubTitleBgResId;
    private ColorStateList mTitleColor;
    private ColorStateList mSubTitleColor;
    private LayoutInflater mInflater = null;
    private int mTitleResId;
    private int mSubTitleResId;

    private ArrayList<ContentItem> mGroupItems;
    /**
     * Must hold one inner list per group, in group order, because getChild, getChildrenCount and
     * getChildView index it by groupPosition.
     */
    private ArrayList<ArrayList<ContentItem>> mChildItems;

    public ContentListAdapter(Context context,
                              ArrayList<ContentItem> groupItems,
                              ArrayList<ArrayList<ContentItem>> childItems,
                              int titleResId, int subTitleResId, int chapter)
    {
        this.chapter = chapter;
        mGroupItems = groupItems;
        mChildItems = childItems;
        mTitleResId = titleResId;
        mSubTitleResId = subTitleResId;

        Resources res = context.getResources();

        // Resolves all style resources once here, so rows built later reuse them without reading
        // resources again.
        if (chapter == CHAPTER_1) {
            mTitleBGResId = R.drawable.contents_chapter_1_title_selector;
            mSubTitleBgResId = R.drawable.contents_chapter_1_subtitle_selector;

            mTitleColor = res.getColorStateList(R.color.contents_chapter_1_item_title_text);
            mSubTitleColor = res.getColorStateList(R.color.contents_chapter_1_item_subtitle_text);
        } else {
            mTitleBGResId = R.drawable.contents_chapter_2_title_selector;
            mSubTitleBgResId = R.drawable.contents_chapter_2_subtitle_selector;

            mTitleColor = res.getColorStateList(R.color.contents_chapter_2_item_title_text);
            mSubTitleColor = res.getColorStateList(R.color.contents_chapter_2_item_subtitle_text);
        }

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ContentItem item = mChildItems.get(groupPosition).get(childPosition);

        // A new row is inflated on every call and convertView is not reused, so each returned view
        // reflects the current offset.
        View v = mInflater.inflate(mSubTitleResId, null);

        // title setting
        TextView subTitleView = (TextView)v.findViewById(R.id.titleText);
        subTitleView.setTextColor(mSubTitleColor);
        subTitleView.setText(item.title);
        subTitleView.setSelected(this.isItemSelectedAt(item));

        View itemLayout = v.findViewById(R.id.itemLayout);
        itemLayout.setBackgroundResource(mSubTitleBgResId);

        return v;
    }

    /**
     * Half-open range check: with offset 100 and maxOffset 200, a current offset of 100 selects
     * the item but 200 doesn't. The >= 0 guard keeps the -1 default from matching anything.
     */
    private boolean isItemSelectedAt(ContentItem item) {
        return (mCurrentOffset >= 0
                && mCurrentOffset >= item.offset
                && mCurrentOffset < item.maxOffset);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroupItems.size();
    }

    /**
     * Ids are simply positions; this matches hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        ContentItem item = mGroupItems.get(groupPosition);

        View v = mInflater.inflate(mTitleResId, null);

        // chapter setting
        TextView chapterView = (TextView)v.findViewById(R.id.chapterText);
        // Group items built without a chapter pass null here.
        chapterView.setText(item.chapter);

        // title setting
        TextView titleView = (TextView)v.findViewById(R.id.titleText);
        titleView.setTextColor(mTitleColor);
        titleView.setText(item.title);
        titleView.setSelected(isItemSelectedAt(item));

        View itemLayout = v.findViewById(R.id.itemLayout);
        itemLayout.setBackgroundResource(mTitleBGResId);

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setBookVolume(long bookVolume) {
        mBookVolume = bookVolume;
    }

    /**
     * Only stores the value. Rows already shown keep their old selection until the list rebuilds
     * them, for example after notifyDataSetChanged.
     */
    public void setCurrentOffset(long offset) {
        mCurrentOffset = offset;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
