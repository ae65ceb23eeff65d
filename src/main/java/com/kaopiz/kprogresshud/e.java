package com.kaopiz.kprogresshud;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * Spinner that rotates its image in twelve discrete steps per turn.
 */
class e extends ImageView implements Indeterminate {

    private Runnable d;
    private boolean c;
    private int b;
    private float a;
    private int e_2;

    public e(Context context, int resourceId) {
        super(context);
        e_2 = resourceId;
        a();
    }

    private void a() {
        setImageResource(e_2);
        // Step delay in ms: 1000/12 is 83 by integer division, so one turn takes about one second.
        b = 1000 / 12;

        // Advances the rotation by one twelfth of a turn per step while attached
        d = new Runnable() {
            @Override
            public void run() {
                a += 360f / 12f;
                // Keeps the angle in the range 0 to below 360.
                a = a < 360f ? a : a - 360f;
                invalidate();
                if (c) {
                    postDelayed(this, b);
                }
            }
        };
    }

    @Override
    public void setAnimationSpeed(float scale) {
        // 1000/12 is truncated first. Scale 2 gives 83/2 = 41.5, cast to 41 ms.
        b = (int) (1000 /12 /scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating before the image draws turns it about the view centre.
        canvas.rotate(a, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        c = true;
        post(d);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loop stops at its next run; the already posted step is not removed.
        c = false;
        super.onDetachedFromWindow();
    }
}
