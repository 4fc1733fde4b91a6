/*
 * Adds nothing to WebChromeClient; all of its default behaviour applies.
 */
package com.teltenor.edu.activity;

import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {
}
