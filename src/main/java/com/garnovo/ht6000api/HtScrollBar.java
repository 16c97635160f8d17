/*
 * Horizontal bar showing which share of memory depth is on screen: a thumb whose width is the
 * sample limit's share of memory depth, centred at a fractional position, plus a red marker at the
 * trigger position. setThumbPos moves the thumb and redraws, while updateScrollBarThumbWidth
 * changes the width without redrawing.
 */
package com.garnovo.ht6000api;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HtScrollBar extends View {
    private float thumbPos = 0.5f;
    /**
     * Holds the sample count the thumb represents; each constructor creates it after
     * initAttributes.
     */
    private final SampleLimit SCROLL_LIMIT;
    private int barColor = Color.WHITE;
    private Paint thumbPaint;
    private Paint triggerPaint;

    public HtScrollBar(Context context) {
        super(context);
        initAttributes(null, 0);
        SCROLL_LIMIT = new SampleLimit();
    }

    public HtScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
        SCROLL_LIMIT = new SampleLimit();
    }

    public HtScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
        SCROLL_LIMIT = new SampleLimit();
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HtScrollBar, defStyle, 0);
        barColor = a.getColor(R.styleable.HtScrollBar_barColor, barColor);
        a.recycle();

        // Paints for the thumb and the trigger marker
        thumbPaint = new Paint();
        thumbPaint.setColor(barColor);
        triggerPaint = new Paint();
        triggerPaint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The thumb covers sampleLimit / memoryDepth of the width; 2500 of 10000 on a 400-pixel
        // bar gives 100 pixels. Multiplying by 1.0F first keeps the division in float.
        float ratio = 1.0F * SCROLL_LIMIT.getSampleLimit();
        ratio /= GarnovoSdk.getMemoryDepth();
        float thumbWidth = getWidth() * ratio;
        float center = this.thumbPos * getWidth();
        float halfWidth = thumbWidth / 2.0f;

        float left = center - halfWidth;
        float right = center + halfWidth;
        // Only the drawn rectangle is clamped, so a thumb near either end is drawn narrower.
        if (left < 0) {
            left = 0;
        }

        if (right > getWidth()) {
            right = getWidth();
        }

        canvas.drawRect(left, 0, right, getHeight(), this.thumbPaint);

        // The trigger position is read as a percentage of the width, and the marker is 2 pixels
        // wide, centred on it.
        float triggerX = GarnovoSdk.getTriggerXPos() / 100.0F * getWidth() - 1.0F;
        canvas.drawRect(triggerX, 0.0F, triggerX + 2.0F, getHeight(), this.triggerPaint);

    }

    /**
     * Fraction of the width, 0 to 1, at which the thumb is centred.
     */
    public void setThumbPos(float thumbPos) {
        this.thumbPos = thumbPos;
        this.invalidate();
    }

    /**
     * Takes effect on the next redraw, since no invalidate is requested here.
     */
    public void updateScrollBarThumbWidth(int sampleLimit) {
        this.SCROLL_LIMIT.setSampleLimit(sampleLimit);
    }
}
