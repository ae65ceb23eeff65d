/*
 * Static helpers that build and set button backgrounds from drawable resources.
 */
package com.velteno.libterms.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public final class GraphicsUtils {

    private GraphicsUtils() {
    }

    /**
     * The drawable for the normal state, and a darkened copy of it while pressed.
     */
    public static StateListDrawable createStateListDrawableForButtonUsingResource(Context context, int resourceId) {
        Drawable normal = context.getResources().getDrawable(resourceId);
        // mutate() gives this copy its own state; otherwise the colour filter below could also
        // darken other drawables loaded from the same resource.
        Drawable pressed = context.getResources().getDrawable(resourceId).mutate();
        // MULTIPLY with Color.GRAY (0x88 per channel) scales each colour to about 53%, which
        // darkens the image.
        pressed.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        StateListDrawable states = new StateListDrawable();
        // The first state that matches wins, and the empty set matches every state, so the pressed
        // entry must come before it.
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {}, normal);
        return states;
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
