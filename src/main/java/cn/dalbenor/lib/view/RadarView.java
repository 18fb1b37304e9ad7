/*
 * Draws three evenly spaced rings and a filled 45-degree wedge that turns by 3 degrees per frame.
 * Each onDraw advances the angle and schedules the next redraw 20 ms later, so once drawn the view
 * keeps animating by itself. Its size can be fixed in dp; otherwise the layout decides.
 */
package cn.dalbenor.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar with a rotating sweep, shown while scanning.
 */
public class RadarView extends View {

    public enum Direction { CLOCK_WISE, ANTI_CLOCK_WISE }

    private int viewSize = 0;
    private Direction direction = Direction.CLOCK_WISE;
    private int angle = 0;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(0xFF4A90D9);
        sweepPaint.setColor(0x804A90D9);
    }

    // Diameter in dp
    public void setViewSize(int size) {
        // Stored in pixels, e.g. 100 dp at density 2 gives 200 px; the cast truncates rather than
        // rounds. requestLayout makes onMeasure pick up the new size.
        viewSize = (int) (size * getResources().getDisplayMetrics().density);
        requestLayout();
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero, the default, leaves measuring to the parent's specs; a fixed size ignores them.
        if (viewSize > 0) {
            setMeasuredDimension(viewSize, viewSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, r * i / 3, circlePaint);
        }

        // Sweep trails behind its leading edge
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        // Clockwise, the wedge spans angle-45 to angle, so angle is its leading edge;
        // counter-clockwise it spans angle to angle+45 and angle again leads, going backwards.
        canvas.drawArc(oval, direction == Direction.CLOCK_WISE ? angle - 45 : angle, 45, true, sweepPaint);

        // Adding 357 modulo 360 is a step of -3 degrees that stays non-negative: from 0 it gives
        // 357, then 354.
        angle = (angle + (direction == Direction.CLOCK_WISE ? 3 : 357)) % 360;
        postInvalidateDelayed(20);
    }
}
