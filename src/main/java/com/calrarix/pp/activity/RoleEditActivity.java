/*
 * Creates a new role or edits an existing one, chosen by the "roleId" intent extra: 0 means add,
 * and any other id loads that stored role for update. The head image can come from a server-picked
 * random image, or from a photo or gallery image that MediaController crops and uploads. The
 * nickname can also come from the server. Tag choices are fetched for the current sex and cached
 * in mTags until the sex changes. Saving checks nickname and tag, sends an add or update request
 * through vq, writes the returned role to the local db, and finishes with RESULT_OK.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.controller.MediaController;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleEditActivity extends BaseActivity implements View.OnClickListener, TitleBar.OnActionClickListener {
	
	private ImageView imgHead, imgNickname, imgTag;
	private EditText txtNickname, txtTag, txtSex, txtCountry, txtProvince, txtCity;
	private TitleBar titleBar;
	
	private MediaController mediaCtrl;
	private String headimgurl;
	/**
	 * Tag names for the sex shown in txtSex. Null means the list must be fetched again before the
	 * dialog opens. showSexList resets it to null when the sex changes.
	 */
	private String [] mTags = null;
	
	/**
	 * Comes from the intent extra. After a successful add it is replaced by the server's role_id.
	 */
	private int roleId = 0;
	private int action = ADD_ROLE;
	private static final int ADD_ROLE    = 0;
	private static final int UPDATE_ROLE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_role_edit);
		
		roleId = getIntent().getIntExtra("roleId", 0);
		
		titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setOnActionClickListener(this);
		
		imgHead     = (ImageView) findViewById(R.id.imgHead);
		imgHead.setOnClickListener(this);
		
		txtNickname = (EditText)  findViewById(R.id.txtNickname);
		imgNickname = (ImageView) findViewById(R.id.imgNickname);
		imgNickname.setOnClickListener(this);
		
		txtTag      = (EditText)  findViewById(R.id.txtTag);
		imgTag      = (ImageView) findViewById(R.id.imgTag);
		imgTag.setOnClickListener(this);
		
		txtSex      = (EditText)  findViewById(R.id.txtSex);
		txtSex.setOnClickListener(this);
		
		txtCountry  = (EditText)  findViewById(R.id.txtCountry);
		txtProvince = (EditText)  findViewById(R.id.txtProvince);
		txtCity     = (EditText)  findViewById(R.id.txtCity);
		
		mediaCtrl   = new MediaController(this);
		
		// This choice fixes the mode for the whole screen. saveRole later switches on action, not
		// on roleId, so changing roleId after an add does not turn the next save into an update.
		if (roleId == 0) {
			action = ADD_ROLE;
			titleBar.setTitle("创建角色");
			loadDefaultInfo();
		} else {
			action = UPDATE_ROLE;
			titleBar.setTitle("修改角色");
			loadRoleInfo(roleId);
		}
		
		// This runs after both branches, so these three values replace the country, province and
		// city just set from the user or the stored role. Random head and name may still arrive
		// later, because they load asynchronously.
		Map<String, String> map = ctrl.getProvinceCity();
		txtCountry.setText(map.get("country"));
		txtProvince.setText(map.get("province"));
		txtCity.setText(map.get("city"));
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imgHead:
			changeHead();
			break;
		case R.id.imgNickname:
			getRandomName();
			break;
		case R.id.imgTag:
			showTagList();
			break;
		case R.id.txtSex:
			showSexList();
			break;
		}
	}

	/**
	 * Photo and gallery results return through onActivityResult with codes TAKE_PHOTO and
	 * CHOOSE_IMAGE; the random choice fetches a head image directly.
	 */
	private void changeHead() {
		new AlertDialog.Builder(this)
		.setTitle("修改头像")
		.setItems(new String[]{"拍照", "从相册选择", "自动随机头像"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:  mediaCtrl.takePhoto(RequestCode.TAKE_PHOTO);   break;
				case 1:  mediaCtrl.chooseImage(RequestCode.CHOOSE_IMAGE); break;
				case 2:  getRandomHead(); break;
				}
			}
		}).show();
	}
	
	@Override
	public void onActionClick(View v) {
		saveRole();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled results are ignored at every step. A cancelled crop uploads nothing and leaves
		// headimgurl unchanged.
		if (resultCode != RESULT_OK) return;
		
		switch(requestCode) {
		// Both the photo and gallery paths hand off to cropping under code CROP_IMAGE, so every new
		// head image is cropped before upload.
		case RequestCode.TAKE_PHOTO: // photo taken
			if (mediaCtrl.handleTakePhoto(data)) {
				mediaCtrl.cropImage(RequestCode.CROP_IMAGE);
			} else {
				ctrl.tip("拍照失败");
			}
			break;
			
		case RequestCode.CHOOSE_IMAGE: // image chosen
			if (mediaCtrl.handleChooseImage(data)) {
				mediaCtrl.cropImage(RequestCode.CROP_IMAGE);
			} else {
				ctrl.tip("获取照片失败");
			}
			break;
			
		case RequestCode.CROP_IMAGE: // image cropped
			showLoading();
			mediaCtrl.uploadImage(new Callback() {
				@Override
				public void call(Object... args) {
					hideLoading();
					// The upload callback passes 1 in args[0] on success, with the image URL in
					// args[1]. Any other value counts as a failure.
					int result = (Integer) args[0];
					if (result == 1){
						headimgurl = (String) args[1];
						try{
							// headimgurl is already set before display is tried. A display error
							// is only printed, and the uploaded URL is still sent on save.
							ImageLoader.getInstance().displayImage(headimgurl, imgHead, ctrl.getHeadImageOptions());
						}catch(Exception ex){
							ex.printStackTrace();
						}
					} else {
						ctrl.tip("上传失败");
					}
				}
			});
			break;
		}
	}

	/**
	 * Head and name requests run in parallel, and each calls showLoading and then hideLoading when
	 * its reply arrives. The user's sex and location are read from the local db. If no user is
	 * stored, those fields keep their layout defaults.
	 */
	private void loadDefaultInfo() {
		getRandomHead();
		getRandomName();
		User user = db.getUser(app.getUid());
		if (user != null){
			txtSex.setText(Sex.getName(user.getSex()));
			txtCountry.setText(user.getCountry());
			txtProvince.setText(user.getProvince());
			txtCity.setText(user.getCity());
		}
	}
	
	private void loadRoleInfo(int roleId) {
		// This read is synchronous, so every field is filled before onCreate continues. If the
		// role is missing, the form stays empty and headimgurl stays null.
		Role role = db.getRole(roleId);
		if (role != null){
			headimgurl = role.getHeadimgurl();
			ImageLoader.getInstance().displayImage(role.getHeadimgurl(), imgHead, ctrl.getHeadImageOptions());
			txtNickname.setText(role.getNickname());
			txtTag.setText(role.getTag());
			txtSex.setText(Sex.getName(role.getSex()));
			
			txtCountry.setText(role.getCountry());
			txtProvince.setText(role.getProvince());
			txtCity.setText(role.getCity());
		}
	}

	private void getRandomHead() {
		showLoading();
		String url = Api.imGetRandomHead(0);
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// headimgurl is replaced by whatever the reply holds, even over an image the user
				// uploaded, if this reply arrives later.
				headimgurl = Json.getString(json, "headimgurl");
				ImageLoader.getInstance().displayImage(headimgurl, imgHead, ctrl.getHeadImageOptions());
				hideLoading();
			}
		}, null));
	}
	
	private void getRandomName() {
		ctrl.blur(txtNickname);
		showLoading();
		String url = Api.imGetRandomName();
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				txtNickname.setText(Json.getString(json, "name"));
				hideLoading();
			}
		}, null));
	}

	private void showTagList() {
		
		// The dialog is built inside the callback so it can open right away when mTags is cached,
		// or only after getTagList fills mTags.
		Callback callback = new Callback() {
			@Override
			public void call(Object... args) {
				new AlertDialog.Builder(RoleEditActivity.this)
				.setTitle("角色标签")
				.setItems(mTags, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						txtTag.setText(mTags[which]);
						ctrl.blur(txtTag);
					}
				}).show();
			}
		};
		
		if (mTags == null) {
			getTagList(callback);
		} else {
			callback.call();
		}
	}
	
	private void getTagList(final Callback callback) {
		
		// The sex is read from the field at request time, so the list matches the sex currently
		// shown.
		int sex = Sex.getValue(txtSex.getText().toString());
		
		String url = Api.imGetTagList(sex);
		
		Log.i(tag, url);
		
		vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray list) {
				// The array is sized to the reply. An entry that fails to parse stays null, while
				// the other tags are still filled in order.
				mTags = new String[list.length()];
				for (int i = 0;i < list.length(); i++){
					try{
						JSONObject json = (JSONObject) list.get(i);
						mTags[i] = json.getString("tag");
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				callback.call();
			}
		}, null));
	}
	
	private void showSexList() {
		new AlertDialog.Builder(this)
		.setTitle("性别")
		.setItems(Sex.getNames(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list index is used directly as the sex value and turned back into its
				// display name.
				int sex = which;
				String sexName = Sex.getName(sex);
				// Only a real change clears the cache. For example, picking the sex already shown
				// keeps mTags, so the next tag dialog opens without a request.
				if (!sexName.equals(txtSex.getText().toString())) {
					mTags = null;
				}
				txtSex.setText(sexName);
			}
		}).show();
	}
	
	/**
	 * The first empty field, nickname before tag, gets focus and no request is sent. The network
	 * check comes only after both fields are filled.
	 */
	private void saveRole() {
		
		String nickname = txtNickname.getText().toString();
		String tag      = txtTag.getText().toString();
		int sex         = Sex.getValue(txtSex.getText().toString());
		String city     = txtCity.getText().toString();
		String province = txtProvince.getText().toString();
		String country  = txtCountry.getText().toString();
		
		if (Fn.isEmpty(nickname)) {
			ctrl.focus(txtNickname);
		} else if (Fn.isEmpty(tag)) {
			ctrl.focus(txtTag);
		} else if (!ctrl.isNetworkConnected()) {
			ctrl.tip("网络不给力");
		} else {
			
			showLoading();
			
			switch(action) {
			case ADD_ROLE:{
				String urlAdd = Api.imAddRole(app.getToken(), nickname, tag, sex, city, province, country, headimgurl);
				vq.add(new JsonObjectRequest(urlAdd, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						// A reply without role_id counts as a failure, and the reply is shown in
						// the tip. On success the new id becomes the user's role, and getRoleInfo
						// fetches the full record. That call hides the loading indicator and
						// finishes the screen.
						if(json != null && json.has("role_id")){
							roleId = Json.getInt(json, "role_id");
							ctrl.setUserRole(roleId);
							getRoleInfo(roleId);
						} else {
							hideLoading();
							ctrl.tip("保存角色信息失败：" + json);
						}
					}
				}, null));
				break;
			}
			case UPDATE_ROLE:{
				String urlUpdate = Api.imUpdateRole(
					app.getToken(), roleId, nickname, tag, sex, city, province, country, headimgurl);
				vq.add(new JsonObjectRequest(urlUpdate, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						if(json != null && json.has("role_id")){
							try {
								// The uid is added so the local record is tied to the current
								// user, because the server reply lacks it here. A JSONException is
								// ignored, and the row is still stored.
								json.put("uid", app.getUid());
							} catch (JSONException e) {}
							
							db.updateRole(json);
							
							hideLoading();
							complete();
						}else{
							hideLoading();
							ctrl.tip("保存角色信息失败：" + json);
						}
					}
				}, null));
				break;
			}
			}
		}
	}
	
	/**
	 * Fetches the full role after an add. It stores the role locally only if no record with that
	 * id exists yet, so a repeated reply does not add a second row.
	 */
	protected void getRoleInfo(int roleId) {
		String url = Api.imGetRole(roleId);
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if (json != null && json.has("role_id")){
					
					try {
						json.put("uid", app.getUid());
					} catch (JSONException e) {}
					
					if (!db.isExistRole(roleId)) {
						db.addRole(json);
					}
					
					hideLoading();
					
					complete();
					
				}else{
					hideLoading();
					ctrl.tip("获取角色信息失败：" + json);
				}
			}
		}, null));
	}

	/**
	 * RESULT_OK tells the caller that a role was saved.
	 */
	protected void complete() {
		setResult(RESULT_OK);
		finish();
	}
}
