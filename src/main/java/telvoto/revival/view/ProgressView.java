/*
 * Draws a circular progress ring: a light grey full circle as the track, with an accent-coloured
 * arc over it for the current percentage. The morph value shrinks the ring's radius toward zero.
 * setMorph and setProgress each store their value and then call invalidate, so the next onDraw
 * repaints from those fields.
 */
package telvoto.revival.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import telvoto.revival.R;

/**
 * A ring showing progress from 0 to 100 as an arc. Morph runs from 0 (the full ring) to 1 (shrunk
 * to nothing); ProgressViewTransition animates it.
 */
public class ProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float morph;
    private int progress;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
        // Read as an integer with a default of 0, so a layout can only start the view at a whole
        // morph value.
        morph = attributes.getInt(R.styleable.ProgressView_morph, 0);
        attributes.recycle();

        // 4 dp converted to pixels; at density 2 both strokes are 8 px wide.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public float getMorph() {
        return morph;
    }

    public void setMorph(float morph) {
        this.morph = morph;
        invalidate();
    }

    /**
     * Progress in percent, 0 to 100.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting the stroke width keeps the stroke inside the view. For a 100×80 view with an
        // 8 px stroke at morph 0.5: (80 − 8) / 2 × 0.5 = 18.
        float radius = (Math.min(getWidth(), getHeight()) - arcPaint.getStrokeWidth()) / 2f * (1 - morph);
        // At morph 1 the radius is 0 and nothing is drawn.
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(bounds, trackPaint);
        // The sweep starts at −90°, the top of the circle. The int product 360 × progress is
        // divided by a float, so a progress of 25 sweeps 9000 / 100 = 90°.
        canvas.drawArc(bounds, -90, 360 * progress / 100f, false, arcPaint);
    }
}
