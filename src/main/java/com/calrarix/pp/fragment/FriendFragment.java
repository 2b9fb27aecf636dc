/*
 * Loads the signed-in user's friends through Http.getList as soon as the view is created, turning
 * the result into User objects through a Gson TypeToken, and shows them in a ListView. Tapping a
 * row opens a chat with that friend's uid. A failed load logs the error and forces the user
 * offline.
 */
package com.calrarix.pp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.pp.R;
import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.adapter.FriendAdapterOld;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Http;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.reflect.Type;
import java.util.List;

public class FriendFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView mListFriend;
	private List<User> mFriends;
	
	public FriendFragment() {}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friend, container, false);
		mListFriend = (ListView) view.findViewById(R.id.listFriend);
		
		initListData();
		return view;
	}
	
	
	private void initListData() {
		showLoading();
		
		Type type = new TypeToken<List<User>>() {}.getType();
		String address = Api.snsGetFriendList(app.getToken());
		// The Handler is created on the main thread, so the result is handled there. The loading
		// overlay is hidden before either outcome is acted on.
		Http.getList(address, type, new Handler() {
			public void handleMessage(Message msg) {
				hideLoading();
				
				switch (msg.what) {
				case Result.SUCCESS:
					// On success msg.obj holds the deserialized List<User>, which becomes the data
					// behind both the adapter and the click lookup.
					mFriends = (List<User>) msg.obj;
					bindListView();
					break;
				case Result.FAIL:
					String error = (String) msg.obj;
					Log.i(tag, "网络加载失败：" + error + "，强制下线。");
					// Any load failure is treated as an invalid session rather than being retried.
					ctrl.forceOffline();
					break;
				}
			
			}
		});
	}
	
	
	private void bindListView() {
		// The click listener is attached only once data has arrived, so a tap can never index into
		// a null mFriends.
		FriendAdapterOld adapter = new FriendAdapterOld(getContext(), R.layout.list_item_friend_old, mFriends);
		mListFriend.setAdapter(adapter);
		mListFriend.setOnItemClickListener(this);
		
		mListFriend.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// position indexes mFriends directly, which is the same list the adapter was built over;
		// the friend's uid becomes the chat's talker extra.
		User user = mFriends.get(position);
		
		Intent intent = new Intent(getContext(), ChatActivity.class);
		intent.putExtra("talker", user.getUid());
        getActivity().startActivity(intent);
	}
	
	
}
