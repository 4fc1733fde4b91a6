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

	/**
	 * Escapes text for use inside a single-quoted JavaScript string literal.
	 */
	public static String escapeJsString(String text){
		return text.replace("\\", "\\\\")
				.replace("'", "\\'").replace("\n", "\\n")
				.replace("\r", "\\r").replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}
}
