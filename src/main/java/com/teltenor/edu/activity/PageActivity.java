/*
 * Hosts one web page in a WebView and gives that page an "APPJS" bridge for moving between pages,
 * returning results and starting an avatar upload. Each page opens further instances of this
 * activity. A child opened through openPage returns a JSON string via goBack, and onActivityResult
 * passes it to the parent page's openPageCallback. The avatar flow runs through three activity
 * results: capture or pick an image, crop it to 150 by 150, then save it to external storage and
 * post it on a worker thread. The worker reports back through the handler, which closes the
 * progress dialog and calls addFaceCallback in the page.
 */
package com.teltenor.edu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.teltenor.edu.R;
import com.teltenor.edu.constant.Constainer;
import com.teltenor.edu.framework.BaseApplication;
import com.teltenor.edu.util.CommonUtil;
import com.teltenor.edu.util.FormFile;
import com.teltenor.edu.util.SocketHttpRequester;
import com.teltenor.edu.util.SysConfigHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PageActivity extends Activity {

	private Uri mImageUri;
	/**
	 * Role id from the page's addFace call. It must survive the camera, crop and upload steps, and
	 * it becomes both the file-name prefix and the roleId form field.
	 */
	private String addFaceRoleId;// 添加头像时使用
	/**
	 * Set on the upload thread before message 1 is sent and read by the handler on the main
	 * thread, so it already holds the new path when the callback runs.
	 */
	private String faceImgUrl;
	private String htmlPath;
	/**
	 * Intent extra key for the URL to load. When the extra is absent, onCreate falls back to the
	 * login address.
	 */
	public static String HTML_PATH = "htmlPath";

	private static final int REQUEST_CODE_OPEN_PAGE = 1;// 打开页面
	private static final int REQUEST_CODE_TAKE_PHOTO = 2;// 拍摄照片
	private static final int REQUEST_CODE_LOCAL_PHOTO = 3;// 本地照片
	private static final int REQUEST_CODE_CUT_PHOTO = 4;// 裁剪照片

	private ProgressDialog uploadDialog;
	private WebView webView;

	/**
	 * Runs on the thread that created the activity, so results from the upload thread can touch
	 * the dialog and the WebView here. Message 1 means the upload succeeded and 0 means it failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both outcomes close the dialog that was opened when the crop finished.
			uploadDialog.cancel();
			switch (msg.what) {
			case 1:
				Toast.makeText(PageActivity.this, "上传成功", Toast.LENGTH_SHORT)
						.show();
				// Passes the new path to the page's addFaceCallback, then broadcasts it as imgUrl
				// under the UPDATE_PHOTO action to any registered receiver.
				webView.loadUrl("javascript:addFaceCallback('" + faceImgUrl
						+ "')");
				Intent myIntent = new Intent(
						"com.teltenor.edu.activity.UPDATE_PHOTO");
				Bundle bundle = new Bundle();
				bundle.putString("imgUrl", faceImgUrl);
				myIntent.putExtras(bundle);
				sendBroadcast(myIntent);
				break;
			case 0:
				Toast.makeText(PageActivity.this, "上传失败", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the push in onCreate so the shared manager stops tracking this instance.
		MyActivityManager.getInstance().popOneActivity(this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page);
		// The shared manager tracks this instance from here until onDestroy pops it.
		MyActivityManager.getInstance().pushOneActivity(this);

		Intent intent = getIntent();
		if (intent != null) {
			htmlPath = intent.getStringExtra(HTML_PATH);
		}

		// Handles both a missing intent and an intent that lacks the extra.
		if(htmlPath==null){
			htmlPath = CommonUtil.getFullHref(this, SysConfigHelper.getResValue(this, R.string.login_url));
		}

		initWebView();
	}

	private void initCommonBind(WebView webView) {
		// Page script can call the annotated methods of this object as APPJS.name. WebView invokes
		// them on its own background thread, not on the UI thread.
		webView.addJavascriptInterface(new Object() {

			/**
			 * 添加头像
			 */
			@JavascriptInterface
			public void addFace(final String roleId) {
				// Only shows the chooser. The flow continues in onActivityResult with request code
				// 2 or 3.
				addPhoto(roleId);
			}

			/**
			 * 用户进入首页
			 */
			@JavascriptInterface
			public void userLogin(String roleName, String roleTypeName,
					String imgUrl) {
				((BaseApplication) getApplication()).setInIndex(true);
				// Opens MainActivity with the role details and the server URL, then finishes this
				// page so the back key does not return to it.
				Intent intent = new Intent(PageActivity.this,
						MainActivity.class);
				intent.putExtra("roleName", roleName);
				intent.putExtra("roleTypeName", roleTypeName);
				intent.putExtra("imgUrl", imgUrl);
				intent.putExtra(HTML_PATH, SysConfigHelper.getServerUrl(PageActivity.this));
				startActivity(intent);
				finish();
			}

			/**
			 * 二级页面自动跳转时
			 */
			@JavascriptInterface
			public void redirectTo(String href) {
				// Plain navigation. Any result the new page sets is not delivered back here.
				Intent intent = new Intent(PageActivity.this,
						PageActivity.class);
				intent.putExtra(HTML_PATH, CommonUtil.getFullHref(PageActivity.this,href));
				startActivity(intent);
			}

			// 返回上一层
			@JavascriptInterface
			public void goBack(String jsonResult) {
				// Read by the parent's REQUEST_CODE_OPEN_PAGE branch, which forwards jsonResult to
				// openPageCallback.
				Intent intent = new Intent();
				intent.putExtra("jsonResult", jsonResult);
				setResult(RESULT_OK, intent);
				finish();
			}

			// 打开页面(带回调函数的)
			@JavascriptInterface
			public void openPage(String href) {
				((BaseApplication) getApplication()).setInIndex(false);
				// The child's result comes back to onActivityResult under request code 1.
				Intent intent = new Intent(PageActivity.this,
						PageActivity.class);
				intent.putExtra(HTML_PATH, CommonUtil.getFullHref(PageActivity.this,href));
				startActivityForResult(intent, REQUEST_CODE_OPEN_PAGE);
			}

			@JavascriptInterface
			public void changeRole(String roleName, String roleTypeName,
					String imgUrl) {
				((BaseApplication) getApplication()).setInIndex(true);
				// The result carries no jsonResult, so the parent's REQUEST_CODE_OPEN_PAGE branch
				// skips its page callback.
				Intent intent = new Intent();
				intent.putExtra("roleName", roleName);
				intent.putExtra("roleTypeName", roleTypeName);
				intent.putExtra("imgUrl", imgUrl);
				setResult(RESULT_OK, intent);
				finish();
			}
		}, "APPJS");
	}

	/**
	 * 添加头像
	 */
	private void addPhoto(String roleId) {
		// Saved before the dialog opens, because the later steps run only after other activities
		// return.
		addFaceRoleId = roleId;
		String[] addType = { "拍照", "本地相册" };
		final PageActivity activity = this;
		new AlertDialog.Builder(this).setTitle("上传头像")
				.setItems(addType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into addType: 0 is the camera and any other value is
						// the gallery.
						if (which == 0) {
							String status = Environment
									.getExternalStorageState();
							if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								ContentValues values = new ContentValues();
								SimpleDateFormat timeStampFormat = new SimpleDateFormat(
										"yyyy_MM_dd_HH_mm_ss");
								String filename = timeStampFormat
										.format(new Date());
								values.put(MediaStore.Images.Media.TITLE,
										filename);
								// Inserts a MediaStore row titled with the timestamp for the
								// camera to write into. The URI is also kept on the activity
								// because the camera result may carry no data.
								Uri mImageUri = activity.getContentResolver()
										.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												values);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										mImageUri);
								activity.setImageUri(mImageUri);
								activity.startActivityForResult(intent,
										REQUEST_CODE_TAKE_PHOTO);
							} else {
								Toast.makeText(activity, "请插入SD卡",
										Toast.LENGTH_LONG).show();
							}
						} else {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							activity.startActivityForResult(intent,
									REQUEST_CODE_LOCAL_PHOTO);
						}
						dialog.dismiss();
					}
				}).show();
	}

	// 裁剪图片
	private void cutPhoto(Uri mUri) {
		// Requests a square crop scaled to 150 by 150 and returned inline as a Bitmap in the
		// "data" extra. The result is handled under REQUEST_CODE_CUT_PHOTO.
		Intent intent = new Intent();
		intent.setAction("com.android.camera.action.CROP");
		intent.setDataAndType(mUri, "image/*");// mUri是已经选择的图片Uri
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);// 输出图片大小
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CUT_PHOTO);
	}

	/**
	 * Lets the dialog's anonymous listener store the camera output URI in the field.
	 */
	private void setImageUri(Uri mImageUri) {
		this.mImageUri = mImageUri;
	}

	private void initWebView() {
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true); // 设置支持js
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 渲染的优先级
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);// 缓存模式
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// 设置 应用缓存 路径
		String cacheDirPath = getFilesDir().getAbsolutePath() + Constainer.APP_CACAHE_DIRNAME;
		Log.i(Constainer.LOG_TAG, "cacheDirPath=" + cacheDirPath);
		webSettings.setDatabasePath(cacheDirPath);
		webSettings.setAppCachePath(cacheDirPath);
		webSettings.setAppCacheEnabled(true);// 设置应用缓存

		// 传入基本对象
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());

		// 向JavaScript注册一些公共的访问方法
		initCommonBind(webView);

		// The Referer header is sent only on this first load, not on later navigation inside the
		// page.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Referer", SysConfigHelper.getServerUrl(this));
		webView.loadUrl(htmlPath, extraHeaders);

	}

	/**
	 * 取得图片
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 打开页面
		case REQUEST_CODE_OPEN_PAGE:
			// data is null when the child finishes without calling setResult, for example on the
			// back key.
			if (data != null) {
				String jsonResult = data.getStringExtra("jsonResult");
				// changeRole 返回的结果中没有 jsonResult
				if (jsonResult != null) {
					// Escaped because it is placed inside a single-quoted JavaScript string.
					jsonResult = CommonUtil.escapeJsString(jsonResult);
					webView.loadUrl("javascript:openPageCallback('" + jsonResult
							+ "')");
				}
			}
			break;
		case REQUEST_CODE_TAKE_PHOTO:
		// Camera and gallery results share the same validation and cropping path.
		case REQUEST_CODE_LOCAL_PHOTO:
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			Uri mUri = null;
			// Gallery results carry the chosen URI in data. Camera results may not, so the URI
			// stored at capture time is used instead.
			if (data != null && data.getData() != null) {
				mUri = data.getData();
			}

			if (mUri == null && mImageUri != null) {
				mUri = mImageUri;
			}
			try {
				String[] pictureThumbTemp = { MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA };
				// The file path is looked up only to check its ending. Only paths ending in jpg or
				// png go on to cropping, so ".../a.jpeg" is rejected because it ends in "peg".
				Cursor cursor = getContentResolver().query(mUri,
						pictureThumbTemp, null, null, null);
				if (cursor != null) {
					int colunm_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(colunm_index);
					cursor.close();
					if (path.endsWith("jpg") || path.endsWith("png")) {
						cutPhoto(mUri);
					} else {
						showAlert("您选择的不是有效图片");
					}
				} else {
					showAlert("您选择的不是有效图片");
				}
			} catch (Exception e) {
				// Any exception from the lookup shows a toast with its message rather than the
				// alert.
				Toast.makeText(this, "添加图片出错！" + e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
			break;
		// 裁剪照片
		case REQUEST_CODE_CUT_PHOTO:
			// Only a successful crop starts the upload. A cancelled crop leaves without showing
			// the dialog.
			if (resultCode == RESULT_OK) {
				// 取得截取之后的图片
				Bitmap bmap = (Bitmap) data.getParcelableExtra("data");

				// Shown before the thread starts. The handler cancels it whichever message
				// arrives.
				uploadDialog = new ProgressDialog(PageActivity.this);
				uploadDialog.setTitle("提示");
				uploadDialog.setMessage("正在上传图片，请稍后...");
				uploadDialog.show();
				new Thread(new Runnable() {
					public void run() {
						FileOutputStream foutput = null;
						try {
							// The name is the role id followed by the current millis and ".jpg".
							// For example, role "7" at time 12345 gives "712345.jpg".
							File file = new File(Environment
									.getExternalStorageDirectory(),
									addFaceRoleId + System.currentTimeMillis()
											+ ".jpg");
							if (!file.exists()) {
								file.createNewFile();
							}
							foutput = new FileOutputStream(file);
							// 将图片压缩为PNG格式
							bmap.compress(Bitmap.CompressFormat.PNG, 100,
									foutput);
							// Runs on this worker thread and sends its own message. The catch
							// below sends 0 only for failures while writing the file.
							uploadFile(file);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(0);
						} finally {
							if (foutput != null) {
								try {
									foutput.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}).start();
			}
			break;
		}
	}

	/**
	 * Posts roleId, fileName and the image as a multipart form file to the upload URL. A true
	 * return sets faceImgUrl and sends 1; a false return or any exception sends 0. It is called
	 * only from the upload thread.
	 */
	private void uploadFile(File imageFile) {
		try {
			String urlStr = CommonUtil.getFullHref(this, getString(R.string.upload_photo_url));
			Map<String, String> params = new HashMap<String, String>();
			params.put("roleId", addFaceRoleId);
			params.put("fileName", imageFile.getName());
			FormFile formfile = new FormFile(imageFile.getName(), imageFile,
					"image", "application/octet-stream");
			if (SocketHttpRequester.post(urlStr, params, formfile)) {
				// For example, file "712345.jpg" gives img_save_path followed by "/712345.jpg".
				faceImgUrl = getString(R.string.img_save_path) + "/"
						+ imageFile.getName();
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			Log.i(Constainer.LOG_TAG, "upload error");
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}
		Log.i(Constainer.LOG_TAG, "upload end");
	}

	// 显示提示
	private void showAlert(String msg) {
		// A modal notice with a single button that only dismisses it.
		new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
