/*
 * Extends SwitchCompat so code can change the checked state without running the listener. It
 * remembers the last listener set and restores it after each silent change.
 */
package com.evnotra.disableinternet.util;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * A switch whose state can be set without calling its listener.
 */
public class CustomSwitch extends SwitchCompat {
    private OnCheckedChangeListener listener;

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked, boolean notify) {
        // With notify false, the listener is detached for just this one setChecked call and then
        // put back.
        super.setOnCheckedChangeListener(notify ? listener : null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
