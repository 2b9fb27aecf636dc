/*
 * A dialog for claiming a red packet. It shows the sender's avatar and name, a label for the
 * packet type and the sender's text, then asks the server whether the packet can still be claimed.
 * newInstance puts the ids, type and text in the arguments and keeps the sender role in a field. A
 * success status shows the open button; opening calls the claim endpoint and, if it succeeds,
 * showHongBao starts HongBaoActivity with the packet id and dismisses the dialog. An error status
 * swaps the text for the server's message and shows a view link; an "already claimed" error jumps
 * straight to the details.
 */
package com.calrarix.pp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.activity.HongBaoActivity;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class OpenHongBaoDialogFragment extends BaseDialogFragment implements View.OnClickListener{
	
	/**
	 * Not stored in the arguments; when it is null, avatar and nickname keep their layout
	 * defaults.
	 */
	private Role role = null;
	private TextView txtText;
	private ImageButton btnOpen;
	private TextView txtShow;

	/**
	 * The context and role are set directly on the instance; id, feedId, type and text go into the
	 * arguments, which the later requests read.
	 */
	public static OpenHongBaoDialogFragment newInstance(Activity context, int id, 
			int feedId, Role role, int type, String text) {
		OpenHongBaoDialogFragment dialog = new OpenHongBaoDialogFragment();
		dialog.setContext(context);
		dialog.setRole(role);
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putInt("feedId", feedId);
		args.putInt("type", type); //1,金额随机
		args.putString("text", text);//发红包人的输入文本内容
		dialog.setArguments(args);
		return dialog;
	}
	
	public void setRole(Role role){
		this.role = role;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fully transparent window background, so only the layout's own shape is visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x0000));
		View view = inflater.inflate(R.layout.dialog_fragment_open_hongbao, container, false);
		//1,按类型显示红包
		ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead); 
		TextView txtNickname = (TextView) view.findViewById(R.id.txtNickname);
		TextView txtType = (TextView) view.findViewById(R.id.txtType);
		txtText = (TextView) view.findViewById(R.id.txtText); //红包的显示内容
		btnOpen = (ImageButton) view.findViewById(R.id.btnOpen);//打开的红包按钮
		btnOpen.setOnClickListener(this);
		txtShow = (TextView) view.findViewById(R.id.txtShow);
		txtShow.setOnClickListener(this);
		txtShow.setClickable(true);
		if (role != null){
			ImageLoader.getInstance().displayImage( //头像
					Fn.getHead132(role.getHeadimgurl()), imgHead, ctrl.getHeadImageOptions());
			txtNickname.setText(role.getNickname()); //人物姓名
		}
		// Type 1 gets the random-amount label; any other value, for example 2, gets the plain one.
		txtType.setText(getArguments().getInt("type") == 1 ? "发了一个红包，金额随机" : "发了一个红包"); //不同类型显示不同
		txtText.setText(getArguments().getString("text"));
		//2,请求红包状态		
		getHongBaoStatus();
		return view;
	}
	
	private void getHongBaoStatus(){
		String url = Api.imGetHongBaoStatus(getArguments().getInt("id"), app.getToken());
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject json) {
				Log.i(tag, "json = " + json);
				// The success value itself is not read; the key being present is enough.
				if (Json.has(json, "success")){  //表示存在且可以领取
					btnOpen.setVisibility(View.VISIBLE);       
				}else{
					btnOpen.setVisibility(View.INVISIBLE);
					// The view link appears so the user can still open the packet details after an
					// error.
					if (Json.has(json, "error")){ //不存在或者不能领取
						String error = Json.getString(json, "error"); 
						txtText.setText(error); //将文本换为服务器返回的错误
						txtShow.setVisibility(View.VISIBLE);   //显示该红包的查看按钮
						if (error.indexOf("已经领取") != -1){
							showHongBao(); //已经领取的查看红包详情
						}
					}else{
						// With neither key present, the raw reply is shown as a tip.
						ctrl.tip("查询红包出错：" + json);						
					}
				}
			}
		}, null));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOpen:
			openHongBao(); //打开红包
			break;
		case R.id.txtShow: //查看红包
			showHongBao();
			break;
		default:
			break;
		}
	}
	
	private void openHongBao(){
		// The claim request needs both the packet id and its feed id.
		String url = Api.imOpenHongBao(getArguments().getInt("id"), getArguments().getInt("feedId"), app.getToken());
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject json) {
				Log.i(tag, "json = " + json);
				// An id field in the reply marks a successful claim; anything else is shown raw as
				// a failure tip.
				if (Json.has(json, "id")){
					showHongBao();
				}else{
					ctrl.tip("领取失败：" + json);
				}
			}
		}, null));
	}
	
	/**
	 * Only the packet id is passed on; the dialog is dismissed after the activity starts, so it
	 * does not stay over the details page.
	 */
	protected void showHongBao(){
		Intent intent = new Intent(getContext(), HongBaoActivity.class);
		intent.putExtra("id", getArguments().getInt("id"));  
		getContext().startActivity(intent);
		dismiss();
	}
}
