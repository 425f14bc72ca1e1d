/*
 * Stand-in for baoyz's SwipeMenuListView library, com.baoyz.swipemenulistview.SwipeMenu: the items
 * one row of a SwipeMenuListView shows when it is swiped left.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;

public class SwipeMenu {
    private ArrayList<SwipeMenuItem> menuItems = new ArrayList<>();

    /**
     * The context is dropped; the library's SwipeMenu keeps it for getContext.
     */
    public SwipeMenu(Context context) {
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    ArrayList<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
