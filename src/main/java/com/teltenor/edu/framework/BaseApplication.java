/*
 * Holds one app-wide flag, shared by all activities through the Application, marking the home
 * page.
 */
package com.teltenor.edu.framework;

import android.app.Application;

public class BaseApplication extends Application {

	/** 当前是否在首页 */
	private boolean inIndex;

	public boolean isInIndex() {
		return inIndex;
	}

	public void setInIndex(boolean inIndex) {
		this.inIndex = inIndex;
	}
}
