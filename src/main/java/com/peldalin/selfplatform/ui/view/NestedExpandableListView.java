/*
 * Measures with a very large AT_MOST height, so the list reports the full height of all its rows
 * instead of a scrollable window.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * 嵌套在列表项中的ExpandableListView，按全部内容的高度测量，不自行滚动
 */
public class NestedExpandableListView extends ExpandableListView {

    public NestedExpandableListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by 2 keeps the size clear of the two high bits that MeasureSpec uses for
        // the mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
