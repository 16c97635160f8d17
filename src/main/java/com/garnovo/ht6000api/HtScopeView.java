/*
 * Custom Android view that renders an oscilloscope screen: a grid, the live channel traces, extra
 * captured waveforms, reference and math traces, an FFT curve, auto-measure text, frequency and
 * counter labels, and a trace cursor. Sample data and positions come from the WaveformModel held
 * in viewPort and from the static GarnovoSdk and AutowaveLoader state, while GridRenderer supplies
 * the plot rectangle that every draw step maps into. Vertical mapping uses sampleToPixelRatio,
 * which only onSizeChanged computes, so drawing depends on a size having been set. update
 * refreshes the model and schedules a redraw on the main thread, and pinch gestures become
 * listener callbacks in 80-pixel steps.
 */
package com.garnovo.ht6000api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.garnovo.ht6000api.ht6000.AutomeasureItem;
import com.garnovo.ht6000api.ht6000.MathOperator;

import java.util.List;

public class HtScopeView extends View implements ScaleGestureDetector.OnScaleGestureListener, WaveformHost {
    /**
     * Receives pinch and channel-selection callbacks; every call site checks it for null, so it
     * may be left unset.
     */
    HtScopeViewListener listener;
    private GridRenderer grid;

    private int triggerSourceIndex;
    private Paint[] channelPaints;
    private Paint[] channelTextPaints;
    private Paint tracePaint;
    private Path tracePath;
    private Paint textPaint;
    private Paint refPaint;
    private Paint mathPaint;
    private Paint fftPaint;
    private Paint cursorPaint;
    private Paint pinchPaint;
    private Paint gridPaint;

    /**
     * Sample range mapped onto the plot height; read from layout attributes, 0 and 255 by default.
     */
    private int sampleMax;
    private int sampleMin;
    /**
     * Pixels per sample unit, set in onSizeChanged as plot height divided by (sampleMax -
     * sampleMin); a 510-pixel plot with the default 0..255 range gives 2.
     */
    private float sampleToPixelRatio;

    private Path[] tracePaths;

    private boolean gestureEnabled;
    private boolean unusedFlag = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * HORIZONTAL or VERTICAL while a pinch is in progress, as chosen in onScaleBegin, and NONE
     * after onScaleEnd.
     */
    private int gestureMode = GestureMode.NONE;
    private boolean drawAutoMeasure;
    private boolean frequencyMeterEnabled;
    private boolean counterEnabled;
    private String frequencyText;
    private String counterText;
    /**
     * Span from which the next 80-pixel pinch step is measured; reset to the current span each
     * time a step fires.
     */
    private float pinchStartX;
    private float pinchStartY;
    /**
     * Time in milliseconds at which the last pinch ended, set in onScaleEnd.
     */
    long scaleEndTime;

    private long lastScaleEndTime = 0;

    private void drawFftCurve(Canvas canvas) {
        GarnovoDevice device = GarnovoSdk.getDevice();
        if (device == null) {
            return;
        } else if (!device.getFftSettings().isEnabled()) {
            return;
        } else {
            // The 512 spectrum bins are spread across the grid width; bin 0 is never drawn because
            // the loop starts at 1.
            float step = this.grid.getWidth() / 512.0F;
            Path path = new Path();
            double scale = device.getFftSettings().getScaleValue() * 8.0D;
            double previousValue = 0.0D;
            for (int i = 1; i < 512; ++i) {
                float x = this.grid.getPlotLeft() + i * step;
                // The bin is divided by eight times the scale setting and mapped to 0..255 units,
                // negated so larger values move up; with a scale value of 1 and a bin of 16 the
                // level is -510.
                int level = (int)(0.0D - device.getFftSettings().getSpectrum()[i] / scale * 255.0D);

                double levelY = this.viewPort.getFftLevelY();
                double top = this.grid.getPlotTop();
                double offset = level * this.sampleToPixelRatio;
                // The model's FFT baseline plus the level in pixels, then clamped to the plot
                // rectangle so spikes stay inside the grid.
                int y = (int)(top + levelY + offset);
                if (y > this.grid.getPlotBottom()) {
                    y = (int)this.grid.getPlotBottom();
                }

                if (y < this.grid.getPlotTop()) {
                    y = (int)this.grid.getPlotTop();
                }
                float fftY = y;

                // jumps larger than 15 between neighbouring values are not connected
                if (i == 1) {
                    path.moveTo(x, fftY);
                    previousValue = device.getFftSettings().getSpectrum()[i];
                } else if (Math.abs(device.getFftSettings().getSpectrum()[i] - previousValue) <= 15.0D) {
                    path.lineTo(x, fftY);
                    previousValue = device.getFftSettings().getSpectrum()[i];
                } else {
                    path.moveTo(x, fftY);
                    previousValue = device.getFftSettings().getSpectrum()[i];
                }
            }

            canvas.drawPath(path, this.fftPaint);
        }
    }

