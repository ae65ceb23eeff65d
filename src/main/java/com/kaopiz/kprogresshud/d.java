package com.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Pie gauge: a filled wedge from twelve o'clock grows with progress inside a white circle outline.
 */
class d extends View implements Determinate {

    private int d = 100;
    private int e = 0;
    private Paint a;
    private Paint b;
    private RectF c_3;

    public d(Context context) {
        super(context);
        a();
    }

    private void a() {
        a = new Paint(Paint.ANTI_ALIAS_FLAG);
        a.setStyle(Paint.Style.FILL_AND_STROKE);
        a.setStrokeWidth(c.a(0.1f, getContext()));
        a.setColor(Color.WHITE);

        b = new Paint(Paint.ANTI_ALIAS_FLAG);
        b.setStyle(Paint.Style.STROKE);
        b.setStrokeWidth(c.a(2, getContext()));
        b.setColor(Color.WHITE);

        c_3 = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int domainSize = c.a(4, getContext());
        c_3.set(domainSize, domainSize, w - domainSize, h - domainSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Progress 50 of max 100 gives a 180-degree half disc.
        float progressSweep = 360f * e / d;
        // useCenter true draws a wedge to the centre instead of a bare arc.
        canvas.drawArc(c_3, -90, progressSweep, true, a);

        final int domainSize = c.a(4, getContext());
        // This uses the same inset as the wedge bounds so the outline meets the wedge edge. The
        // halves use integer division.
        canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2 - domainSize, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int defaultWidth = c.a(40, getContext());
        // The view is always square at a fixed size, whatever the measure spec.
        setMeasuredDimension(defaultWidth, defaultWidth);
    }

    @Override
    public void setMax(int max) {
        // The view is not redrawn until the next setProgress.
        this.d = max;
    }

    @Override
    public void setProgress(int progress) {
        this.e = progress;
        invalidate();
    }
}
