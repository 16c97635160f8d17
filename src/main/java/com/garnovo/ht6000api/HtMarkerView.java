package com.garnovo.ht6000api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Trigger level marker: an arrow filling the view that points right, at the scope, drawn in the
 * marker color (the trigger source channel's color, see GarnovoSdk.updateTriggerLevelColor).
 */
public class HtMarkerView extends View {
    private int markerColor = Color.WHITE;
    private Paint markerPaint = new Paint();
    private Path markerPath = new Path();

    public HtMarkerView(Context context) {
        super(context);
    }

    public HtMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Square body on the left two thirds, tip at the middle of the right edge.
        float width = getWidth();
        float height = getHeight();
        this.markerPath.reset();
        this.markerPath.moveTo(0.0F, 0.0F);
        this.markerPath.lineTo(width * 2.0F / 3.0F, 0.0F);
        this.markerPath.lineTo(width, height / 2.0F);
        this.markerPath.lineTo(width * 2.0F / 3.0F, height);
        this.markerPath.lineTo(0.0F, height);
        this.markerPath.close();
        this.markerPaint.setColor(this.markerColor);
        this.markerPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(this.markerPath, this.markerPaint);
    }

    public int getMarkerColor() {
        return this.markerColor;
    }

    /**
     * Does not invalidate; the caller redraws when the color changed.
     */
    public void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;
    }
}