    /**
     * Draws text right-aligned in a filled box whose right edge sits 8 pixels from the canvas
     * edge, with 2 pixels of padding per side. Row 1 starts 8 pixels from the top and each later
     * row is one font height plus 4 pixels lower, so row 2 with a 24-pixel font begins at 36. The
     * paint is left holding textColor afterwards.
     */
    private static void drawLabel(Canvas canvas, Paint paint, String text, int row, int backgroundColor, int textColor) {
        float textWidth = paint.measureText(text);
        float left = canvas.getWidth() - textWidth - 4.0F - 8.0F;
        Paint.FontMetrics metrics = new Paint.FontMetrics();
        paint.setColor(backgroundColor);
        paint.getFontMetrics(metrics);
        float top = (row - 1) * (metrics.bottom - metrics.top + 4.0F) + 8.0F;
        canvas.drawRect(left, top, canvas.getWidth() - 8, metrics.bottom + top - metrics.top + 4.0F, paint);
        paint.setColor(textColor);
        canvas.drawText(text, canvas.getWidth() - textWidth - 2.0F - 8.0F, top - metrics.top + 2.0F, paint);
    }

    /**
     * A running capture always shows 2500 samples; a stopped one scales that by the timebase ratio
     * and truncates, so a ratio of 0.5 gives 1250.
     */
    private int getSamplesPerScreen(float timebaseRatio, boolean isRunning) {
        return isRunning ? 2500 : (int)(timebaseRatio * 2500.0F);
    }

    /**
     * Returns a new array of the current trace colours, one per channel paint, in channel order.
     */
    final int[] getChannelColors() {
        int[] colors = new int[this.channelPaints.length];

        for (int i = 0; i < colors.length; ++i) {
            colors[i] = this.channelPaints[i].getColor();
        }

        return colors;
    }

    /**
     * Draws each enabled model channel with the paint of the same index, centred on the model's
     * offset; nothing is drawn without a connected device.
     */
    private void drawChannels(Canvas canvas) {
        GarnovoDevice device = GarnovoSdk.getDevice();
        if (device == null) {
            return;
        }
        if (this.viewPort.getChannelCount() <= 0) {
            return;
        }
        for (int i = 0; i < this.viewPort.getChannels().length; ++i) {
            Channel channel = this.viewPort.getChannels()[i];
            if (channel.isEnabled()) {
                this.drawChannel(canvas, channel, this.channelPaints[i], this.viewPort.getOffset(), this.viewPort.isRunning(), device.getTimebaseRatio());
            }
        }
    }

    /**
     * Draws the AutowaveLoader channels stretched across the full plot width, independent of the
     * viewport offset.
     */
    private void drawWaveforms(Canvas canvas) {
        if (AutowaveLoader.getChannelCount() <= 0) {
            return;
        }
        for (int channelIndex = 0; channelIndex < AutowaveLoader.getChannelCount(); ++channelIndex) {
            short[] samples = AutowaveLoader.getChannels()[channelIndex].shortSamples;
            SignalMath waveformData = AutowaveLoader.getChannels()[channelIndex];
            int visibleCount;
            if (waveformData == null) {
                visibleCount = -1;
            } else {
                // long captures are trimmed at both ends
                visibleCount = waveformData.shortSamples.length;
                if (visibleCount > 20000) {
                    visibleCount -= 2000;
                } else if (visibleCount > 10000) {
                    visibleCount -= 1000;
                } else if (visibleCount > 5000) {
                    visibleCount -= 500;
                }
            }
            // The kept window is centred in the buffer: 12000 samples keep 11000, so start is 6000
            // - 5500 = 500 and end is 11500, dropping 500 at each end.
            int start = AutowaveLoader.getChannels()[channelIndex].shortSamples.length / 2 - visibleCount / 2;
            int color = this.getChannelColors()[channelIndex];
            // Subtracting sampleOffset minus level shifts each raw sample before it is mapped to a
            // y position.
            int offset = AutowaveLoader.getChannels()[channelIndex].sampleOffset - AutowaveLoader.getChannels()[channelIndex].level;
            int end = visibleCount + start;

            // A window that would run past the buffer is not drawn at all.
            if (end <= samples.length) {
                this.tracePaint.setColor(color);
                this.tracePath.reset();
                float y = this.sampleToPoint(samples[start] - offset);
                this.tracePath.moveTo(this.grid.getPlotLeft(), y);

                for (int i = start + 1; i < end; ++i) {
                    // The window's samples are spread evenly from plotLeft towards plotRight.
                    float step = (this.grid.getPlotRight() - this.grid.getPlotLeft()) / (end - start);
                    int x = (int)(this.grid.getPlotLeft() + (i - start) * step);
                    y = this.sampleToPoint(samples[i] - offset);
                    this.tracePath.lineTo(x, y);
                }
                canvas.drawPath(this.tracePath, this.tracePaint);
            }
        }
    }

