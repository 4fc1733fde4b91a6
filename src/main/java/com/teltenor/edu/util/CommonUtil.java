package com.teltenor.edu.util;

import android.app.Activity;

public class CommonUtil
{
	/**
	 * No separator is added, so href must carry any slash needed between it and the server URL.
	 */
	public static String getFullHref(Activity activity,String href){
		return SysConfigHelper.getServerUrl(activity)+href;
	}
}
