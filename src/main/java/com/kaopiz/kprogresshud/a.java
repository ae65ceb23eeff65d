package com.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Ring gauge: a white arc from twelve o'clock shows progress and a translucent grey arc shows the
 * remainder.
 */
class a extends View implements Determinate {

    private int d = 100;
    private int e = 0;
    private Paint a;
    private Paint b;
    private RectF c_3;


    public a(Context context) {
        super(context);
        a(context);
    }

    private void a(Context context) {
        a = new Paint(Paint.ANTI_ALIAS_FLAG);
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeWidth(c.a(3, getContext()));
        a.setColor(Color.WHITE);

        b = new Paint(Paint.ANTI_ALIAS_FLAG);
        b.setStyle(Paint.Style.STROKE);
        b.setStrokeWidth(c.a(3, getContext()));
        b.setColor(Color.parseColor("#449E9E9E"));

        c_3 = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int domainSize = c.a(4, getContext());
        // Arc bounds are inset on every side so the stroke, centred on the path, is not clipped at
        // the view edge.
        c_3.set(domainSize, domainSize, w - domainSize, h - domainSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Progress 25 of max 100 gives 90 degrees. The float literal keeps the division from
        // truncating.
        float progressSweep = 360f * e / d;

        canvas.drawArc(c_3, -90, progressSweep, false, a);
        // The remainder starts where progress ends, so the two arcs always close the circle.
        canvas.drawArc(c_3, -90 + progressSweep, 360f - progressSweep, false, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int defaultWidth = c.a(40, getContext());
        // The parent's measure spec is ignored, and the view is always square.
        setMeasuredDimension(defaultWidth, defaultWidth);
    }

    @Override
    public void setMax(int max) {
        // This takes effect only at the next redraw, because it does not invalidate.
        this.d = max;
    }

    @Override
    public void setProgress(int progress) {
        this.e = progress;
        invalidate();
    }
}
