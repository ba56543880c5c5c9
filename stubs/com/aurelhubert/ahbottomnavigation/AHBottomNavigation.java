/*
 * A small working replacement for the AHBottomNavigation library, which no registry here serves:
 * a bottom bar that shows its items, marks the selected one in the accent colour, tells its listener
 * of a selection and can be hidden and restored. Only the members that the app calls.
 */
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public enum TitleState { ALWAYS_SHOW }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private OnTabSelectedListener tabSelectedListener;
    private int currentItem = 0;
    private int accentColor = Color.BLACK;
    private int inactiveColor = Color.GRAY;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addItems(List<AHBottomNavigationItem> newItems) {
        for (AHBottomNavigationItem item : newItems) {
            final int position = items.size();
            items.add(item);
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(item.title);
            tab.setCompoundDrawablesWithIntrinsicBounds(null, item.drawable, null, null);
            tab.setOnClickListener(view -> setCurrentItem(position));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        updateItems();
    }

    /** Selects the item and tells the listener; wasSelected when it was selected already. */
    public void setCurrentItem(int position) {
        boolean wasSelected = position == currentItem;
        if (tabSelectedListener != null && !tabSelectedListener.onTabSelected(position, wasSelected)) {
            return;
        }
        currentItem = position;
        updateItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    private void updateItems() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            int color = i == currentItem ? accentColor : inactiveColor;
            tab.setSelected(i == currentItem);
            tab.setTextColor(color);
            tab.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        updateItems();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        updateItems();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void hideBottomNavigation() {
        setVisibility(GONE);
    }

    public void restoreBottomNavigation() {
        setVisibility(VISIBLE);
    }

    // The bar here has one look: these settings of the library change nothing.

    public void setUseElevation(boolean useElevation) {
    }

    public void setColoredModeColors(int activeColor, int inactiveColor) {
    }

    public void setTranslucentNavigationEnabled(boolean enabled) {
    }

    public void setBehaviorTranslationEnabled(boolean enabled) {
    }

    public void setTitleState(TitleState titleState) {
    }
}
