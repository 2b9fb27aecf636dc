/*
 * Base class for chat rows. The constructor finds the shared time and avatar views and keeps the
 * context as mChat or mGroup, whichever activity hosts the row; subclasses call super.bindData
 * first, then fill their own content. setShowTime and setShowHead decide what the next bindData
 * shows. The avatar comes from the local db when the role is cached, or else from an async role
 * fetch, and tapping it offers private chat and report.
 */
package com.calrarix.pp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.activity.GroupChatActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.controller.MainController;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.util.Fn;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ChatItem {
	protected TextView txtTime;
	protected ImageView imgHead;
	protected ChatActivity mChat=null;
	protected GroupChatActivity mGroup=null;
	protected Context context;
	protected boolean showTime=false;
	protected boolean showHead=false;
	// The role whose avatar the row shows now, so a late role fetch for an earlier binding is
	// dropped.
	private int headRoleId=0;
	protected String tag=getClass().getSimpleName();

	protected App app=App.getInstance();
	protected Db db=Db.getInstance();
	protected MainController ctrl=app.getCtrl();

	public ChatItem(View rootView) {
		context=rootView.getContext();
		// In any other context both stay null.
		if(context instanceof ChatActivity) {
			mChat=(ChatActivity)context;
		}else if(context instanceof GroupChatActivity) {
			mGroup=(GroupChatActivity)context;
		}
		// A layout may lack either view; bindData skips a null one.
		txtTime=(TextView)rootView.findViewById(R.id.txtTime);
		imgHead=(ImageView)rootView.findViewById(R.id.imgHead);
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public void setShowHead(boolean showHead) {
		this.showHead = showHead;
	}

	public void bindData(Message msg) {
		if(this.txtTime!=null) {
			if(showTime) {
				this.txtTime.setText(Fn.formatDate(msg.getCtime()));
				this.txtTime.setVisibility(View.VISIBLE);
			}else {
				this.txtTime.setText("");
				this.txtTime.setVisibility(View.GONE);
			}
		}

		if(imgHead!=null) {
			if(showHead) {
				String headimgurl=null;
				// 判断是自己发的，还是别人发的
				int roleId=0;
				// Turn 0 shows the talker's avatar; any other turn shows the message's own role
				// id.
				if(msg.getTurn()==0) {
					roleId=msg.getTalker();
				}else {
					roleId=msg.getRoleId();
				}
				headRoleId=roleId;
				Role role=db.getRole(roleId);
				if(role==null) {
					// Drops the listener from any earlier binding, so a tap cannot open the
					// previous role before the fetch returns.
					imgHead.setOnClickListener(null);
					ctrl.getRoleInfo(roleId, new Callback() {
						@Override
						public void call(Object... data) {
							Role role=(Role)data[0];
							// Example: the row is bound to role 5, then rebound to role 8 before
							// the fetch returns; the reply for 5 sees headRoleId 8 and is ignored.
							if(role.getRoleId()!=headRoleId) {
								return;
							}
							ImageLoader.getInstance().displayImage(Fn.getHead132(role.getHeadimgurl()),
									imgHead, App.getInstance().getCtrl().getHeadImageOptions());
							imgHead.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									onClickImgHead(role);
								}
							});
						}
					});
				}else {
					headimgurl=role.getHeadimgurl();
					imgHead.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickImgHead(role);
						}
					});
				}

				imgHead.setVisibility(View.VISIBLE);
				// When the role is not cached, headimgurl is still null here; the async callback
				// later sets the real image if the row still shows that role.
				ImageLoader.getInstance().displayImage(Fn.getHead132(headimgurl),
						imgHead, App.getInstance().getCtrl().getHeadImageOptions());
			}else {
				imgHead.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 当点击头像的时候调用
	 * @param role 被点击头像的角色
	 */
	private void onClickImgHead(Role role) {
		if(role!=null) {
			final int roleId=role.getRoleId();
			new AlertDialog
			.Builder(context)
			.setTitle(role.getNickname())
			.setItems(new String[]{"私聊","举报"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the item index: 0 for private chat, 1 for report.
					switch(which){
					case 0:
						// Private chat acts only in group chat: it returns the role id as "talker"
						// to the caller via setResult and closes the group screen; in ChatActivity
						// it does nothing.
						if(mGroup!=null) {
							// Refuses with a tip when the local db has this role under the current
							// uid, meaning the user's own role.
							if(db.isExistRole(app.getUid(), roleId)) {
								ctrl.tip("不能和自己聊天");
								return;
							}
							Intent data=new Intent();
							data.putExtra("talker", roleId);
							mGroup.setResult(Activity.RESULT_OK, data);
							mGroup.finish();
						}
						break;
					case 1:
						// Reports from the current role against the tapped one.
						ctrl.showBadReport(context, app.getRoleId(), roleId);
						break;
					default:
						break;
					}
				}
			})
			.show();
		}
	}
}
