/*
 * Callback through which feed comment views report reply and delete clicks.
 */
package com.calrarix.pp.context;

import org.json.JSONObject;

public interface FeedCommentContext {


	public void onReplyClick(JSONObject json);

	public void onDeleteClick(int feedId);

}
