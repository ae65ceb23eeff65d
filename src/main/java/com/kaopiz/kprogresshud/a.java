/*
 * Determinate circular progress indicator: a square view that strokes a white arc for the
 * completed share and a translucent grey arc for the rest, both on one inset oval. setProgress
 * stores the value and redraws, while setMax only stores it.
 */
package com.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

class a extends View implements Determinate {

    private int max = 100;
    private int progress = 0;
    private Paint progressPaint;
    private Paint remainderPaint;
    private RectF bounds;


    public a(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(c.dpToPixel(3, getContext()));
        progressPaint.setColor(Color.WHITE);

        remainderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        remainderPaint.setStyle(Paint.Style.STROKE);
        remainderPaint.setStrokeWidth(c.dpToPixel(3, getContext()));
        remainderPaint.setColor(Color.parseColor("#449E9E9E"));

        bounds = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int domainSize = c.dpToPixel(4, getContext());
        // Rebuilt on every size change, so the oval always keeps the same inset from each edge.
        bounds.set(domainSize, domainSize, w - domainSize, h - domainSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 360f comes first, so the math is float: progress 25 of max 100 gives a 90 degree sweep,
        // and 1 of 7 gives about 51.4 instead of a truncated whole number.
        float progressSweep = 360f * progress / max;

        canvas.drawArc(bounds, -90, progressSweep, false, progressPaint);
        // Starts where the progress arc ends, at -90 plus the sweep, so the two arcs together
        // always cover the full circle starting from the top.
        canvas.drawArc(bounds, -90 + progressSweep, 360f - progressSweep, false, remainderPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int defaultWidth = c.dpToPixel(40, getContext());
        setMeasuredDimension(defaultWidth, defaultWidth);
    }

    @Override
    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
