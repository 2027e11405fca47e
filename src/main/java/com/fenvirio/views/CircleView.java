/*
 * Draws a filled, anti-aliased circle in one color read from the layout attributes, red by
 * default; setColor recolors it and repaints.
 */
package com.fenvirio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenvirio.R;

public class CircleView extends View {

    private Paint paint;

    public CircleView(Context context) {
        super(context);
        init(null, 0);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircleView, defStyle, 0);
        // Index 0 is the first entry of the CircleView styleable; Color.RED is used when the
        // attribute is absent or attrs is null.
        int color = a.getColor(0, Color.RED);

        a.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        int xCenter = width / 2;
        int yCenter = height / 2;

        // The radius is half the width, not the height: a 200 by 120 view draws a circle centred
        // at (100, 60) with radius 100.
        canvas.drawCircle(xCenter, yCenter, xCenter, paint);
    }

    public void setColor(int color){
        paint.setColor(color);
        // invalidate schedules onDraw so the new paint color appears.
        invalidate();
    }
}
