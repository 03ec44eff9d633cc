package com.valvalio.voicechanger.audioeffects.jd8.Ads.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Grows its own height to fit every child, so the list does not scroll on its own.
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int oldCount = 0;

    /**
     * Resizes only when the child count changes and some row is shown. Every row is taken to be as
     * tall as the first one plus 1 px: three 100 px rows give 303 px.
     */
    @Override public void onDraw(Canvas c) {

        if (getChildCount() != oldCount && getChildCount() > 0) {
            int height = 1+getChildAt(0).getHeight();

            oldCount = getChildCount();

            ViewGroup.LayoutParams params = getLayoutParams();

            params.height = height * getChildCount();

            setLayoutParams(params);
        }

        super.onDraw(c);
    }
}
