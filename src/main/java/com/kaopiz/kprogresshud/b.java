package com.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Determinate horizontal progress bar: a white rounded outline with a white filled bar inside it,
 * whose right edge moves with progress over max. The outline rectangle follows the view size,
 * while the bar rectangle is recomputed only by setProgress.
 */
class b extends View implements Determinate{

    private int max = 100;
    private int progress = 0;
    private Paint outlinePaint;
    private Paint barPaint;
    private RectF outlineBounds;
    private RectF barBounds;
    private float barInset;

    public b(Context context) {
        super(context);
        init();
    }

    private void init() {
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(c.dpToPixel(2, getContext()));
        outlinePaint.setColor(Color.WHITE);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(Color.WHITE);

        barInset = c.dpToPixel(5, getContext());
        // Built before layout, while getWidth and getHeight are still 0, so the bar has no usable
        // area until the first setProgress sets real bounds.
        barBounds = new RectF(
                barInset,
                barInset,
                (getWidth() - barInset) * progress / max,
                getHeight() - barInset
        );

        outlineBounds = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int domainSize = c.dpToPixel(2, getContext());
        outlineBounds.set(domainSize, domainSize, w - domainSize, h - domainSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Corner radii of half the height round each short end into a semicircle; a 20 px tall
        // outline gets 10 px radii.
        canvas.drawRoundRect(outlineBounds, outlineBounds.height()/2.0f, outlineBounds.height()/2.0f, outlinePaint);
        canvas.drawRoundRect(barBounds, barBounds.height()/2.0f, barBounds.height()/2.0f, barPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the incoming measure specs and always reports c.dpToPixel(100) wide by
        // c.dpToPixel(20) tall.
        setMeasuredDimension( c.dpToPixel(100, getContext()), c.dpToPixel(20, getContext()));
    }


    @Override
    public void setMax(int max) {
        // Only stores the value: barBounds keeps the old ratio until the next setProgress, which
        // is also the only call here that redraws.
        this.max = max;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        // The right edge scales (width - barInset) by progress/max. For width 200, an inset of 10
        // and progress 50 of 100, the edge is at 95.
        barBounds.set(
                barInset,
                barInset,
                (getWidth() - barInset) * this.progress / max,
                getHeight() - barInset
        );
        invalidate();
    }

}
