/*
 * Builds a HUD as a dialog with no title and a transparent window, whose only content is a
 * vertical box holding an indicator view above a label. The constructor ends with setStyle, so an
 * indicator sits at index 0 of the box before any setter is called. The setters return this so
 * calls can be chained before show(). Cancelling stays off until setCancellable turns it on.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A progress HUD: a dark rounded box in the middle of the screen with a gauge or spinner (or a
 * custom view in its place) and a label under it.
 */
public class KProgressHUD {

    /**
     * setStyle turns each value into a new indicator view; any value not matched there gets the
     * spinner.
     */
    public enum Style {
        SPIN_INDETERMINATE, PIE_DETERMINATE, ANNULAR_DETERMINATE, BAR_DETERMINATE
    }

    /**
     * Looked up by name at run time in the app's own package, so the app must ship a drawable with
     * this name.
     */
    private static final String SPINNER_DRAWABLE = "kprogresshud_spinner";

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout box;
    private final TextView label;
    /**
     * The one view above the label; setCustomView swaps it out.
     */
    private View indicator;

    private KProgressHUD(Context context) {
        this.context = context;

        GradientDrawable background = new GradientDrawable();
        // ARGB: alpha 0xB0 (about 69% opaque) over black.
        background.setColor(Color.parseColor("#B0000000"));
        // dpToPixel rounds dp × density, so 10 dp on a density 2.0 screen gives (int)(20 + 0.5) =
        // 20 px.
        background.setCornerRadius(c.dpToPixel(10, context));

        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        // Hidden until setLabel gives text, so an unlabelled HUD shows no empty line.
        label.setVisibility(View.GONE);

        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int padding = c.dpToPixel(16, context);
        box.setPadding(padding, padding, padding, padding);
        box.setBackground(background);
        // The label is added first; indicators are inserted at index 0, which keeps them above it.
        box.addView(label);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // Clears the default window background, so only the rounded box shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);

        setStyle(Style.SPIN_INDETERMINATE);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        switch (style) {
            case PIE_DETERMINATE:
                return setCustomView(new d(context));
            case ANNULAR_DETERMINATE:
                return setCustomView(new a(context));
            case BAR_DETERMINATE:
                return setCustomView(new b(context));
            default:
                // getIdentifier returns 0 when no such drawable exists; that value is passed on as
                // it is.
                int spinner = context.getResources().getIdentifier(SPINNER_DRAWABLE, "drawable", context.getPackageName());
                return setCustomView(new e(context, spinner));
        }
    }

    /**
     * Replaces the gauge or spinner with the given view.
     */
    public KProgressHUD setCustomView(View view) {
        // Removing the old view keeps exactly one indicator in the box.
        if (indicator != null) {
            box.removeView(indicator);
        }
        indicator = view;
        box.addView(view, 0);
        return this;
    }

    public KProgressHUD setLabel(String text) {
        label.setText(text);
        // Only null hides the label; an empty string leaves an empty visible line.
        label.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Lets back or a touch outside cancel the HUD, and calls the listener when it does.
     */
    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        dialog.setCancelable(true);
        dialog.setOnCancelListener(listener);
        return this;
    }

    public KProgressHUD show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
