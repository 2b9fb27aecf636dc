/*
 * Looks up roles by numeric id while the user types. Each change hides the empty notice, and
 * non-empty text starts a network search. The JSON array reply is mapped by Gson into Role objects
 * and bound to a fresh RoleAdapter. Tapping a result opens ChatActivity with the current role and
 * the tapped role as talker, unless the tapped role belongs to the current user.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.adapter.RoleAdapter;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Http;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
	
	private SearchView searchView;
	private ListView listView;
	private TextView txtEmpty;
	private List<Role> mRoles;
	private RoleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(this);

		listView = (ListView)findViewById(R.id.listView);
		txtEmpty = (TextView)findViewById(R.id.txtEmpty);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to SearchView's default handling. Results already come
		// from onQueryTextChange.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		
		clearResult();
		
		if (Fn.isEmpty(newText)){
			if (adapter != null)
				adapter.clear();
		} else {
			search(newText);
		}
		return false;
	}
	
	private void search(final String text) {
		if (!ctrl.isNetworkConnected()){
			ctrl.tip("网络不给力");
		} else {
			int tempId = 0;
			try{
				// Text that is not a number leaves tempId at 0. For example, typing "ab" searches
				// for id 0.
				tempId = Integer.parseInt(text);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			String address = Api.imFindRole(tempId);
			Http.getJSONArray(address, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// A reply for text no longer in the box is dropped.
					if (!text.equals(searchView.getQuery().toString())) return;
					// Only a success message updates the list. Any other code leaves the previous
					// results and the empty notice as they were.
					switch(msg.what){
					case Result.SUCCESS: // request succeeded
						JSONArray list = (JSONArray) msg.obj;
						// Underscore naming lets a Java field such as roleId match a JSON key
						// role_id.
						Gson gson = new GsonBuilder()
								.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
								.create();
						Type type = new TypeToken<List<Role>>(){}.getType();
						mRoles = gson.fromJson(list.toString(), type);
						bindList();
						break;
					}
				}
			});
		}
	}
	
	private void clearResult() {
		txtEmpty.setVisibility(View.GONE);
	}
	
	protected void bindList() {
		
		// A new adapter is built for every reply, so the list always shows only the latest
		// matching search.
		adapter = new RoleAdapter(this, R.layout.list_item_role, mRoles);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		
		if (mRoles.size() == 0){
			txtEmpty.setVisibility(View.VISIBLE);
		}else{
			txtEmpty.setVisibility(View.GONE);
		}
		
		hideLoading();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Role role = mRoles.get(position);
		// A match in the local db for the current uid means the role is the user's own. Chatting
		// with it is refused.
		if (db.isExistRole(app.getUid(), role.getRoleId())){
			ctrl.tip("不能和自己聊天");
		} else {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("roleId", app.getRoleId());
			intent.putExtra("talker", role.getRoleId());
			startActivity(intent);
		}
	}
}
