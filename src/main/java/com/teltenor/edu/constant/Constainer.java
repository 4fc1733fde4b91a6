package com.teltenor.edu.constant;

/**
 * 定义静态常亮
 * 
 *
 */
public class Constainer {
	/** 程序日志 */
	public static final String LOG_TAG = "vop_log";
	/** 应用缓存目录名称 */
	public static final String APP_CACAHE_DIRNAME = "/webcache";
}
