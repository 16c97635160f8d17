/*
 * Draws a grid of minor and major lines, two centre axes and an outer border inside a plot
 * rectangle. The rectangle is inset by the left and top margins on both opposite sides. The static
 * division counts are shared by every instance and must be set before setWidth and setHeight,
 * which divide by them. Margins must also be set before the sizes, because plotRight and
 * plotBottom are derived from them only in setWidth and setHeight.
 */
package com.garnovo.ht6000api;

import android.graphics.Canvas;
import android.graphics.Paint;

final class GridRenderer {
    /**
     * A zero count makes the float cell size infinite, so only the line at offset 0 is drawn.
     */
    private static int horizontalDivisions;
    private static int verticalDivisions;
    private final int minorDivisions;
    private int width;
    private int height;
    private int leftMargin;
    private int topMargin;
    private float cellWidth;
    private float cellHeight;
    private float minorCellWidth;
    private float minorCellHeight;
    private int axisColor;
    private int gridColor;
    private int minorGridColor;
    private float plotLeft;
    private float plotRight;
    private float plotTop;
    private float plotBottom;

    GridRenderer() {
        // Each major cell is split into five minor cells.
        this.minorDivisions = 5;
    }

    final void setWidth(int width) {
        this.width = width;
        // Worked example: width 1000, leftMargin 50 and 10 divisions give cellWidth 90,
        // minorCellWidth 18 and plotRight 950.
        this.cellWidth = (float)(this.width - 2 * this.leftMargin) / horizontalDivisions;
        this.minorCellWidth = this.cellWidth / this.minorDivisions;
        this.plotRight = this.width - this.leftMargin;
    }

    final void setHeight(int height) {
        this.height = height;
        // Worked example: height 600, topMargin 20 and 8 divisions give cellHeight 70,
        // minorCellHeight 14 and plotBottom 580.
        this.cellHeight = (float)(this.height - 2 * this.topMargin) / verticalDivisions;
        this.minorCellHeight = this.cellHeight / this.minorDivisions;
        this.plotBottom = this.height - this.topMargin;
    }

    final void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
        // plotRight is not recomputed here, so a margin change takes effect on the right edge only
        // after the next setWidth.
        this.plotLeft = this.leftMargin;
    }

    final void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
        this.plotTop = topMargin;
    }

    final float getWidth() {
        return this.width;
    }

    final int getHeight() {
        return this.height;
    }

    final float getPlotLeft() {
        return this.plotLeft;
    }

    final float getPlotRight() {
        return this.plotRight;
    }

    final float getPlotTop() {
        return this.plotTop;
    }

    final float getPlotBottom() {
        return this.plotBottom;
    }

    final void setAxisColor(int color) {
        this.axisColor = color;
    }

    final void setGridColor(int color) {
        this.gridColor = color;
    }

    final void setMinorGridColor(int color) {
        this.minorGridColor = color;
    }

    final void draw(Canvas canvas, Paint paint) {
        // Minor lines are drawn first so that major lines, axes and border paint over them.
        paint.setColor(this.minorGridColor);

        // Offsets run over the plot height and width, so no line passes the border. A zero cell
        // height never ends the loop.
        for(float y = 0.0F; y < this.plotBottom - this.plotTop; y += this.minorCellHeight) {
            canvas.drawLine(this.plotLeft, this.plotTop + y, this.plotRight, this.plotTop + y, paint);
        }

        for(float x = 0.0F; x < this.plotRight - this.plotLeft; x += this.minorCellWidth) {
            canvas.drawLine(this.plotLeft + x, this.plotTop, this.plotLeft + x, this.plotBottom, paint);
        }

        paint.setColor(this.gridColor);

        // The first major line sits at offset 0 on the border, and the far edge is left to the
        // border lines.
        for(float y = 0.0F; y < this.plotBottom - this.plotTop; y += this.cellHeight) {
            canvas.drawLine(this.plotLeft, this.plotTop + y, this.plotRight, this.plotTop + y, paint);
        }

        for(float x = 0.0F; x < this.plotRight - this.plotLeft; x += this.cellWidth) {
            canvas.drawLine(this.plotLeft + x, this.plotTop, this.plotLeft + x, this.plotBottom, paint);
        }

        // center axes followed by the outer border
        paint.setColor(this.axisColor);
        // The centre axes are taken from the plot bounds, not from the division count, so with an
        // odd count they fall mid-cell.
        canvas.drawLine(this.plotLeft, this.plotTop + (this.plotBottom - this.plotTop) / 2.0F, this.plotRight, this.plotTop + (this.plotBottom - this.plotTop) / 2.0F, paint);
        canvas.drawLine(this.plotLeft + (this.plotRight - this.plotLeft) / 2.0F, this.plotTop, this.plotLeft + (this.plotRight - this.plotLeft) / 2.0F, this.plotBottom, paint);
        canvas.drawLine(this.plotLeft, this.plotTop, this.plotRight, this.plotTop, paint);
        canvas.drawLine(this.plotLeft, this.plotTop, this.plotLeft, this.plotBottom, paint);
        canvas.drawLine(this.plotRight, this.plotTop, this.plotRight, this.plotBottom, paint);
        canvas.drawLine(this.plotLeft, this.plotBottom, this.plotRight, this.plotBottom, paint);
    }

    static void setVerticalDivisions(int divisions) {
        // The new count applies only at the next setHeight, for every instance.
        verticalDivisions = divisions;
    }

    static void setHorizontalDivisions(int divisions) {
        horizontalDivisions = divisions;
    }
}
