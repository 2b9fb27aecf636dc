/*
 * Builds feed comment rows with a view holder. Each row shows the commenter and emoji-parsed text,
 * plus a quoted parent comment when parent_id points at another comment in the same list. It also
 * has a reply button, and a delete button shown only when the local database has the comment's
 * role for the current uid. Clicks go to the hosting context, which must implement
 * FeedCommentContext.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.context.FeedCommentContext;
import com.calrarix.pp.controller.EmojiController;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.ui.FeedButton;
import com.calrarix.pp.ui.FeedRole;

import java.util.List;

import org.json.JSONObject;

public class FeedCommentAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;
	private List<JSONObject> mComments;
	private FeedCommentContext context;

	private Db db;
	private App app;

	public FeedCommentAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		// The cast throws ClassCastException unless the context implements FeedCommentContext.
		this.context = (FeedCommentContext) context;
		this.mResourceId = textViewResourceId;
		// Kept by reference so getCommentById searches the same list the adapter shows.
		this.mComments = objects;

		app = App.getInstance();
		db = Db.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject comment = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					mResourceId, null);
			holder = new ViewHolder();

			holder.feedRole = (FeedRole) convertView
					.findViewById(R.id.feedRole);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.txtText);

			holder.layoutReply = (LinearLayout) convertView
					.findViewById(R.id.layoutReply);
			holder.feedRoleReply = (FeedRole) convertView
					.findViewById(R.id.feedRoleReply);
			holder.txtContentReply = (TextView) convertView
					.findViewById(R.id.txtContentReply);

			holder.btnReply = (FeedButton) convertView
					.findViewById(R.id.btnReply);
			holder.btnDelete = (FeedButton) convertView
					.findViewById(R.id.btnDelete);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A missing or mistyped key throws and ends binding at that point; the exception is only
		// printed and the row is still returned.
		try {
			holder.feedRole.setData(comment);
			holder.txtContent.setText(EmojiController.getInstance().parse(
					comment.getString("content"), 18));
			int parentId = comment.getInt("parent_id");
			// parent_id 0 marks a top-level comment, which gets no quote.
			if (parentId == 0) {
				holder.layoutReply.setVisibility(View.GONE);
			} else {
				// The parent is looked up only among loaded comments; if it is absent, the block
				// is hidden rather than left showing a recycled row's quote.
				JSONObject reply = getCommentById(parentId);
				if (reply == null) {
					holder.layoutReply.setVisibility(View.GONE);
				} else {
					holder.feedRoleReply.setData(reply);
					holder.txtContentReply.setText(EmojiController.getInstance()
							.parse(reply.getString("content"), 18));
					holder.layoutReply.setVisibility(View.VISIBLE);
				}
			}

			final int roleId = comment.getInt("role_id");
			final int id = comment.getInt("id");

			// Listeners are set on every bind, so a recycled row acts on its current comment, not
			// the one it first held.
			holder.btnReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.onReplyClick(comment);
				}
			});
			if (db.isExistRole(app.getUid(), roleId)) {
				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.onDeleteClick(id);
					}
				});
				holder.btnDelete.setVisibility(View.VISIBLE);
			} else {
				// Clearing the listener keeps a recycled row from deleting the comment id of the
				// row it showed before.
				holder.btnDelete.setOnClickListener(null);
				holder.btnDelete.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * A linear scan that returns the first comment whose id matches, or null. Entries without a
	 * readable id are skipped after the error is printed, and each quoted row costs one pass over
	 * the list.
	 */
	protected JSONObject getCommentById(int commentId) {
		for (JSONObject comment : mComments) {
			try {
				if (comment.getInt("id") == commentId) {
					return comment;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	class ViewHolder {
		FeedRole feedRole;
		TextView txtContent;

		LinearLayout layoutReply;
		FeedRole feedRoleReply;
		TextView txtContentReply;

		FeedButton btnReply;
		FeedButton btnDelete;
	}
}
