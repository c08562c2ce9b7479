/*
 * Shows a message in a long Snackbar found from the given view.
 */
package com.evnotra.disableinternet.util;

import android.support.design.widget.Snackbar;
import android.view.View;

public class Utils {
    public static void showMessage(View root, String message) {
        Snackbar.make(root, message, Snackbar.LENGTH_LONG).show();
    }
}
