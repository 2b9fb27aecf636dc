/*
 * Builds the user's own page: a card for the current role, a balance row, and rows that open other
 * screens. onCreateView wires the click handlers, registers a receiver for refresh and badge
 * broadcasts, and asks ctrl to refresh group join requests. onStart then either opens the role
 * picker (no role yet) or loads the role and the balance. Role data is read from the local db
 * first; if it is missing, it is fetched from the server and stored before it is shown. The
 * receiver registered in onCreateView is unregistered in onDestroyView, so those two calls must
 * stay paired.
 */
package com.calrarix.pp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.activity.BindPhoneActivity;
import com.calrarix.pp.activity.FriendActivity;
import com.calrarix.pp.activity.MyFeedActivity;
import com.calrarix.pp.activity.MyGroupActivity;
import com.calrarix.pp.activity.RoleActivity;
import com.calrarix.pp.activity.SettingActivity;
import com.calrarix.pp.activity.TempIdActivity;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.constant.Broadcast;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.ui.InfoItem;
import com.calrarix.pp.ui.RoleInfo;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.BD;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import org.json.JSONObject;

public class MyFragment extends BaseFragment implements View.OnClickListener{

	private RoleInfo roleInfo;
	/**
	 * Has no click handler; each successful loadCredit fills it with a freshly built balance
	 * TextView.
	 */
	private InfoItem mHongbao;
	private InfoItem mGroup;
	/**
	 * The same instance must be passed to registerReceiver and unregisterReceiver; a new receiver
	 * would fail to unregister the old one.
	 */
	private Receiver mReceiver;//注册广播接收器
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my, container, false);
		initInfoItems(view);
		setReceiver();
		ctrl.refreshGroupJoinRequest(); //刷新入群申请
		return view;
	}
	
	/**
	 * Runs every time the fragment starts, so role and balance are fetched again whenever the page
	 * comes back into view.
	 */
	public void onStart() {
		super.onStart();
		// Role id 0 means no role is chosen yet, so the role picker opens instead of loading
		// anything; its result comes back through onActivityResult with request code CHANGE_ROLE.
		if(app.getRoleId() == 0){ //当前角色id = 0，则选择角色
			changeRole();
		}else{
			loadRoleInfo();//显示当前角色信息
			loadCredit();//红包
		}
	}
	
	private void initInfoItems(View view) { //加载布局
		roleInfo = (RoleInfo) view.findViewById(R.id.roleInfo);
		roleInfo.setOnClickListener(this);
		
		mHongbao = (InfoItem) view.findViewById(R.id.hongbao); //红包项没有设置点击事件
		view.findViewById(R.id.feed).setOnClickListener(this);//我的发布
		view.findViewById(R.id.friend).setOnClickListener(this);//我的通讯录
		mGroup = (InfoItem) view.findViewById(R.id.group);
		mGroup.setOnClickListener(this);
		view.findViewById(R.id.tempid).setOnClickListener(this);
		view.findViewById(R.id.bindphone).setOnClickListener(this);
		view.findViewById(R.id.setting).setOnClickListener(this);
	}
	
	private void loadRoleInfo(){
		int roleId = app.getRoleId();//获取当前角色id
		// Same guard as onStart: with no role chosen there is nothing to load.
		if (roleId != 0) {
			//1,用本地数据加载角色信息
			Role role = db.getRole(roleId);
			if (role != null){
				roleInfo.setRole(role);
			}else{
			//2,用服务器端数据加载角色信息
				String url = Api.imGetRole(roleId); //角色信息接口，根据当前角色id，反回该用户的角色信息
				vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject json) {
						// Only a reply with role_id is stored, and uid is added first so the
						// stored row belongs to the current user; any other reply leaves the card
						// unchanged.
						if(json != null && json.has("role_id")){ //判断是否有该角色
							Json.put(json, "uid", app.getUid());  //向json中存放当前用户的uid
							// If the role was stored by another request in the meantime, nothing
							// is inserted and the card is not updated from this reply.
							if (!db.isExistRole(roleId)){
								db.addRole(json);   //表没有该数据，就是直接新增操作，addrole(json)
								roleInfo.setRole(db.getRole(roleId));
							}
						}
					}
				}, null));
			}
		}
	}
	
	private void loadCredit(){
		String url = Api.appGetCredit(app.getToken()); 
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject json) {
				if (Json.has(json, "credit")){		//接口放回key= credit ,表示该用户的余额以分为单位	
					try {
						int credit = Json.getInt(json, "credit");
						// The server sends cents, so for example credit 1234 becomes 12.34 and
						// shows as "余额：￥12.34 元".
						double money = BD.divide(credit, 100.0);
						TextView text = new TextView(getContext()); //显示余额信息的text
						text.setText("余额：￥" + money + " 元");
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// The 20 dp right margin is turned into pixels by ctrl.dp2px for the
						// current screen.
						lp.rightMargin = ctrl.dp2px(20); //右边距
						mHongbao.setContent(text, lp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, null));
	}

	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		// Role switching goes through changeRole so that the picker's result reaches
		// onActivityResult.
		case R.id.roleInfo:
			changeRole();//切换角色
			break;
		case R.id.feed: //我的发布
			startActivity(new Intent(getContext(), MyFeedActivity.class));
			break;
		case R.id.friend: //我的通讯录
			startActivity(new Intent(getContext(), FriendActivity.class));
			break;
		case R.id.group://进入我的群组
			startActivity(new Intent(getContext(), MyGroupActivity.class));
			break;				
		case R.id.tempid:
			startActivity(new Intent(getContext(), TempIdActivity.class));	
			break;
		case R.id.bindphone://绑定手机
			startActivity(new Intent(getContext(), BindPhoneActivity.class));
			break;
		case R.id.setting://设置
			startActivity(new Intent(getContext(), SettingActivity.class));
			break;
		default:
			break;
		}
	}
	
	//更改角色
	private void changeRole() {
		Intent intent = new Intent(getContext(), RoleActivity.class);
		// Request code CHANGE_ROLE must match the case in onActivityResult, or the role is not
		// reloaded after picking.
		startActivityForResult(intent, RequestCode.CHANGE_ROLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the picker is cancelled, the role card stays as it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RequestCode.CHANGE_ROLE://更改角色	
				loadRoleInfo();//显示信息
				break;
			default:
				break;
			}
		}
	}
	
	private void setReceiver(){
    	mReceiver = new Receiver();
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Broadcast.REFRESH_MY);//刷新我的页面
    	filter.addAction(Broadcast.REFRESH_MY_BADGE); //控制群组上的标识
    	// Registered on the context, so any broadcast with these actions reaches the page while
    	// its view exists.
    	getContext().registerReceiver(mReceiver, filter); 
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Without this, the receiver outlives the view and keeps calling into views that are gone.
		getContext().unregisterReceiver(mReceiver);//页面销毁也要注销广播接收器
	}

	class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Intents with no action are ignored.
			if (!Fn.isEmpty(action)){				
				if (action.equals(Broadcast.REFRESH_MY)){
					// refreshAll wins over refreshCredit; if both extras are missing, the
					// broadcast does nothing.
					boolean refreshAll = intent.getBooleanExtra("refreshAll", false);
					boolean refreshCredit = intent.getBooleanExtra("refreshCredit", false);
					// Reloads run only while the fragment is attached, because the requests and
					// views need its context.
					if (isAdded()){
						if (refreshAll){
							loadRoleInfo();									
							loadCredit();
						}else if (refreshCredit){
							// Clears the old balance first, so a stale amount is not shown while
							// the new one loads.
							mHongbao.setContent(null);
							loadCredit();
						}
					}
				}else if (action.equals(Broadcast.REFRESH_MY_BADGE)){
					boolean badgeGroup = intent.getBooleanExtra("badgeGroup", false);
					// A missing extra defaults to false and clears the badge; this branch does not
					// check isAdded.
					mGroup.setBadge(badgeGroup);
				}
			}
		}
	}
	
}