    /**
     * Writes one line per auto-measure item, as CH<n>:<type> = <result>, in that channel's text
     * colour, starting one eighth of the height above the bottom.
     */
    @SuppressLint("DefaultLocale")
    private void drawMeasurements(Canvas canvas) {
        if (!this.drawAutoMeasure) {
            return;
        }

        List items = GarnovoSdk.getAutoMeasureItems();
        float leftX = this.grid.getWidth() / 10.0F;
        float rightX = this.grid.getWidth() / 2.0F + this.grid.getWidth() / 10.0F;
        float y = this.grid.getHeight() - this.grid.getHeight() / 8;
        float lineHeight = this.channelTextPaints[0].descent() - this.channelTextPaints[0].ascent();

        // two items per row, rows go upwards from the bottom
        int index = 0;
        for (AutomeasureItem measureItem : (List<AutomeasureItem>) items) {
            // A missing result is replaced in the item itself, so the placeholder stays for later
            // draws.
            if (measureItem.simpleResult == null) {
                measureItem.simpleResult = "****";
            }

            String text = String.format("CH%d:%s = %s", measureItem.channelIndex + 1, measureItem.automeasureType, measureItem.simpleResult);
            float x;
            float nextY;
            // Even positions go in the left column at the current y; odd positions go in the right
            // column on the same row, after which y moves up one line height for the next pair.
            if (index % 2 == 0) {
                x = leftX;
                nextY = y;
            } else {
                nextY = y - lineHeight;
                x = rightX;
            }

            // channelIndex selects the text paint; items on other channels are not drawn, as
            // measureAll skips them.
            if (measureItem.channelIndex > this.channelTextPaints.length - 1 || measureItem.channelIndex < 0)
                continue;
            canvas.drawText(text, x, y, this.channelTextPaints[measureItem.channelIndex]);
            // index counts only drawn items, so skipped items leave no gap in the columns.
            index++;
            y = nextY;
        }
    }

    /**
     * Maps one sample to a y pixel. The zero line is the channel level mapped by sampleToPoint;
     * the sample is measured from the live level while running or the reference level when
     * stopped, but from 0 for captured channels, and stopped traces are divided by the voltage
     * scale. Example: level 128, base 128, sample 148, ratio 2 and scale 1 put y 40 pixels above
     * the level line. The result is clamped to 0..view height.
     */
    private float getChannelY(Channel channel, int index, boolean isRunning) {
        float levelY = sampleToPoint(channel.getLevel());
        int baseLevel = 0;
        float scale;
        if (isRunning) {
            if (!channel.isCaptured()) {
                baseLevel = channel.getLevel();
            }
            scale = 1.0F;
        } else {
            scale = channel.getVoltageScale();
            if (!channel.isCaptured()) {
                baseLevel = channel.getRefLevel();
            }
        }
        short sample = channel.getSamples()[index];

        // a zero sample of a channel without range is drawn at the channel level
        if (channel.getMinValue() == 0 && channel.getMaxValue() == 0 && !isRunning && sample == 0) {
            return (1.0F - channel.getLevel() / 255.0F) * this.getHeight();
        } else {
            float y = levelY - (sample - baseLevel) * sampleToPixelRatio / scale;
            if (y < 0.0F) {
                y = 0.0F;
            }

            float clampedY = y;
            if (y > this.getHeight()) {
                clampedY = this.getHeight();
            }

            return clampedY;
        }
    }

