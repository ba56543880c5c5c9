/*
 * Part of the small working replacement for the AHBottomNavigation library (see AHBottomNavigation):
 * a tab's title and icon.
 */
package com.aurelhubert.ahbottomnavigation;

import android.graphics.drawable.Drawable;

public class AHBottomNavigationItem {

    final String title;
    final Drawable drawable;

    public AHBottomNavigationItem(String title, Drawable drawable) {
        this.title = title;
        this.drawable = drawable;
    }

    public AHBottomNavigationItem(String title, Drawable drawable, int color) {
        this(title, drawable);
    }
}
