package com.kaopiz.kprogresshud;

import android.content.Context;

/**
 * Size helpers.
 */
final class c {

    private c() {
    }

    /**
     * Density-independent pixels to pixels, rounded.
     */
    static int dpToPixel(float dp, Context context) {
        // Adding 0.5 rounds to the nearest pixel. For example, 10 dp at density 2.75 is 27.5, plus
        // 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
