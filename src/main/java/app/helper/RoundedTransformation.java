/*
 * Rounds the corners of each bitmap Picasso passes to transform by drawing the source through a
 * clamped shader into a new ARGB_8888 bitmap of the same size, so the corners and the margin strip
 * stay transparent. Radius and margin are converted from dp to pixels once in the constructor and
 * built into key(), so Picasso caches each size separately.
 */
package app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {
    private final int radius;
    private final int margin;
    private String description;

    // radius is corner radius in dp
    // margin is the border in dp
    public RoundedTransformation(Context context, int radiusDp, int marginDp) {
        this.radius = ViewUtils.dpToPx(context, radiusDp);
        this.margin = ViewUtils.dpToPx(context, marginDp);
        this.description = "rounded(radius=" + radius + ", margin=" + margin + ")";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The rect is inset by margin on every side: a 100x100 source with a 4 px margin fills
        // (4,4) to (96,96).
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

        // Recycles the source once it is drawn; callers must not use it after transform().
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        return this.description;
    }
}
