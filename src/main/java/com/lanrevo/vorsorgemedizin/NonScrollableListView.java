/*
 * Sizes a ListView to the full height of all its rows instead of letting it scroll, by measuring
 * with an effectively unbounded height and storing the result in its layout params.
 */
package com.lanrevo.vorsorgemedizin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollableListView extends ListView {

    public NonScrollableListView(Context context) {
        super(context);
    }

    public NonScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Integer.MAX_VALUE >> 2 is the largest size that fits the measure spec's size bits, since
        // the top two bits hold the mode; with AT_MOST the list measures every row.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // The measured height is copied into the layout params so the parent lays the list out at
        // that full height.
        params.height = getMeasuredHeight();
    }
}
