/*
 * Indeterminate spinner that shows an image resource and turns it 30 degrees per step by rotating
 * the canvas around the view center before the image draws. A Runnable that reposts itself drives
 * the steps while the view is attached.
 */
package com.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

class e extends ImageView implements Indeterminate {

    private Runnable updater;
    private boolean isAttached;
    private int frameDelay;
    private float rotateDegrees;
    private int resourceId;

    public e(Context context, int resourceId) {
        super(context);
        this.resourceId = resourceId;
        init();
    }

    private void init() {
        setImageResource(resourceId);
        // Integer division gives 83 ms per step, so twelve steps make roughly one turn per second.
        frameDelay = 1000 / 12;

        // Advances the rotation by one twelfth of a turn per step while attached
        updater = new Runnable() {
            @Override
            public void run() {
                rotateDegrees += 360f / 12f;
                rotateDegrees = rotateDegrees < 360f ? rotateDegrees : rotateDegrees - 360f;
                invalidate();
                if (isAttached) {
                    postDelayed(this, frameDelay);
                }
            }
        };
    }

    @Override
    public void setAnimationSpeed(float scale) {
        // 1000 / 12 is the integer 83 before scaling: a scale of 2 gives 41.5, which is cast down
        // to 41 ms and takes effect on the next repost.
        frameDelay = (int) (1000 /12 /scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(rotateDegrees, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        post(updater);
    }

    @Override
    protected void onDetachedFromWindow() {
        isAttached = false;
        super.onDetachedFromWindow();
    }
}
