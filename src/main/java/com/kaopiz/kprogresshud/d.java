/*
 * Determinate pie-style progress indicator: a square view that fills a white wedge clockwise from
 * the top for progress over max, inside a white circle outline. The wedge oval is set on size
 * change, while the outline circle is computed from the current width at each draw.
 */
package com.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

class d extends View implements Determinate {

    private int max = 100;
    private int progress = 0;
    private Paint wedgePaint;
    private Paint outlinePaint;
    private RectF bounds;

    public d(Context context) {
        super(context);
        init();
    }

    private void init() {
        wedgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wedgePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        wedgePaint.setStrokeWidth(c.dpToPixel(0.1f, getContext()));
        wedgePaint.setColor(Color.WHITE);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(c.dpToPixel(2, getContext()));
        outlinePaint.setColor(Color.WHITE);

        bounds = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int domainSize = c.dpToPixel(4, getContext());
        bounds.set(domainSize, domainSize, w - domainSize, h - domainSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float progressSweep = 360f * progress / max;
        // useCenter true joins the arc ends to the center, giving a filled wedge; progress 50 of
        // 100 fills the right half.
        canvas.drawArc(bounds, -90, progressSweep, true, wedgePaint);

        final int domainSize = c.dpToPixel(4, getContext());
        // Uses integer halves: if the inset came to 8 px on a 120 px view, the circle is centered
        // at 60,60 with radius 52, the same edge as the wedge oval.
        canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2 - domainSize, outlinePaint);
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