    @Override
    public float getSampleToPointRatio() {
        return this.sampleToPixelRatio;
    }

    /**
     * Converts a sample value to a y pixel with 0 at the plot bottom, clamped to the plot
     * rectangle; with ratio 2, value 100 lands 200 pixels above the bottom.
     */
    private int sampleToPoint(int value) {
        int y = (int) (this.grid.getPlotBottom() - value * this.sampleToPixelRatio);
        if (y > this.grid.getPlotBottom())
            y = (int) this.grid.getPlotBottom();
        if (y < this.grid.getPlotTop())
            y = (int) this.grid.getPlotTop();
        return y;
    }

    /**
     * Draws one channel so that the sample at position sits at the horizontal centre of the grid.
     * The window runs half a screen either side of position, clipped to 0 and to memory depth - 1,
     * and the end index itself is excluded. zoom sizes the screen only while stopped.
     */
    private void drawChannel(Canvas canvas, Channel channel, Paint paint, int position, boolean isRunning, float zoom) {
        if (channel == null) return;

        int samplesPerScreen = this.getSamplesPerScreen(zoom, isRunning);
        int halfScreen = samplesPerScreen / 2;
        int start = Math.max(0, position - halfScreen);
        int end = Math.min(GarnovoSdk.getMemoryDepth() - 1, halfScreen + position);

        float step = this.grid.getWidth() / samplesPerScreen;
        // startX places the first drawn sample left of centre by its distance from position; with
        // position 100 and a 2500-sample screen, start is 0 and sample 100 lands on the centre.
        float startX = this.grid.getPlotLeft() + this.grid.getWidth() / 2.0F - (position - start) * step;
        Path path = new Path();

        // empty samples are skipped; the first drawn sample starts the path
        int firstIndex = start;
        for (int index = start; index < end; ++index) {
            if (Channel.EMPTY_SAMPLE == channel.getSamples()[index]) {
                // Leading empty samples move the starting index along; empty samples after the
                // path has begun are skipped and the line joins the drawn samples on either side.
                ++firstIndex;
            } else {
                float x = (index - start) * step + startX;
                float y = this.getChannelY(channel, index, isRunning);
                if (index == firstIndex) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Creates all paints and both gesture detectors; the constructor calls it after reading
     * attributes. The four-slot arrays fix the channel count at four, which setChannelsColor
     * checks colour arrays against.
     */
    private void initPaints() {
        tracePaint = new Paint();
        tracePath = new Path();
        textPaint = new Paint();
        float textSize = 20.0F;

        tracePaths = new Path[4];
        channelPaints = new Paint[4];
        channelTextPaints = new Paint[4];
        for (int i = 0; i < this.tracePaths.length; ++i) {
            this.tracePaths[i] = new Path();
            this.channelPaints[i] = new Paint();
            this.channelPaints[i].setStyle(Paint.Style.STROKE);
            this.channelTextPaints[i] = new Paint();
            this.channelTextPaints[i].setTextSize(textSize);
        }

        // Default colours, one per channel slot; each becomes both the trace and the auto-measure
        // text colour.
        int[] colors = new int[] {-16723273, -16744238, -1884548, -11743921};
        this.setChannelsColor(colors);
        this.gridPaint = new Paint();
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.tracePaint.setStyle(Paint.Style.STROKE);
        this.setTriggerSource(0);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.frequencyMeterEnabled = false;
        this.counterEnabled = false;
        this.frequencyText = "";
        this.counterText = "";
        this.refPaint = new Paint();
        this.refPaint.setStyle(Paint.Style.STROKE);
        this.refPaint.setColor(-1);
        this.mathPaint = new Paint();
        this.mathPaint.setStyle(Paint.Style.STROKE);
        this.mathPaint.setColor(-65536);
        this.mathPaint.setTextSize(textSize);
        this.fftPaint = new Paint();
        this.fftPaint.setStyle(Paint.Style.STROKE);
        this.fftPaint.setColor(-16711936);
        this.fftPaint.setTextSize(textSize);
        this.cursorPaint = new Paint();
        this.cursorPaint.setStyle(Paint.Style.STROKE);
        this.cursorPaint.setColor(Color.rgb(255, 125, 0));
        this.pinchPaint = new Paint();
        this.pinchPaint.setStyle(Paint.Style.STROKE);
        this.pinchPaint.setColor(Color.rgb(255, 125, 0));
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), this);
        // The gesture listener receives this view, and the scale detector reports to this view's
        // OnScaleGestureListener methods.
        this.gestureDetector = new GestureDetector(this.getContext(), new GestureListener(this, (byte)0));
    }

    /**
     * Refreshes the model from the device, then posts an InvalidateRunnable to the main looper, so
     * update can be called from a non-UI thread.
     */
    public void update() {
        this.viewPort.refreshFromDevice();
        this.mainHandler.post(new InvalidateRunnable(this));
    }

    /**
     * Copies the given channel's samples into the model's reference channel; a null channel is
     * ignored.
     */
    public void updateRefChannel(Channel channel) {
        if (channel == null) {
            return;
        }
        Channel.copySamples(channel, this.viewPort.getReferenceChannel());
        this.invalidate();
    }

    /**
     * Viewport offset as a fraction of memory depth, e.g. offset 5000 of 10000 gives 0.5.
     */
    public float getViewPortRelativePos() {
        return (float)this.viewPort.getOffset() / GarnovoSdk.getMemoryDepth();
    }

    /**
     * Left edge of a fixed 2500-sample window (1250 either side of the offset) as a fraction of
     * memory depth, clamped at 0; offset 5000 of 10000 gives 0.375, and the right-hand counterpart
     * 0.625, clamped at 1.
     */
    public float getViewPortLeftRelativePos() {
        int left = this.viewPort.getOffset() - 1250;
        return (float)(left < 0 ? 0 : left) / GarnovoSdk.getMemoryDepth();
    }

    public float getViewPortRightRelativePos() {
        int right = this.viewPort.getOffset() + 1250;
        return (float)(right > GarnovoSdk.getMemoryDepth() ? GarnovoSdk.getMemoryDepth() : right) / GarnovoSdk.getMemoryDepth();
    }

    public void setViewPortPosition(float position) {
        this.viewPort.setDepthPercent(position);
    }

    /**
     * Ignores null or an array whose length differs from the number of channel paints; otherwise
     * sets trace and text colours together.
     */
    public void setChannelsColor(int[] colors) {
        if (colors != null) {
            if (colors.length != this.channelPaints.length) return;
            for (int i = 0; i < this.channelPaints.length; ++i) {
                this.channelPaints[i].setColor(colors[i]);
                this.channelTextPaints[i].setColor(colors[i]);
            }
        }
    }

    /**
     * Accepts only an index within the colour array and, when it changes, recolours the label text
     * paint to that channel.
     */
    public void setTriggerSource(int source) {
        if (source >= 0) {
            if (source <= this.getChannelColors().length - 1) {
                if (this.triggerSourceIndex != source) {
                    this.triggerSourceIndex = source;
                    this.textPaint.setColor(this.getChannelColors()[source]);
                }

            }
        }
    }

    /**
     * Nothing changes when both the incoming and the current math channel are disabled, so
     * disabling an enabled math channel still propagates. The channel must be a MathChannel or the
     * cast throws. No redraw is requested here.
     */
    public void updateMathChannelSettings(Channel channel) {
        if (channel == null) {
            return;
        }

        if (!channel.isEnabled()) {
            if (!this.viewPort.getMathChannel().isEnabled()) {
                return;
            }
        }

        Channel.copySettings(channel, this.viewPort.getMathChannel());
        MathChannel mathChannel = (MathChannel)channel;
        MathOperator operator = mathChannel.getOperator();

        this.viewPort.getMathChannel().setOperator(operator);
        this.viewPort.getMathChannel().setSourceAIndex(mathChannel.getSourceAIndex());
        this.viewPort.getMathChannel().setSourceBIndex(mathChannel.getSourceBIndex());
    }

    /**
     * Same enabled rule as the math update, then copies settings into the reference channel and
     * redraws.
     */
    public void updateRefChannelSettings(Channel channel) {
        if (channel == null) {
            return;
        }

        if (!channel.isEnabled()) {
            if (!this.viewPort.getReferenceChannel().isEnabled()) {
                return;
            }
        }

        Channel.copySettings(channel, this.viewPort.getReferenceChannel());
        this.invalidate();
    }

    public void setCounterEnabled(boolean enabled) {
        this.counterEnabled = enabled;
    }

    public void setFrequencyMeterEnabled(boolean enabled) {
        this.frequencyMeterEnabled = enabled;
    }

    /**
     * Only stores the label texts; they appear on the next redraw if their feature is enabled.
     */
    public void updateFrequencyMeterOrCounter(String frequencyText, String counterText) {
        this.frequencyText = frequencyText;
        this.counterText = counterText;
    }

    public int getRefViewPortPos() {
        return this.viewPort.getCenter();
    }

    /**
     * These four getters expose the plot-rectangle edges through WaveformHost.
     */
    @Override
    public float getEndX() {
        return this.grid.getPlotRight();
    }

    @Override
    public float getEndY() {
        return this.grid.getPlotBottom();
    }

    public void setRefViewPortPos(int position) {
        this.viewPort.setCenter(position);
        this.invalidate();
    }

    /**
     * Delegates to the model without requesting a redraw.
     */
    public void centerViewPort() {
        this.viewPort.centerOffset();
    }

    @Override
    public float getStartX() {
        return this.grid.getPlotLeft();
    }

    @Override
    public float getStartY() {
        return this.grid.getPlotTop();
    }

    /**
     * Samples shown per screen for the live traces; 2500 when no device is connected.
     */
    public int getViewPortSize() {
        GarnovoDevice device = GarnovoSdk.getDevice();
        return device == null ? 2500 : this.getSamplesPerScreen(device.getTimebaseRatio(), this.viewPort.isRunning());
    }
    /*
     * Constructor of HtScopeView
     * */
    public HtScopeView(Context context, @Nullable AttributeSet attributeSet) {
        // Defaults apply to each attribute the layout omits: a 10 by 8 grid, a 0..255 sample
        // range, and gestures and auto-measure off. The division counts are set on GridRenderer
        // statically, not on this view's grid instance.
        super(context, attributeSet);
        this.grid = new GridRenderer();
        this.viewPort = new WaveformModel(this);
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.HtScopeView, 0, 0);

        try {
            this.grid.setAxisColor(a.getColor(R.styleable.HtScopeView_crossColor, -6184035));
            this.grid.setGridColor(a.getColor(R.styleable.HtScopeView_largeColor, -11184301));
            this.grid.setMinorGridColor(a.getColor(R.styleable.HtScopeView_smallColor, -13551815));
            GridRenderer.setHorizontalDivisions(a.getInteger(R.styleable.HtScopeView_xDivs, 10));
            GridRenderer.setVerticalDivisions(a.getInteger(R.styleable.HtScopeView_yDivs, 8));
            this.grid.setLeftMargin(a.getInteger(R.styleable.HtScopeView_xOffset, 0));
            this.grid.setTopMargin(a.getInteger(R.styleable.HtScopeView_yOffset, 0));
            this.sampleMin = a.getInteger(R.styleable.HtScopeView_sampleMin, 0);
            this.sampleMax = a.getInteger(R.styleable.HtScopeView_sampleMax, 255);
            this.gestureEnabled = a.getBoolean(R.styleable.HtScopeView_gestureEnabled, false);
            this.drawAutoMeasure = a.getBoolean(R.styleable.HtScopeView_drawAutoMeasure, false);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
        this.initPaints();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.grid.setWidth(width);
        this.grid.setHeight(height);
        // Recomputed on each size change because the plot height changes with it; before the first
        // call the ratio is 0.
        this.sampleToPixelRatio = (this.grid.getPlotBottom() - this.grid.getPlotTop()) / (this.sampleMax - this.sampleMin);
    }

    /**
     * Draw order sets the stacking: grid, selected-channel band, live channels, loaded waveforms,
     * frequency and counter labels, reference, math, FFT, auto-measure text, then the trace cursor
     * on top. Nothing beyond the grid is drawn without a connected device.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.grid.draw(canvas, this.gridPaint);
        GarnovoDevice device = GarnovoSdk.getDevice();
        if (device != null) {
            if (this.gestureEnabled) {
                device = GarnovoSdk.getDevice();
                if (device != null) {
                    int channelId = device.getSelectedChannel();
                    // The band is drawn only for a channel index that has a paint, is enabled and
                    // holds data, and only when DeviceAccess reports both bounds as non-empty.
                    if (channelId <= this.channelPaints.length - 1
                            && device.getChannels()[channelId].isEnabled()
                            && device.getChannels()[channelId].getValidLength() > 0) {
                        int channelTop = DeviceAccess.getChannelTop(channelId);
                        int channelBottom = DeviceAccess.getChannelBottom(channelId);
                        if (channelTop != Channel.EMPTY_SAMPLE && channelBottom != Channel.EMPTY_SAMPLE) {
                            // highlight the band of the selected channel
                            Paint paint = this.channelPaints[channelId];
                            // The channel's stroke paint is borrowed for a faint fill and restored
                            // afterwards; without the restore, the following trace would be drawn
                            // filled and nearly transparent.
                            int alpha = paint.getAlpha();
                            paint.setAlpha(20);
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(new Rect((int)this.grid.getPlotLeft(), this.viewPort.getSelectedChannelTop(), (int)this.grid.getPlotRight(), this.viewPort.getSelectedChannelBottom()), this.channelPaints[channelId]);
                            paint.setAlpha(alpha);
                            paint.setStyle(Paint.Style.STROKE);
                        }
                    }
                }
            }
            this.drawChannels(canvas);
            this.drawWaveforms(canvas);
            int labelColor = this.getChannelColors()[this.triggerSourceIndex];

            // The counter takes row 2 when the frequency label occupies row 1, otherwise row 1.
            int row = 1;
            if (this.isFrequencyMeterEnabled()) {
                drawLabel(canvas, this.textPaint, this.frequencyText, 1, -16777216, labelColor);
                row = 2;
            }

            if (this.isCounterEnabled()) {
                drawLabel(canvas, this.textPaint, this.counterText, row, -16777216, labelColor);
            }

            if (this.viewPort.getReferenceChannel().isEnabled()) {
                // The reference trace is drawn as stopped, centred on the model's centre and sized
                // by its own timebase scale.
                this.drawChannel(canvas, this.viewPort.getReferenceChannel(), this.refPaint, this.viewPort.getCenter(), false, this.viewPort.getReferenceChannel().getTimebaseScale());
            }

            device = GarnovoSdk.getDevice();
            if (device != null && device.getMath().isEnabled() && this.viewPort.getMathChannel().getValidLength() > 0) {
                this.drawChannel(canvas, this.viewPort.getMathChannel(), this.mathPaint, this.viewPort.getOffset(), this.viewPort.isRunning(), device.getTimebaseRatio());
            }

            this.drawFftCurve(canvas);

            this.drawMeasurements(canvas);
            device = GarnovoSdk.getDevice();
            if (device != null && GarnovoSdk.isCursorEnabled() && GarnovoSdk.isTraceEnabled()) {
                int traceX = this.viewPort.getTraceX();
                int rangeStart;
                int rangeEnd;
                // The cursor's search range is the 512 FFT bins, or half a screen either side of
                // the offset, not clipped to memory bounds here.
                if (GarnovoSdk.isFftSourceEnabled()) {
                    rangeEnd = 512;
                    rangeStart = 0;
                } else {
                    int samplesPerScreen = this.getSamplesPerScreen(device.getTimebaseRatio(), this.viewPort.isRunning());
                    int offset = this.viewPort.getOffset();
                    int halfScreen = samplesPerScreen / 2;
                    rangeStart = offset - halfScreen;
                    rangeEnd = halfScreen + this.viewPort.getOffset();
                }

                int cursorY = this.viewPort.getCursorPosition(traceX, rangeStart, rangeEnd);
                // values below -10000 mean there is no point to mark on the trace line
                if (cursorY < -10000) {
                    float x = traceX;
                    canvas.drawLine(x, 1.0F, x, canvas.getHeight(), this.cursorPaint);
                } else {
                    // The marker y is clamped to the canvas; a 10-pixel square is centred on it
                    // and the vertical line breaks around the square.
                    if (cursorY < 0) {
                        cursorY = 0;
                    }

                    int markerY = cursorY > canvas.getHeight() ? canvas.getHeight() : cursorY;

                    // The upper segment is skipped when the marker is within 5 pixels of the top,
                    // where it would have no length.
                    if (markerY > 5) {
                        float x = traceX;
                        canvas.drawLine(x, 1.0F, x, markerY - 5, this.cursorPaint);
                    }

                    float x = traceX;
                    float belowMarker = markerY + 5;
                    canvas.drawLine(x, belowMarker, x, canvas.getHeight(), this.cursorPaint);
                    canvas.drawRect(traceX - 5, markerY - 5, traceX + 5, belowMarker, this.cursorPaint);
                }
            }
        }
    }

    /**
     * With gestures off, touches go straight to View. Otherwise the scale detector sees every
     * event, the gesture detector sees single-pointer events, and the event is consumed if either
     * handled it.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motionEvent) {

        if (!this.gestureEnabled) {
            return super.onTouchEvent(motionEvent);
        } else {
            boolean handled = this.scaleDetector.onTouchEvent(motionEvent);
            // The pointer-count test comes first, so the gesture detector is not called at all
            // during multi-touch.
            if (motionEvent.getPointerCount() == 1 && (this.gestureDetector.onTouchEvent(motionEvent) || handled)) {
                handled = true;
            }
            return handled ? true : super.onTouchEvent(motionEvent);
        }
    }

    @Override
    public void refresh() {
        this.invalidate();
    }

    /**
     * Classifies the pinch once, at its start, by the angle of the finger span: above 45 degrees
     * it is vertical, so a span 100 wide and 200 tall (about 63 degrees) gives VERTICAL. The
     * starting spans become the reference for onScale.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

        double spanY = detector.getCurrentSpanY();
        double spanX = detector.getCurrentSpanX();
        this.gestureMode = Math.toDegrees(Math.atan2(spanY, spanX)) > 45.0D ? GestureMode.VERTICAL : GestureMode.HORIZONTAL;
        this.pinchStartX = detector.getCurrentSpanX();
        this.pinchStartY = detector.getCurrentSpanY();
        return true;
    }

    /**
     * Fires a listener event each time the span along the chosen axis moves more than 80 pixels
     * from the reference, then makes the current span the new reference, so one long pinch can
     * fire several steps. Horizontally a shrinking span reports true and a growing one false;
     * vertically shrinking reports false and growing true. Example: reference 300 and span 210
     * differ by 90, giving one event and a new reference of 210.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        float spanX = detector.getCurrentSpanX();
        float spanY = detector.getCurrentSpanY();
        if (this.gestureMode == GestureMode.HORIZONTAL) {
            float startX = this.pinchStartX;
            if (startX - spanX > 0.0F && Math.abs(startX - spanX) > 80.0F) {
                this.pinchStartX = spanX;
                if (this.listener != null) {
                    this.listener.horizontalPinchDetected(true);
                }
            } else {
                startX = this.pinchStartX;
                if (startX - spanX < 0.0F && Math.abs(startX - spanX) > 80.0F) {
                    this.pinchStartX = spanX;
                    if (this.listener != null) {
                        this.listener.horizontalPinchDetected(false);
                    }
                }
            }
        } else if (this.gestureMode == GestureMode.VERTICAL) {
            float deltaY = this.pinchStartY - spanY;
            if (deltaY > 0.0F && Math.abs(deltaY) > 80.0F) {
                this.pinchStartY = spanY;
                if (this.listener != null) {
                    this.listener.verticalPinchDetected(false);
                }
            } else {
                deltaY = this.pinchStartY - spanY;
                if (deltaY < 0.0F && Math.abs(deltaY) > 80.0F) {
                    this.pinchStartY = spanY;
                    if (this.listener != null) {
                        this.listener.verticalPinchDetected(true);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Ends the pinch classification and records the end time in scaleEndTime.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        this.gestureMode = GestureMode.NONE;
        this.scaleEndTime = System.currentTimeMillis();
    }

    /**
     * Forwards the model's channel selection to the listener when one is set.
     */
    @Override
    public void selectedChannelChanged(int channelIndex) {
        if (this.listener != null) {
            this.listener.selectedChannelChanged(channelIndex);
        }
    }

    public boolean isCounterEnabled() {
        return this.counterEnabled;
    }

    public boolean isFrequencyMeterEnabled() {
        return this.frequencyMeterEnabled;
    }

    public void setListener(HtScopeViewListener listener) {
        this.listener = listener;
    }

    /**
     * Created in initPaints and fed events only when gestureEnabled is true.
     */
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Model holding channel data, offsets and cursor state; created in the constructor with this
     * view as its WaveformHost.
     */
    WaveformModel viewPort;
}
