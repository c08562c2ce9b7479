/*
 * Holds the label, package name, icon and system flag of one installed app, all fixed by the
 * constructor, plus a selected flag. The selected flag is the only field that can change, and it
 * starts false on every new App.
 */
package com.evnotra.disableinternet.entity;

import android.graphics.drawable.Drawable;

/**
 * An installed app as one row shows it.
 */
public class App {
    private String name, packageName;
    private Drawable icon;
    private boolean selected, system;

    public App(String name, String packageName, Drawable icon, boolean system) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.system = system;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSystem() {
        return system;
    }
}
