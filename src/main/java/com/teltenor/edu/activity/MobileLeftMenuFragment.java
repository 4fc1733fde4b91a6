/*
 * Shows the sliding menu's content: the user's role name, role type and photo, plus a fixed list
 * of menu entries and password and quit controls. Role info comes first from the fragment
 * arguments set by MainActivity. It is updated later by MainActivity after a role change, or by an
 * UPDATE_PHOTO broadcast. The photo is downloaded on a worker thread and handed to the UI thread
 * through a Handler and the shared userImgB field. Menu picks open PageActivity through the host
 * activity, so results go to MainActivity.onActivityResult.
 */
package com.teltenor.edu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltenor.edu.R;
import com.teltenor.edu.util.CommonUtil;

import java.io.InputStream;
import java.net.URL;

public class MobileLeftMenuFragment extends ListFragment
		implements View.OnClickListener {

	/**
	 * Recycles convertView when one is given and tags each row with its menu id, so a click is
	 * dispatched by id rather than by position.
	 */
	public class MenuAdapter extends ArrayAdapter<MenuItem> {

		public MenuAdapter(Context context) {
			super(context, 0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row, null);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setText(getItem(position).name);
			convertView.setTag(getItem(position).id);
			return convertView;
		}

	}

	private class MenuItem {
		public String id;
		public String name;
		public int iconRes;

		public MenuItem(String id, String name, int iconRes) {
			this.id = id;
			this.name = name;
			this.iconRes = iconRes;
		}
	}

	/**
	 * Parallel arrays: index i of each forms one menu item, and the loop runs up to
	 * menuIds.length, so the other two arrays must be at least that long.
	 */
	private String[] menuIds = { "busiOpen", "onlineService", "changeRole",
			"setting" };
	private Integer[] menuImages = { R.drawable.home, R.drawable.favorite,
			R.drawable.quit, R.drawable.setting };
	private String[] menuNames = { "业务开通", "在线服务", "切换角色", "设置" };

	private TextView roleName;
	private TextView roleTypeName;
	private ImageView userImg;
	private RefreshReceiver receiver;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mobile_left_menu, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MenuAdapter adapter = new MenuAdapter(getActivity());
		for (int i = 0; i < menuIds.length; i++) {
			adapter.add(new MenuItem(menuIds[i], menuNames[i], menuImages[i]));
		}
		setListAdapter(adapter);

		View v = this.getView();
		roleName = (TextView) v.findViewById(R.id.roleName);
		roleTypeName = (TextView) v.findViewById(R.id.roleTypeName);
		userImg = (ImageView) v.findViewById(R.id.userImg);


		// Initial role values come from the arguments set in MainActivity.initLeftMenu. They are
		// applied here, after the views have been looked up.
		Bundle bundle = this.getArguments();
		updateRoleInfo(bundle.getString("roleName"),
				bundle.getString("roleTypeName"),
				bundle.getString("imgUrl"));

		initEvent(v);
		// Registered here and unregistered in onDestroyView, so the receiver lives only as long as
		// the view.
		initBroadcast();
	}
	
	
	private void initBroadcast(){
		//注册广播接收器    
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.teltenor.edu.activity.UPDATE_PHOTO");
		receiver=new RefreshReceiver();
		getActivity().registerReceiver(receiver, filter);

	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	/**
	 * A null name or type leaves the current text unchanged. A null or empty imgUrl skips the
	 * download, so a broadcast can change just the photo.
	 */
	public void updateRoleInfo(String strRoleName, String strRoleTypeName,
			final String imgUrl) {

		if (strRoleName != null) {
			roleName.setText(strRoleName);
		}

		if (strRoleTypeName != null) {
			roleTypeName.setText(strRoleTypeName);
		}

		if (imgUrl != null && !imgUrl.isEmpty()) {

			 new Thread() {
		         @Override
		         public void run() {
		     		try {
		     		 	// A relative image path is turned into a full URL first. The decoded
		     		 	// bitmap is stored in userImgB, and then updateUi is posted to the UI
		     		 	// thread.
		     		 	URL url = new URL(CommonUtil.getFullHref(getActivity(),imgUrl));
			    		 InputStream in = url.openStream();
			    		 userImgB = BitmapFactory.decodeStream(in);
			    		 in.close();
			    		 uiHandler.post(updateUi); 
		     			}catch (Exception e){
        				e.printStackTrace();
		     			}
		         }
		     }.start(); 
		    		   
		    				
		}
	}
	
	/**
	 * A Handler created with no arguments binds to the Looper of the thread that builds the
	 * fragment. MainActivity builds it in onCreate on the main thread, so updateUi may touch
	 * views.
	 */
	final Handler uiHandler = new Handler();
	final Runnable updateUi = new Runnable() {
	    @Override
	    public void run() {
	    	userImg.setImageBitmap(userImgB);
	    }
	};	
	private Bitmap userImgB;

	private void initEvent(View v) {

		userImg.setOnClickListener(this);
		roleName.setOnClickListener(this);
		roleTypeName.setOnClickListener(this);

		ImageView updatePwdIV = (ImageView) v.findViewById(R.id.updatePwdIV);
		TextView updatePwdTV = (TextView) v.findViewById(R.id.updatePwdTV);
		
		updatePwdIV.setOnClickListener(this);
		updatePwdTV.setOnClickListener(this);

		ImageView quitIV = (ImageView) v.findViewById(R.id.quitIV);
		TextView quitTV = (TextView) v.findViewById(R.id.quitTV);

		quitIV.setOnClickListener(this);
		quitTV.setOnClickListener(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The tag is the menu id that MenuAdapter.getView set on the row.
		String tag = (String) v.getTag();

		MainActivity activity = (MainActivity) getActivity();
		if ("busiOpen".equals(tag)) {

			Toast.makeText(activity, R.string.no_support_tips, Toast.LENGTH_SHORT)
					.show();

		} else if ("onlineService".equals(tag)) {

			// The host activity's startActivityForResult is used with REQUEST_CODE_CHANGE_ROLE, so
			// MainActivity gets the result and pushes any new role info back through
			// updateRoleInfo.
			redirectTo(R.string.online_message_url, MainActivity.REQUEST_CODE_CHANGE_ROLE);

		} else if ("changeRole".equals(tag)) {

			redirectTo(R.string.change_role_url, MainActivity.REQUEST_CODE_CHANGE_ROLE);

		} else if ("setting".equals(tag)) {

			redirectTo(R.string.update_role_info, MainActivity.REQUEST_CODE_CHANGE_ROLE);

		}
	}

	private void redirectTo(int urlId, int requestCode) {
		Intent intent = new Intent(getActivity(), PageActivity.class);
		intent.putExtra(PageActivity.HTML_PATH,
				CommonUtil.getFullHref(getActivity(), getActivity().getString(urlId)));
		getActivity().startActivityForResult(intent, requestCode);
	}

	@Override
	public void onClick(View view) {
		MainActivity activity = (MainActivity) getActivity();
		int id = view.getId();

		switch (id) {
		case R.id.updatePwdIV:
		case R.id.updatePwdTV:
			// A negative request code means no result is returned, so these pages do not update
			// the menu when they close.
			redirectTo(R.string.change_password_url, -1);
			break;
		case R.id.quitIV:
		case R.id.quitTV:
			activity.doExit();
			break;
		case R.id.userImg:
		case R.id.roleName:
		case R.id.roleTypeName:
			redirectTo(R.string.role_info_url, -1);
			break;

		}

	}

	 public class RefreshReceiver extends  BroadcastReceiver{
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (intent.getAction().equals("com.teltenor.edu.activity.UPDATE_PHOTO")){
	            	// Only the photo changes; passing null name and type keeps the current text.
	            	updateRoleInfo(null, null, intent.getStringExtra("imgUrl"));
	            }
	        }
	    }
	 

}
