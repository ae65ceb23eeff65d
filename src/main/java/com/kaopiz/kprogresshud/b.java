package com.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Bar gauge: a rounded white outline with a filled rounded bar inside that grows with progress.
 */
class b extends View implements Determinate{

    private int e = 100;
    private int f = 0;
    private Paint a;
    private Paint b;
    private RectF c_3;
    private RectF d;
    private float g;

    public b(Context context) {
        super(context);
        a();
    }

    private void a() {
        a = new Paint(Paint.ANTI_ALIAS_FLAG);
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeWidth(c.a(2, getContext()));
        a.setColor(Color.WHITE);

        b = new Paint(Paint.ANTI_ALIAS_FLAG);
        b.setStyle(Paint.Style.FILL);
        b.setColor(Color.WHITE);

        g = c.a(5, getContext());
        // The view has no size at construction, so this rect is only a placeholder until
        // setProgress recomputes it.
        d = new RectF(
                g,
                g,
                (getWidth() - g) * f / e,
                getHeight() - g
        );

        c_3 = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int domainSize = c.a(2, getContext());
        c_3.set(domainSize, domainSize, w - domainSize, h - domainSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A radius of half the height makes both ends semicircular.
        canvas.drawRoundRect(c_3, c_3.height()/2.0f, c_3.height()/2.0f, a);
        canvas.drawRoundRect(d, d.height()/2.0f, d.height()/2.0f, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size is fixed regardless of the parent's measure spec.
        setMeasuredDimension( c.a(100, getContext()), c.a(20, getContext()));
    }


    @Override
    public void setMax(int max) {
        // The bar is not recomputed here; a new max shows only after the next setProgress.
        this.e = max;
    }

    @Override
    public void setProgress(int progress) {
        this.f = progress;
        // The right edge scales (width - g) by progress/max. For width 200, g 10 and progress 50
        // of 100, the edge is at 95.
        d.set(
                g,
                g,
                (getWidth() - g) * this.f / e,
                getHeight() - g
        );
        invalidate();
    }

}
