// Stand-in for melnykov's FloatingActionButton: an ImageButton drawn as a raised circle in the
// theme's accent colour, showing its src in the middle.
package com.melnykov.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(a.getColor(0, 0xFF2196F3));
        a.recycle();
        setBackground(circle);
        setScaleType(ScaleType.CENTER);
        setElevation(6 * context.getResources().getDisplayMetrics().density);
    }
}
