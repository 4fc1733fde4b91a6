/*
 * Resolves string resources through a static cache keyed by resource ID, so each ID is read from
 * Resources once per process.
 */
package com.teltenor.edu.util;

import android.content.Context;

import com.teltenor.edu.R;

import java.util.HashMap;

public class SysConfigHelper
{
	private static HashMap<Integer, String> resMap=new HashMap<Integer, String>();
    /**
     * 根据传入的resId返回string字符串
     */
    public static String getResValue(Context context,int resID)
    {
    	String value;
    	if(resMap.containsKey(resID)){
    		value=resMap.get(resID);
    	}else{
    		value = context.getResources().getString(resID);
        	// A null is cached as "", so later calls return "" without another lookup.
        	if(value==null){
        		value="";
        	}
        	resMap.put(resID, value);
    	}
    	return value;
    }
    
    public static String getServerUrl(Context context){
    	return getResValue(context, R.string.server_url);
    }
}
