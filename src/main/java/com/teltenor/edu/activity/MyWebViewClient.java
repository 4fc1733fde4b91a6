package com.teltenor.edu.activity;

import android.webkit.WebViewClient;

/**
 * 有了 WebViewClient，页面内的链接就在应用自己的 WebView 中打开
 */
public class MyWebViewClient extends WebViewClient {
}
