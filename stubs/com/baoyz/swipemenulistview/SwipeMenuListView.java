/*
 * Stand-in for baoyz's SwipeMenuListView library, com.baoyz.swipemenulistview.SwipeMenuListView:
 * a ListView whose rows show their SwipeMenu after a horizontal drag to the left (a drag to the
 * right hides it). Each row of the adapter is wrapped in a horizontal row: the adapter's view, then
 * the menu's buttons, which are gone until the row is swiped. A tap on a button calls
 * onMenuItemClick with the adapter position (headers not counted) and hides the menu.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * No swipe direction, swipe or menu-state listeners, or smoothOpenMenu, here, unlike the library's
 * view.
 */
public class SwipeMenuListView extends ListView {
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private MenuAdapter menuAdapter;
    private int touchSlop;
    private float downX, downY;
    // Adapter position under the finger, -1 on a header
    private int touchPosition;
    private boolean swiping;
    // Adapter position of the row whose menu is shown, -1 for none
    private int openPosition = -1;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = -1;
        menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    /**
     * Every gesture starts here (also over children), so the down point is kept here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            touchPosition = pointToPosition((int) downX, (int) downY);
            touchPosition = touchPosition == INVALID_POSITION ? -1 : touchPosition - getHeaderViewsCount();
            if (openPosition != touchPosition) {
                closeMenu();
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && swipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_MOVE && swipe(ev))
                || (swiping && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))) {
            // The list itself neither scrolls nor clicks the row during a swipe.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            if (action != MotionEvent.ACTION_MOVE) {
                swiping = false;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Starts a swipe once the finger has moved sideways more than the touch slop (and more than
     * up or down) over a row; while swiping, left of the down point shows the row's menu and right
     * of it hides the menu.
     */
    private boolean swipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                && touchPosition >= 0 && menuAdapter != null && touchPosition < menuAdapter.getCount()) {
            swiping = true;
        }
        if (swiping) {
            if (dx < 0) {
                openMenu(touchPosition);
            } else {
                closeMenu();
            }
        }
        return swiping;
    }

    private void openMenu(int position) {
        if (openPosition != position) {
            closeMenu();
            openPosition = position;
            showMenu(position, true);
        }
    }

    private void closeMenu() {
        if (openPosition != -1) {
            showMenu(openPosition, false);
            openPosition = -1;
        }
    }

    /**
     * The menu appears or goes at once and squeezes the row's content, where the library slides
     * the row with the finger and animates it open or shut.
     */
    private void showMenu(int position, boolean show) {
        View view = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (view instanceof MenuRow) {
            ((MenuRow) view).menuView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * One row: the adapter's view, then the buttons of a SwipeMenu filled by the creator.
     */
    private class MenuRow extends LinearLayout {
        private View content;
        private LinearLayout menuView;
        private SwipeMenu menu;
        private int position;

        MenuRow(View content) {
            super(SwipeMenuListView.this.getContext());
            setOrientation(HORIZONTAL);
            setContent(content);
            // The creator gets no view type here, where the library sets the row's view type on
            // the menu first.
            menu = new SwipeMenu(getContext());
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            menuView = new LinearLayout(getContext());
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView tvItem = new TextView(getContext());
                tvItem.setBackground(item.getBackground());
                tvItem.setText(item.getTitle());
                tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                tvItem.setTextColor(item.getTitleColor());
                tvItem.setGravity(Gravity.CENTER);
                final int index = i;
                tvItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener's return value is ignored and the menu always closes; in
                        // the library, returning true keeps it open.
                        closeMenu();
                        if (onMenuItemClickListener != null) {
                            onMenuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                    }
                });
                menuView.addView(tvItem, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            menuView.setVisibility(GONE);
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        void setContent(View view) {
            if (content != null) {
                removeView(content);
            }
            content = view;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            addView(view, 0, new LayoutParams(0, params == null ? LayoutParams.WRAP_CONTENT : params.height, 1));
        }
    }

    /**
     * Hands everything to the app's adapter and wraps its views in MenuRows.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            if (convertView == null) {
                row = new MenuRow(adapter.getView(position, null, parent));
            } else {
                row = (MenuRow) convertView;
                View content = adapter.getView(position, row.content, parent);
                if (content != row.content) {
                    row.setContent(content);
                }
            }
            row.position = position;
            row.menuView.setVisibility(position == openPosition ? VISIBLE : GONE);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
