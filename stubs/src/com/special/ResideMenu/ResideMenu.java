// Stand-in for the ResideMenu library (com.special.ResideMenu, not served by any registry). Like the original,
// attachToActivity moves the activity's content inside this FrameLayout, so findViewById reaches the activity's views.
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    // header above the items
    public TextView tv;

    private LinearLayout panel;
    private LinearLayout[] itemLists = new LinearLayout[2];
    private View content;
    private OnMenuListener menuListener;
    private float scaleValue = 0.5f;
    private boolean opened;
    private List<Integer> disabledDirections = new ArrayList<Integer>();
    private Rect rect = new Rect();
    private float downX, downY;
    private boolean swiping, noSwipe, closing;
    private int touchSlop;

    public ResideMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(pad, pad, pad, pad);
        panel.setVisibility(GONE);
        tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(20);
        tv.setPadding(pad, pad, pad, pad * 2);
        panel.addView(tv);
        for (int i = 0; i < itemLists.length; i++) {
            itemLists[i] = new LinearLayout(context);
            itemLists[i].setOrientation(LinearLayout.VERTICAL);
            panel.addView(itemLists[i]);
        }
        addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    // Moves the activity's content into this view and puts this view in its place.
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeViewAt(0);
        addView(content);
        decor.addView(this, 0);
    }

    public void setMenuListener(OnMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setBackground(int res) {
        setBackgroundResource(res);
    }

    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void addMenuItem(ResideMenuItem item, int direction) {
        itemLists[direction].addView(item);
    }

    public void setSwipeDirectionDisable(int direction) {
        disabledDirections.add(direction);
    }

    // the app ignores no views, so there is nothing to clear
    public void clearIgnoredViewList() {
    }

    public boolean isOpened() {
        return opened;
    }

    // Shows the side's items and shrinks the content towards the other side.
    public void openMenu(int direction) {
        for (int i = 0; i < itemLists.length; i++) {
            itemLists[i].setVisibility(i == direction ? VISIBLE : GONE);
        }
        LayoutParams lp = (LayoutParams) panel.getLayoutParams();
        lp.gravity = direction == DIRECTION_LEFT ? Gravity.LEFT : Gravity.RIGHT;
        panel.setLayoutParams(lp);
        panel.setVisibility(VISIBLE);
        content.setPivotX(direction == DIRECTION_LEFT ? getWidth() * 1.5f : getWidth() * -0.5f);
        content.setPivotY(getHeight() * 0.5f);
        // The shrink takes effect at once in this stub, while ResideMenu plays an animation that
        // scales the content down and fades the menu in.
        content.setScaleX(scaleValue);
        content.setScaleY(scaleValue);
        if (!opened) {
            opened = true;
            if (menuListener != null) {
                menuListener.openMenu();
            }
        }
    }

    public void closeMenu() {
        // The content returns to full size at once in this stub, with no scale-up animation as in
        // ResideMenu.
        content.setScaleX(1f);
        content.setScaleY(1f);
        panel.setVisibility(GONE);
        if (opened) {
            opened = false;
            if (menuListener != null) {
                menuListener.closeMenu();
            }
        }
    }

    // A horizontal swipe opens the menu of the allowed side; when open, a tap on the content closes it.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                noSwipe = opened;
                content.getHitRect(rect);
                closing = opened && rect.contains((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!noSwipe && !swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    int direction = dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
                    if (!disabledDirections.contains(direction)) {
                        swiping = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        // In this stub, a swipe past the touch slop opens the menu fully at once,
                        // while ResideMenu scales the content step by step as the finger moves and
                        // settles on release.
                        openMenu(direction);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (closing) {
                    closeMenu();
                }
                break;
        }
        if (swiping || closing) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }
}
