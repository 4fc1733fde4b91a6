/*
 * Keeps one process-wide list of open activities in push order, so index 0 holds the first one
 * pushed and finishing works from the top down.
 */
package com.teltenor.edu.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的页面栈：每个页面创建时入栈，销毁时出栈；栈底是首页。
 */
public class MyActivityManager {

	private static MyActivityManager instance = new MyActivityManager();
	private List<Activity> activityStack = new ArrayList<Activity>();

	private MyActivityManager() {
	}

	public static MyActivityManager getInstance() {
		return instance;
	}

	public void pushOneActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void popOneActivity(Activity activity) {
		// remove(Object) drops only the first equal entry; an activity not in the list leaves it
		// unchanged.
		activityStack.remove(activity);
	}

	public int getStackSize() {
		return activityStack.size();
	}

	/**
	 * 结束页面：keepIndex 为 true 时保留栈底的首页，否则全部结束
	 */
	public void finishAllActivity(boolean keepIndex) {
		// Example: with three entries and keepIndex true, i runs 2 then 1, and index 0 stays open;
		// finish() alone does not remove entries here.
		int first = keepIndex ? 1 : 0;
		for (int i = activityStack.size() - 1; i >= first; i--) {
			activityStack.get(i).finish();
		}
	}
}
