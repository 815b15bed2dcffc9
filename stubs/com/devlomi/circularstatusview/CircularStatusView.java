// Stand-in for CircularStatusView (com.devlomi.circularstatusview, not served): a ring around a status thumbnail,
// split into one arc per status.
package com.devlomi.circularstatusview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularStatusView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int portionsCount;

    public CircularStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library, which reads portions_count, portion_width, portion_spacing and
        // portion_color from XML, this stub ignores attrs and draws 2 dp gray arcs.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
    }

    public void setPortionsCount(int portionsCount) {
        this.portionsCount = portionsCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (portionsCount <= 0) return;
        float inset = paint.getStrokeWidth() / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float sweep = 360f / portionsCount;
        float gap = portionsCount == 1 ? 0 : Math.min(6f, sweep / 2);
        for (int i = 0; i < portionsCount; i++)
            canvas.drawArc(ring, -90 + i * sweep + gap / 2, sweep - gap, false, paint);
    }
}
