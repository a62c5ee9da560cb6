/*
 * ImageView that measures normally, then forces its height to its measured width so it is always
 * square.
 */
package com.zalvizo.panosphere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures first so getMeasuredWidth holds the width the parent allows; the height spec is
        // then ignored, e.g. width 200 gives 200x200.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // noinspection SuspiciousNameCombination
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

}
