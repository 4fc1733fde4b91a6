/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry
 * serves: a small working replacement with only the members that MainActivity calls. The
 * activity's content lies above a menu; showMenu slides the content right, leaving the behind
 * offset of it showing. With TOUCHMODE_MARGIN a drag from the content's left margin opens the
 * menu, and a tap on the content still showing closes it. The fade degree has no effect here.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private static final int MARGIN_DP = 48;

	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindOffset;
	private Drawable shadow;
	private boolean menuShowing;
	private float downX = -1;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind);
		addView(above);
	}

	/** Only TOUCHMODE_MARGIN is offered. */
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getResources().getDrawable(resId);
		setWillNotDraw(false);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getContext().getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
	}

	/** SLIDING_CONTENT: the activity's content view goes above the menu, the window's decor stays. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// The slideStyle argument is ignored, so even SLIDING_WINDOW moves only the activity's
		// content view, unlike SlidingMenu, which with SLIDING_WINDOW takes over the window's
		// decor view instead.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		above.addView(content);
		contentParent.addView(this);
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind);
	}

	/**
	 * The animate flag is ignored and the content jumps straight to its open place, unlike
	 * SlidingMenu, which slides it over with an animation when animate is true.
	 */
	public void showMenu(boolean animate) {
		menuShowing = true;
		slide();
	}

	private void showContent() {
		menuShowing = false;
		slide();
	}

	private void slide() {
		above.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		slide();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
			boolean onContent = menuShowing && x >= above.getTranslationX();
			downX = onContent || (!menuShowing && x <= margin) ? x : -1;
			return onContent;
		}
		return opensOnDrag(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return downX >= 0;
		case MotionEvent.ACTION_MOVE:
			opensOnDrag(event);
			break;
		case MotionEvent.ACTION_UP:
			if (menuShowing && downX >= 0 && Math.abs(event.getX() - downX) <= touchSlop()) {
				showContent();
			}
			downX = -1;
			break;
		}
		return true;
	}

	/** A drag to the right that started in the left margin of the closed content opens the menu. */
	private boolean opensOnDrag(MotionEvent event) {
		if (!menuShowing && downX >= 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& event.getX() - downX > touchSlop()) {
			showMenu(true);
			return true;
		}
		return false;
	}

	private int touchSlop() {
		return ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && menuShowing) {
			int edge = (int) above.getTranslationX();
			shadow.setBounds(edge - shadow.getIntrinsicWidth(), 0, edge, getHeight());
			shadow.draw(canvas);
		}
	}
}
