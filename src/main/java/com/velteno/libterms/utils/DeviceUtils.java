/*
 * Lazily created singleton with small device queries; the protected constructor leaves room for a
 * subclass.
 */
package com.velteno.libterms.utils;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {

    private static DeviceUtils instance;

    protected DeviceUtils() {
    }

    public static DeviceUtils getInstance() {
        if (instance == null) {
            instance = new DeviceUtils();
        }
        return instance;
    }

    public boolean isRunningOnDeviceWithMinimumAPILevel(int apiLevel) {
        // Inclusive: asking for 21 on an API 21 or API 23 device gives true, and on API 19 gives
        // false.
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * The application's label, or its package name when it has none.
     */
    public String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
