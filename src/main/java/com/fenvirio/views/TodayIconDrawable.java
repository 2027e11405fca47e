/*
 * Drawable that draws a day number as bold white centred text inside its bounds; setDayNumber
 * swaps the text and asks the host to redraw.
 */
package com.fenvirio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.fenvirio.R;

import app.helper.ViewUtils;

public class TodayIconDrawable extends Drawable {

    /**
     * Static, so each new instance overwrites the size for all instances with the value read from
     * resources.
     */
    private static float textSize = 12f;

    private final Paint paint;
    private final int padding;
    private final Rect textBounds = new Rect();
    private String text = "1";

    public TodayIconDrawable(Context context) {
        textSize = context.getResources().getDimension(R.dimen.today_icon_text_size);
        // Padding is 2dp on densities up to 2 and 3dp above.
        padding = ViewUtils.dpToPx(context, context.getResources().getDisplayMetrics().density <= 2 ? 2 : 3);
        paint = new Paint();
        paint.setAlpha(255);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
    }

    public void setDayNumber(int dayNumber) {
        this.text = Integer.toString(dayNumber);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float fontTotalHeight = textBounds.bottom - textBounds.top;
        Rect bounds = getBounds();
        // Halving bounds.right centres the text horizontally when the bounds start at 0.
        int xPos = (bounds.right) / 2;
        // The baseline puts the text's middle half the padding below the bounds' middle. Bottom
        // 48, text height 20 and padding 6 give baseline 37, so the text spans roughly 17 to 37,
        // centred on 27 against 24.
        float yPos = ((float) bounds.bottom + fontTotalHeight + padding) / 2f;
        canvas.drawText(text, xPos, yPos, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
