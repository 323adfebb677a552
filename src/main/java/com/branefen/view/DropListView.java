package com.branefen.view;

import android.content.Context;
import android.widget.ListView;

/**
 * The drop-down list of DropEditText, as wide as the field it drops from.
 */
public class DropListView extends ListView {
    private final int width;

    public DropListView(Context context, int width) {
        super(context);
        this.width = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
