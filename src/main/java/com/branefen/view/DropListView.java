package com.branefen.view;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * The drop-down list of DropEditText, as wide as the field it drops from.
 */
public class DropListView extends ListView {
    private final View anchor;

    public DropListView(Context context, View anchor) {
        super(context);
        this.anchor = anchor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Exactly the anchor's measured width, whatever the parent offers. It is 0 until the
        // anchor has been measured.
        super.onMeasure(MeasureSpec.makeMeasureSpec(anchor.getMeasuredWidth(), MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
