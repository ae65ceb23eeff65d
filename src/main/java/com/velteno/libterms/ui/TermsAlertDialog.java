/*
 * A themed alert whose layout and view ids are looked up by name in the given package, so the
 * resources can live outside the app's own R class. The button starts hidden and closes the dialog
 * when tapped. Each field of uiConfig is applied only when it is non-null.
 */
package com.velteno.libterms.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.utils.GraphicsUtils;

/**
 * A message in the terms theme. The button shows only once it has text, and closes the dialog.
 */
public class TermsAlertDialog extends Dialog {

    private final String packageName;
    private final TextView description;
    private final Button button;

    public TermsAlertDialog(Context context, int style, TermsUIConfig uiConfig, String packageName) {
        super(context, style);
        // Must be set before the lookups below, because getResourceId reads this field.
        this.packageName = packageName;
        // A name that does not exist in packageName gives id 0, and the views looked up this way
        // are used without a null check.
        setContentView(getResourceId("terms_alert_dialog", "layout"));
        description = findViewById(getResourceId("velteno_alertDescription", "id"));
        button = findViewById(getResourceId("velteno_alertButton", "id"));
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (uiConfig != null) {
            if (uiConfig.labelColor != null) {
                description.setTextColor(uiConfig.labelColor);
            }
            if (uiConfig.acceptButtonTextColor != null) {
                button.setTextColor(uiConfig.acceptButtonTextColor);
            }
            if (uiConfig.acceptButtonBackgroundImage != null) {
                // The button gets the image as its background, drawn darker while pressed.
                GraphicsUtils.setBackground(button, GraphicsUtils.createStateListDrawableForButtonUsingResource(context, uiConfig.acceptButtonBackgroundImage));
            }
        }
    }

    private int getResourceId(String name, String type) {
        return getContext().getResources().getIdentifier(name, type, packageName);
    }

    public void setDescription(CharSequence text) {
        description.setText(text);
    }

    public void setButtonText(String text) {
        button.setText(text);
        // Only null hides the button; any other text, even an empty string, shows it.
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
