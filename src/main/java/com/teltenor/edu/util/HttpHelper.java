/*
 * Sends HTTP POSTs through one process-wide DefaultHttpClient, so every request shares a single
 * cookie store, and hands those cookies to the WebView. postHTTP form-encodes optional parameters
 * as UTF-8, sets Referer to the configured server URL and returns the body as text. Cookies
 * received by postHTTP reach the WebView only when syncCookie runs; it also creates the
 * CookieSyncManager instance that clearCookie's getInstance call needs.
 */
package com.teltenor.edu.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper
{
	private static HttpHelper instance=new HttpHelper();
	private DefaultHttpClient client;
	
	private HttpHelper(){
		client=new DefaultHttpClient();
	}
	
	public static HttpHelper getInstance()
	{
		return instance;
	}
	
	public String postHTTP(String url,Context context) throws Exception
	{
		return postHTTP(url,null, context);
	}
	
	public void syncCookie(Context context,String url) {
		List<Cookie> cookies=client.getCookieStore().getCookies();
		if (!cookies.isEmpty()) {
			CookieSyncManager.createInstance(context);  
			CookieManager cookieManager = CookieManager.getInstance();  
			for (Cookie cookie : cookies) {
				String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" +cookie.getDomain();  
				cookieManager.setCookie(url, cookieString); 
				CookieSyncManager.getInstance().sync(); 
			}
		}
	}
	
	public void clearCookie(){
		client.getCookieStore().clear();
		CookieManager cookieManager = CookieManager.getInstance();  
		cookieManager.removeSessionCookie();
		CookieSyncManager.getInstance().sync(); 
	}
	
	public String postHTTP(String url,List<NameValuePair> params,Context context) throws Exception
	{
		HttpPost request = new HttpPost(url);
		request.setHeader("Referer", SysConfigHelper.getServerUrl(context));
		// A null or empty list sends a POST with no body.
		if(params!=null&&!params.isEmpty()){
			UrlEncodedFormEntity formEntity=new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(formEntity);
		}
		// 发出HTTP request
		HttpResponse response = client.execute(request);
		
		 // No charset is given, so the body is decoded with the platform default charset.
		 BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		 StringBuilder string=new StringBuilder("");
         String lineStr;
         // readLine drops "\r\n" or "\n", so line endings come back as "\n", with one added after
         // the last line too.
         while((lineStr = in.readLine()) != null){
         	string.append(lineStr + "\n");
         }
         in.close();
         return string.toString();
	}
}
