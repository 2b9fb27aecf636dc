/*
 * Renders one feed entry, given as a JSON object, as a compound view with an author header, a
 * type-specific body and a footer of chat, comment and like buttons. setFeed stores the object and
 * calls render, which hands it to the FeedRole header, lets showLayout pick the body container,
 * dispatches on the "type" field to one render method, and then rebinds the footer buttons. Only
 * the two-argument constructor, the one used when the view is inflated from XML, inflates the
 * layout and looks up the child views; the one-argument constructor leaves every view field null.
 * Click listeners capture the ids read during that render, while good writes the server's like
 * counts back into the JSON object it was given and tells the registered listener.
 */
package com.calrarix.pp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.activity.FeedActivity;
import com.calrarix.pp.activity.GamePlayActivity;
import com.calrarix.pp.activity.GameRankActivity;
import com.calrarix.pp.activity.GroupChatActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.constant.FeedType;
import com.calrarix.pp.constant.Source;
import com.calrarix.pp.controller.EmojiController;
import com.calrarix.pp.controller.MainController;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.fragment.OpenHongBaoDialogFragment;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Color;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class FeedItem extends LinearLayout {
    private App app;
    private Db db;
    private RequestQueue requestQueue;
    private MainController ctrl;
    /**
     * The entry currently bound; good compares its reply's target against this to tell whether the
     * view still shows the same entry.
     */
    private JSONObject feed = null;
    private FeedRole feedRole;
    private FrameLayout layoutFeed;
    /**
     * Read only inside render, so it must be set before setFeed to affect the header.
     */
    private boolean distanceVisible = false;
    /**
     * Optional; called only after a like request gets a successful reply.
     */
    private OnGoodClickListener listener = null;

    public FeedItem(Context context) {
        super(context);
    }

    /**
     * Inflates ui_feed_item with this view as the parent, then caches every child view used by the
     * render methods; the cached fields are shared across rebinds, so each render must reset what
     * it changes.
     */
    public FeedItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_feed_item, this);

        app = App.getInstance();
        db = Db.getInstance();

        requestQueue = app.getVq();
        ctrl = app.getCtrl();

        feedRole = (FeedRole) findViewById(R.id.feedRole);
        layoutFeed = (FrameLayout) findViewById(R.id.layoutFeed);
        // Must run after layoutFeed is looked up, since it registers a listener on that view's
        // tree observer.
        setLayoutFeedHeight();

        txtType = (TextView) findViewById(R.id.txtType);

        layoutNormal = (FrameLayout) findViewById(R.id.layoutNormal);
        imgImage = (ImageView) findViewById(R.id.imgImage);
        txtText = (TextView) findViewById(R.id.txtText);

        layoutGame = (FrameLayout) findViewById(R.id.layoutGame);
        txtGameName = (TextView) findViewById(R.id.txtGameName);
        imgGameIcon = (ImageView) findViewById(R.id.imgGameIcon);
        btnGroup = (Button) findViewById(R.id.btnGroup);
        txtGameText = (TextView) findViewById(R.id.txtGameText);
        btnGamePlay = (Button) findViewById(R.id.btnGamePlay);
        btnGameRank = (Button) findViewById(R.id.btnGameRank);

        layoutVideo = (FrameLayout) findViewById(R.id.layoutVideo);
        video = (VideoView) findViewById(R.id.video);

        layoutHongBao =  (FrameLayout) findViewById(R.id.layoutHongBao);
        txtHongBao = (TextView) findViewById(R.id.txtHongBao);
        btnHongBao = (Button) findViewById(R.id.btnHongBao);

        btnChat = (FeedButton) findViewById(R.id.btnChat);
        btnComment = (FeedButton) findViewById(R.id.btnComment);
        btnGood = (FeedButton) findViewById(R.id.btnGood);
    }

    public void setDistanceVisible(boolean visible) {
        this.distanceVisible = visible;
    }

    /**
     * A null entry is ignored and the previously rendered content stays on screen.
     */
    public void setFeed(JSONObject feed) {
        if (feed == null) return;

        this.feed = feed;
        render();
    }

    /**
     * Updates only the comment counter, without re-rendering or touching the stored JSON.
     */
    public void setComment(int comment) {
        btnComment.setNum(comment);
    }

    public void setOnGoodClickListener(OnGoodClickListener listener) {
        this.listener = listener;
    }

    /**
     * Makes the body square: the width is only known after the first layout pass, so a one-shot
     * global-layout listener copies it into the height, e.g. a width of 720 px gives a 720 x 720
     * body. The cast requires layoutFeed's parent to be a LinearLayout.
     */
    protected void setLayoutFeedHeight() {
        ViewTreeObserver vto = layoutFeed.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the layout pass triggered by
                // setLayoutParams does not run it again.
                layoutFeed.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutFeed.getLayoutParams();
                lp.height = layoutFeed.getWidth();
                layoutFeed.setLayoutParams(lp);
            }
        });
    }

    private void render() {
        int feedId = Json.getInt(feed, "id");
        int feedType = Json.getInt(feed, "type");
        String topic = Json.getString(feed, "topic");
        // A missing topic becomes empty so renderNormal always gets a string to test.
        if (topic == null) {
            topic = "";
        }
        // Declared final because the chat and like click listeners below capture them.
        final int roleId = Json.getInt(feed, "role_id");
        final int good = Json.getInt(feed, "good");
        // A value of 1 selects the filled heart icon; any other value shows the empty one.
        final int feedGood = Json.getInt(feed, "feed_good");
        int comment = Json.getInt(feed, "comment");
        JSONObject json = Json.getJSONObject(feed, "content");

        // The flag has to reach FeedRole before setData, which is where the header reads it.
        feedRole.setDistanceVisible(distanceVisible);
        feedRole.setData(feed);

        // Runs before the switch so the type label and the visible container are set first;
        // renderHongBao then overwrites the label.
        showLayout(feedType);
        switch (feedType) {
            case FeedType.NORMAL:
                renderNormal(topic, json);
                break;
            case FeedType.CHECKIN:
                renderCheckIn(json);
                break;
            case FeedType.GAME:
                renderGame(json, feedId, roleId);
                break;
            case FeedType.VIDEO:
                renderVideo(json);
                break;
            case FeedType.PHOTO:
                renderPhoto(json);
                break;
            case FeedType.HONGBAO:
                // The Role bean is built from the whole entry object, not from its "content" part.
                Role role = Json.getBean(feed, Role.class);
                renderHongBao(feedId, role, json);
                break;
            default:
                renderDefault(json);
                break;
        }

        btnChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local db is asked whether roleId belongs to the signed-in uid; if so only a
                // tip ("cannot chat with yourself") is shown.
                if (db.isExistRole(app.getUid(), roleId)) {
                    ctrl.tip("不能和自己聊天");
                } else {
                    goChat(roleId);
                }
            }
        });

        btnComment.setNum(comment);
        btnComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaches goComment with the id read during this render.
                goComment(feedId);
            }
        });

        btnGood.setNum(good);
        btnGood.setIcon(feedGood == 1 ? R.drawable.icon_heart_on
                : R.drawable.icon_heart_off);
        btnGood.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feed field is read when the click happens, so after a rebind the like goes
                // to the entry then shown.
                good(feed);
            }
        });
    }

    /**
     * Hides every body container first so a reused view does not keep the previous type's
     * container. NORMAL, CHECKIN, PHOTO and unknown types all share layoutNormal.
     */
    protected void showLayout(int feedType) {
        layoutNormal.setVisibility(View.GONE);
        layoutGame.setVisibility(View.GONE);
        layoutVideo.setVisibility(View.GONE);
        layoutHongBao.setVisibility(View.GONE);

        switch (feedType) {
            case FeedType.NORMAL:
                txtType.setText("");
                layoutNormal.setVisibility(View.VISIBLE);
                break;
            case FeedType.CHECKIN:
                txtType.setText("签到");
                layoutNormal.setVisibility(View.VISIBLE);
                break;
            case FeedType.GAME:
                txtType.setText("游戏");
                layoutGame.setVisibility(View.VISIBLE);
                break;
            case FeedType.VIDEO:
                txtType.setText("视频");
                layoutVideo.setVisibility(View.VISIBLE);
                break;
            case FeedType.PHOTO:
                txtType.setText("随手拍");
                layoutNormal.setVisibility(View.VISIBLE);
                break;
            case FeedType.HONGBAO:
                txtType.setText("红包");
                layoutHongBao.setVisibility(View.VISIBLE);
                break;
            default:
                txtType.setText("?");
                layoutNormal.setVisibility(View.VISIBLE);
                break;
        }
    }

    //////////////////////////////// 默认渲染 ////////////////////////////////
    private void renderDefault(JSONObject json) {
        // Unknown types show the content's text and image in the normal container; a null text
        // becomes empty, and the black background shows behind or instead of the image.
        String text = Json.getString(json, "text");
        String image = Json.getString(json, "image");
        if (text == null) {
            text = "";
        }
        txtText.setText(EmojiController.getInstance().parse(text, 26));

        imgImage.setBackgroundColor(Color.get(R.color.black));
        ImageLoader.getInstance().displayImage(image, imgImage, ctrl.getImageOptions());
    }

    //////////////////////////////// 动态 ////////////////////////////////
    private FrameLayout layoutNormal;
    private ImageView imgImage;
    private TextView txtText;
    private TextView txtType;

    private void renderNormal(String topic, JSONObject json) {
        // Wraps a non-empty topic in hashes ahead of the text, e.g. topic "travel" and text "hi"
        // give "#travel# hi"; an empty topic adds nothing.
        topic = Fn.isEmpty(topic) ? "" : "#" + topic + "# ";
        String text = Json.getString(json, "text");
        text = topic + (text == null ? "" : text);
        String image = Json.getString(json, "image");

        txtText.setText(EmojiController.getInstance().parse(text, 26));

        imgImage.setBackgroundColor(Color.get(R.color.black));
        ImageLoader.getInstance().displayImage(image, imgImage,
                ctrl.getImageOptions());
    }


    //////////////////////////////// 签到 ////////////////////////////////
    private void renderCheckIn(JSONObject json) {
        // The check-in text is set as is, without emoji parsing.
        String text = Json.getString(json, "text");
        txtText.setText(text);
        // Clearing the bitmap keeps a reused view from showing the previous entry's image over the
        // check-in colour.
        imgImage.setImageBitmap(null);

        imgImage.setBackgroundColor(Color.get(R.color.checkin));
    }


    //////////////////////////////// 游戏 ////////////////////////////////
    private FrameLayout layoutGame;
    private TextView txtGameName;
    private ImageView imgGameIcon;
    private Button btnGroup;
    private Button btnGamePlay;
    private Button btnGameRank;
    private TextView txtGameText;

    /**
     * All four listeners capture the same gameid, feedId and roleId; the icon and the rank button
     * both open the rank screen.
     */
    private void renderGame(JSONObject json, final int feedId, final int roleId) {
        String gameName = Json.getString(json, "gamename");
        String gameIcon = Json.getString(json, "gameicon");
        String text = Json.getString(json, "text");
        final String gameid = Json.getString(json, "gameid");

        txtGameName.setText(gameName);
        txtGameText.setText(text);
        ImageLoader.getInstance().displayImage(gameIcon, imgGameIcon,
                ctrl.getIconOptions());

        imgGameIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameRank(gameid, feedId, roleId);
            }
        });
        btnGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                groupJoin(gameid);
            }
        });
        btnGamePlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playGame(gameid, feedId, roleId);
            }
        });
        btnGameRank.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameRank(gameid, feedId, roleId);
            }
        });
    }

    /**
     * Asks the server to join the game's group chat; with a null body the Volley request is a GET,
     * and its callbacks arrive on the main thread.
     */
    protected void groupJoin(String gameid) {
        String url = Api.imJoinGameGroup(gameid, app.getToken());

        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // A reply with an "id" counts as success: the group info is stored locally
                        // before GroupChatActivity is opened with that group and the current role.
                        if (Json.has(json, "id")) {
                            db.saveGroupInfo(json);

                            final int groupId = Json.getInt(json, "id");

                            Intent intent = new Intent(getContext(), GroupChatActivity.class);
                            intent.putExtra("groupId", groupId);
                            intent.putExtra("roleId", app.getRoleId());

                            getContext().startActivity(intent);
                        } else {
                            // Any other reply is shown raw in the tip.
                            ctrl.tip("进入群聊失败：" + json);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport failure only shows a "weak network" tip; nothing is retried.
                        ctrl.tip("网络不给力");
                    }
                });

        requestQueue.add(request);
    }

    private void playGame(String gameid, int feedId, int pkRole) {
        Intent intent = new Intent(getContext(), GamePlayActivity.class);
        // Source.FEED_PK marks a launch from a feed; play and rank receive the same extras, with
        // the feed's author as pkRole.
        intent.putExtra("source", Source.FEED_PK);
        intent.putExtra("gameid", gameid);
        intent.putExtra("feedId", feedId);
        intent.putExtra("pkRole", pkRole);
        getContext().startActivity(intent);
    }

    private void gameRank(String gameid, int feedId, int pkRole) {
        // Carries the same source and extras as playGame, so rank and play see the same feed
        // context.
        Intent intent = new Intent(getContext(), GameRankActivity.class);
        intent.putExtra("source", Source.FEED_PK);
        intent.putExtra("gameid", gameid);
        intent.putExtra("feedId", feedId);
        intent.putExtra("pkRole", pkRole);
        getContext().startActivity(intent);
    }


    //////////////////////////////// 视频 ////////////////////////////////
    private FrameLayout layoutVideo;
    private VideoView video;

    private void renderVideo(JSONObject json) {
        String url = Json.getString(json, "video");

        // Each render attaches a new MediaController and starts playback at once, so a video plays
        // as soon as its entry is bound.
        video.setMediaController(new MediaController(getContext()));
        video.setVideoURI(Uri.parse(url));
        video.start();
        video.requestFocus();
    }

    //////////////////////////////// 拍照 ////////////////////////////////
    private void renderPhoto(JSONObject json) {
        String image = Json.getString(json, "image");

        ImageLoader.getInstance().displayImage(image, imgImage,
                ctrl.getImageOptions());
        // The text is cleared so a reused view shows only the photo.
        txtText.setText("");
    }


    //////////////////////////////// 红包 ////////////////////////////////
    private FrameLayout layoutHongBao;
    private TextView txtHongBao;
    private Button btnHongBao;

    /**
     * The id, type and text are captured for the click, so the dialog receives the values from
     * this render.
     */
    private void renderHongBao(final int feedId, final Role role, JSONObject json) {
        final int id = Json.getInt(json, "id");
        final int type = Json.getInt(json, "type");
        final String text = Json.getString(json, "text");

        // Type 1 is labelled as a luck-based red packet; every other type gets the plain label,
        // replacing the one set by showLayout.
        txtType.setText(type == 1 ? "拼手气红包" : "红包");
        txtHongBao.setText(EmojiController.getInstance().parse(text, 26));
        btnHongBao.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openHongBao(id, feedId, role, type, text);
            }
        });
    }

    protected void openHongBao(int id, int feedId, Role role, int type, String text) {
        // The cast requires this view's context to be an Activity.
        OpenHongBaoDialogFragment.newInstance((Activity) getContext(), id, feedId, role, type, text).open();
    }

    //////////////////////////////// 动态按钮 ////////////////////////////////
    private FeedButton btnChat;
    private FeedButton btnComment;
    private FeedButton btnGood;

    /**
     * Opens a chat with the current role as the sender ("roleId") and the given role as "talker".
     */
    protected void goChat(int talker) {
        Intent intent = new Intent(getContext(), ChatActivity.class);
        intent.putExtra("roleId", app.getRoleId());
        intent.putExtra("talker", talker);

        getContext().startActivity(intent);
    }

    protected void goComment(int feedId) {
        // An exact class match: only when the hosting context is a FeedActivity itself does its
        // comment input open in place; any other context, subclasses included, starts a new
        // FeedActivity for this entry with the comment action.
        if (getContext().getClass() == FeedActivity.class) {
            FeedActivity feedActivity = (FeedActivity) getContext();
            feedActivity.activeComment();
        } else {
            Intent intent = new Intent(getContext(), FeedActivity.class);
            intent.putExtra("feedId", feedId);
            intent.putExtra("action", FeedActivity.ACTION_COMMENT);
            getContext().startActivity(intent);
        }
    }


    /**
     * Sends the like request. Only a reply with "good" updates the feed JSON, the button (while it
     * shows that feed) and the listener; any other reply is shown as a tip.
     */
    protected void good(JSONObject feed) {
        // If reading "id" throws, the stack trace is printed and the request is still sent with
        // feedId 0.
        int feedId = 0;
        try {
            feedId = feed.getInt("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = Api.imFeedGood(app.getToken(), feedId);

        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // A "good" key marks success; the new count and flag are then written back
                        // into the passed object, so a later render of it shows them.
                        if (Json.has(json, "good")) {
                            int good = Json.getInt(json, "good");
                            int feedGood = Json.getInt(json, "feed_good");
                            Json.put(feed, "good", good);
                            Json.put(feed, "feed_good", feedGood);
                            System.out.println(feed);
                            // An identity check: if the view was rebound while the request was
                            // pending, only the old JSON is updated and the button keeps showing
                            // the newer entry.
                            if (feed == FeedItem.this.feed) {
                                btnGood.setNum(good);
                                btnGood.setIcon(feedGood == 1 ? R.drawable.icon_heart_on
                                        : R.drawable.icon_heart_off);
                            }
                            if (listener != null) {
                                listener.onGoodClick();
                            }
                        } else {
                            ctrl.tip("ERROR:" + json);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ctrl.tip("网络不给力");
                    }
                });

        requestQueue.add(request);
    }

    /**
     * Callback fired after a like reply carrying "good" has been applied.
     */
    public interface OnGoodClickListener {
        void onGoodClick();
    }
}
