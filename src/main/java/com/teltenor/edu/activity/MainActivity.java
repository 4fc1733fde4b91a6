/*
 * Hosts the app's main screen: a JavaScript-enabled WebView plus a sliding left menu whose
 * fragment shows the current role. On start it reads role extras from its intent, builds the menu
 * with them, then loads either the page passed in the intent or the configured index page. The
 * page drives navigation through the APPJS bridge, which opens PageActivity or another
 * MainActivity for a result. onActivityResult sends those results back into the page as JavaScript
 * callbacks or passes them to the menu fragment. The BaseApplication "in index" flag, kept in step
 * with MyActivityManager's activity stack, decides whether Back exits or just finishes.
 */
package com.teltenor.edu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.teltenor.edu.R;
import com.teltenor.edu.constant.Constainer;
import com.teltenor.edu.framework.BaseApplication;
import com.teltenor.edu.util.CommonUtil;
import com.teltenor.edu.util.SysConfigHelper;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity {

	private SlidingMenu menu;

	private WebView webView;
	private String htmlPath;

	private String roleName;
	private String roleTypeName;
	private String imgUrl;

	/**
	 * Intent extra key read in initWebView; when the extra is absent the configured index URL is
	 * loaded instead.
	 */
	public static String HTML_PATH = "htmlPath";
	
	// 返回首页 需要刷新首页
	private static final int RESULT_CODE_REFRESH_INDEX = 1;
	/**
	 * These request codes are matched against requestCode in onActivityResult, so sharing the
	 * value 1 with RESULT_CODE_REFRESH_INDEX causes no clash: that one is compared against
	 * resultCode.
	 */
	private static final int REQUEST_CODE_OPEN_PAGE = 1;
	private static final int REQUEST_CODE_PAGE_REDIRECT = 3;
	private static final int REQUEST_CODE_SCANNIN_DIM = 2;
	
	/**
	 * Public because the menu fragment launches pages through this activity with this code, so
	 * their results come back here and update the menu's role info.
	 */
	public static final int REQUEST_CODE_CHANGE_ROLE = 4;

	private MobileLeftMenuFragment leftMenuFragment;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Pushes onto the shared activity stack; onDestroy pops it, and the stack size decides the
		// index flag after a redirect returns.
		MyActivityManager.getInstance().pushOneActivity(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Must be read before initLeftMenu runs, because that method copies these fields into
			// the fragment's arguments.
			roleName = intent.getStringExtra("roleName");
			roleTypeName = intent.getStringExtra("roleTypeName");
			imgUrl = intent.getStringExtra("imgUrl");
		}

		initLeftMenu();
		initWebView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {

		webView = (WebView) findViewById(R.id.webView);

		// 支持javascript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Enable Local Storage
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// The database path and the app cache path both point to this one directory: the app files
		// dir with Constainer.APP_CACAHE_DIRNAME appended.
		String cacheDirPath = getFilesDir().getAbsolutePath() + Constainer.APP_CACAHE_DIRNAME;
		Log.i(Constainer.LOG_TAG, "cacheDirPath=" + cacheDirPath);
		webSettings.setDatabasePath(cacheDirPath);
		webSettings.setAppCachePath(cacheDirPath);
		webSettings.setAppCacheEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());

		// 注册js操作
		initCommonBind(webView);

		// An explicit htmlPath extra takes priority; otherwise the index_url resource is resolved
		// to a full address through CommonUtil.getFullHref.
		Intent intent = getIntent();
		if (intent != null) {
			htmlPath = intent.getStringExtra(MainActivity.HTML_PATH);
		}

		if (htmlPath == null) {
			htmlPath = CommonUtil.getFullHref(this,
					SysConfigHelper.getResValue(this, R.string.index_url));
		}

		Log.i(Constainer.LOG_TAG, "htmlPath : " + htmlPath);

		Map<String, String> extraHeaders = new HashMap<String, String>();

		// The Referer header goes only with this first request; links the page follows later do
		// not carry it.
		extraHeaders.put("Referer", SysConfigHelper.getServerUrl(this));

		webView.loadUrl(htmlPath, extraHeaders);
	}

	/**
	 * Opens a new MainActivity for the given page and passes the role name and type, but not
	 * imgUrl. The result comes back under REQUEST_CODE_PAGE_REDIRECT.
	 */
	private void doRedirectTo(String href) {
		((BaseApplication) getApplication()).setInIndex(false);

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("roleName", roleName);
		intent.putExtra("roleTypeName", roleTypeName);
		intent.putExtra(PageActivity.HTML_PATH,
				CommonUtil.getFullHref(this, href));
		startActivityForResult(intent, REQUEST_CODE_PAGE_REDIRECT);
	}

	private void initCommonBind(WebView webView) {
		// The page reaches this object as APPJS, and only its @JavascriptInterface methods can be
		// called. WebView runs those calls on a background thread, not the UI thread.
		webView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void redirectTo(String href) {
				doRedirectTo(href);
			}

			@JavascriptInterface
			public void openPage(String href) {

				((BaseApplication) getApplication()).setInIndex(false);

				Intent intent = new Intent(MainActivity.this,
						PageActivity.class);
				intent.putExtra(PageActivity.HTML_PATH,
						CommonUtil.getFullHref(MainActivity.this, href));
				startActivityForResult(intent, REQUEST_CODE_OPEN_PAGE);
			}

			@JavascriptInterface
			public void sessionTimeout() {
				// Clears the tracked activities before starting PageActivity. No HTML_PATH extra
				// is passed.
				MyActivityManager.getInstance().finishAllActivity(false);

				Intent intent = new Intent(MainActivity.this,
						PageActivity.class);
				startActivity(intent);
			}

			@JavascriptInterface
			public void backToIndex(boolean refresh) {
				doBackToIndex(refresh);
			}

			@JavascriptInterface
			public void startScanDim() {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MipcaActivityCapture.class);
				// CLEAR_TOP removes any activities above an existing capture activity, so the
				// scanner is not stacked twice.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, REQUEST_CODE_SCANNIN_DIM);
			}

			@JavascriptInterface
			public void showLeftMenu() {
				// Posting to the WebView moves the menu call onto the UI thread, because this
				// method is invoked from the bridge's background thread.
				webView.post(new Runnable() {
					@Override
					public void run() {
						menu.showMenu(true);
					}

				});
			}
		}, "APPJS");
	}

	/**
	 * When already at the index it only shows a toast. Otherwise it sets the flag first, then
	 * optionally sets RESULT_CODE_REFRESH_INDEX so the MainActivity that opened this one through
	 * doRedirectTo reloads its WebView, then closes the tracked activities.
	 */
	public void doBackToIndex(boolean refresh) {

		boolean isIndex = ((BaseApplication) getApplication()).isInIndex();

		if (isIndex) {
			Toast.makeText(this, "您已经在首页！", Toast.LENGTH_SHORT).show();
		} else {
			((BaseApplication) getApplication()).setInIndex(true);
			if (refresh) {
				setResult(RESULT_CODE_REFRESH_INDEX);
			}

			MyActivityManager.getInstance().finishAllActivity(true);
		}
	}

	/**
	 * 退出
	 */
	public void doExit() {
		new AlertDialog.Builder(this)
				.setTitle("确认退出吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Ends the process at once, so onDestroy and the stack pop are not
								// run.
								System.exit(0); // 系统退出
							}
						})
				.setNegativeButton("返回",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bundle bundle = null;

		switch (requestCode) {

		case REQUEST_CODE_OPEN_PAGE:

			if (data != null) {
				String jsonResult = data.getStringExtra("jsonResult");
				// The escaped value is placed inside single quotes in the openPageCallback call,
				// so it has to be escaped before it is concatenated.
				jsonResult = CommonUtil.escapeJsString(jsonResult);

				webView.loadUrl("javascript:openPageCallback('" + jsonResult
						+ "')");
			}

			break;

		case REQUEST_CODE_SCANNIN_DIM:
			if (resultCode == RESULT_OK) {
				bundle = data.getExtras();
				Log.i(Constainer.LOG_TAG, "扫描结果：" + bundle.getString("result"));
				String scanResult = bundle.getString("result");
				// 转义后放入js字符串，防止扫描内容注入脚本
				if (scanResult != null) {
					// Backslashes are doubled first so the backslashes added afterwards are not
					// doubled again; for example, a'b becomes a\'b.
					scanResult = scanResult.replace("\\", "\\\\")
							.replace("'", "\\'").replace("\n", "\\n")
							.replace("\r", "\\r");
				}
				webView.loadUrl("javascript:startScanDimCallback('"
						+ scanResult + "')");
			}
			break;

		case REQUEST_CODE_PAGE_REDIRECT:
			Log.i(Constainer.LOG_TAG,
					" MyActivityManager.getInstance().getStackSize() : "
							+ MyActivityManager.getInstance().getStackSize());

			int stackSize = MyActivityManager.getInstance().getStackSize();

			// Two or fewer tracked activities counts as being back at the index, so the next Back
			// press shows the exit dialog.
			if (stackSize <= 2) { // 标记为已在首页
				((BaseApplication) getApplication()).setInIndex(true);
			}

			if (resultCode == RESULT_CODE_REFRESH_INDEX) {
				webView.reload();
			}

		case REQUEST_CODE_CHANGE_ROLE:
			if (resultCode == RESULT_OK) {

				// Any of these may be null; updateRoleInfo skips null fields and keeps what the
				// menu already shows.
				String strRoleName = data.getStringExtra("roleName");
				String strRoleTypeName = data.getStringExtra("roleTypeName");
				String imgUrl = data.getStringExtra("imgUrl");

				leftMenuFragment.updateRoleInfo(strRoleName, strRoleTypeName,
						imgUrl);
			}
			break;
		}
	}

	private void initLeftMenu() {

		menu = new SlidingMenu(this);
		// TOUCHMODE_MARGIN opens the menu only by a swipe from the screen edge, leaving in-page
		// swipes to the WebView.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		menu.setMenu(R.layout.menu_frame);

		// The role values reach the fragment as arguments; it reads them in onActivityCreated,
		// once its views exist.
		leftMenuFragment = new MobileLeftMenuFragment();
		Bundle bundle = new Bundle();
		bundle.putString("roleName", roleName);
		bundle.putString("roleTypeName", roleTypeName);
		bundle.putString("imgUrl", imgUrl);
		leftMenuFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, leftMenuFragment).commit();
	}

	@Override
	public void onBackPressed() {

		boolean isIndex = ((BaseApplication) getApplication()).isInIndex();

		// At the index, Back asks before exiting; on any other page it finishes this activity and
		// returns to the previous one.
		if (isIndex) {
			doExit();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(Constainer.LOG_TAG,
				" onDestroy : "
						+ MyActivityManager.getInstance().getStackSize());
		// Matches the push in onCreate, keeping the stack size accurate for later redirect
		// results.
		MyActivityManager.getInstance().popOneActivity(this);
		super.onDestroy();
	}

}
