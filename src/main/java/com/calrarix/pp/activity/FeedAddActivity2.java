/*
 * Second step of posting a feed: shows the text from the "text" extra with emoji rendered, lets
 * the user take, pick or upload an image or record a video, and publishes the result. Suggested
 * images are fetched from Api.imGetFeedImages for the text and shown as thumbnails. Tapping a
 * thumbnail, or finishing an upload, makes that image the selected url and shows it in the large
 * view. The title bar action posts a NORMAL feed with the text and the selected image, while a
 * finished video upload posts a VIDEO feed at once. A reply containing "id" ends the screen with
 * RESULT_OK, which FeedAddActivity treats as success.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.constant.FeedType;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.controller.EmojiController;
import com.calrarix.pp.controller.MediaController;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.ui.IconButton;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedAddActivity2 extends BaseActivity implements View.OnClickListener, TitleBar.OnActionClickListener {

    // data
    private String text; // 文字
    /**
     * Url of the selected image. It stays null until a suggested image loads or an upload
     * succeeds, and addFeedNormal posts nothing while Fn.isEmpty reports it empty.
     */
    private String url; // 图片 / 视频

    // control
    private TitleBar titleBar; // 标题
    private IconButton btnTakePhoto, btnChooseImage, btnVideo; // 工具栏
    private EmojiController emojiCtrl; // 表情控制器
    private MediaController mediaCtrl; // 多媒体控制器
    private ImageView imgImage; // 大图
    private TextView txtText; // 文字
    private FrameLayout layoutFeed; // 图片区
    private LinearLayout layoutImages; // 图集

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_add_2);

        // initialize
        text = getIntent().getStringExtra("text");
        emojiCtrl = EmojiController.getInstance();
        mediaCtrl = new MediaController(this);

        // set ui
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnActionClickListener(this);
        layoutFeed = (FrameLayout) findViewById(R.id.layoutFeed);
        // The listener is registered in onCreate because the width of layoutFeed is not known
        // until the first layout pass.
        setLayoutFeedHeight();
        imgImage = (ImageView) findViewById(R.id.imgImage);
        txtText = (TextView) findViewById(R.id.txtText);
        // The value 26 is also passed to emojiCtrl.parse in changeText, so the first rendering and
        // any edited rendering are made the same way.
        txtText.setText(emojiCtrl.parse(text, 26));
        txtText.setOnClickListener(this);
        layoutImages = (LinearLayout) findViewById(R.id.layoutImages);
        btnTakePhoto = (IconButton) findViewById(R.id.btnTakePhoto);
        btnTakePhoto.setOnClickListener(this);
        btnChooseImage = (IconButton) findViewById(R.id.btnChooseImage);
        btnChooseImage.setOnClickListener(this);
        btnVideo = (IconButton) findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(this);

        loadFeedImages();
    }

    // 设置图片展示区域高度
    protected void setLayoutFeedHeight() {
        ViewTreeObserver vto = layoutFeed.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the resize happens only once. Without this,
                // every later layout, including the one that setLayoutParams triggers, would call
                // it again.
                layoutFeed.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutFeed.getLayoutParams();
                // The height is set to the measured width, which makes the image area square; for
                // example, 1080 px wide becomes 1080 px tall.
                lp.height = layoutFeed.getWidth();
                layoutFeed.setLayoutParams(lp);
            }
        });
    }

    // 加载图集
    private void loadFeedImages() {
        String url = Api.imGetFeedImages(text);
        vq.add(new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray list) {
                        // A null list is ignored, leaving the thumbnail row empty and url unset.
                        if (list == null)
                            return;
                        // Each item supplies its "url" as a thumbnail. Because addImage inserts at
                        // index 0, the row ends up reversed, and the last item (shown leftmost)
                        // becomes the selection. For example, [a, b, c] shows c, b, a, with c in
                        // the large view.
                        for (int i = 0; i < list.length(); i++) {
                            String url = Json.getString(Json.getJSONObject(list, i), "url");
                            addImage(url);
                            if (i == list.length() - 1) {
                                selectImage(url);
                            }
                        }
                    }
                }, null));
    }

    // 添加图片 +
    private void addImage(final String url) {
        ImageView img = new ImageView(this);
        // Each thumbnail is 80 dp square with a 20 dp left margin, converted to pixels by
        // ctrl.dp2px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ctrl.dp2px(80), ctrl.dp2px(80));
        lp.leftMargin = ctrl.dp2px(20);
        layoutImages.addView(img, 0, lp);
        // The listener captures this url, so a later tap reselects exactly this image.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage(url);
            }
        });
        ImageLoader.getInstance().displayImage(url, img, ctrl.getImageOptions());
    }

    // 选中图片
    private void selectImage(String url) {
        // Only the last chosen url is kept; addFeedNormal posts it as "image".
        this.url = url;
        ImageLoader.getInstance().displayImage(url, imgImage, ctrl.getImageOptions());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTakePhoto:
                mediaCtrl.takePhoto(RequestCode.TAKE_PHOTO);
                break;
            case R.id.btnChooseImage:
                mediaCtrl.chooseImage(RequestCode.CHOOSE_IMAGE);
                break;
            case R.id.txtText:
                changeText();
                break;
            case R.id.btnVideo:
                mediaCtrl.videoRecord(RequestCode.VIDEO_RECORD);
                break;
            default:
                break;
        }
    }

    // 修改文字
    private void changeText() {
        // The dialog starts from what txtText currently shows. An empty entry is rejected with a
        // tip and text stays unchanged.
        final EditText editText = new EditText(this);
        editText.setText(txtText.getText());
        new AlertDialog.Builder(this)
                .setTitle("修改文字")
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newText = editText.getText().toString();
                        if (!Fn.isEmpty(newText)) {
                            // Only the text changes. The thumbnails loaded for the earlier text
                            // are not fetched again.
                            text = newText;
                            txtText.setText(emojiCtrl.parse(text, 26));
                        } else {
                            ctrl.tip("文字内容不能为空");
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onActionClick(View v) {
        addFeedNormal();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCode.TAKE_PHOTO:
                    if (mediaCtrl.handleTakePhoto(data)) {
                        // Both the camera shot and the gallery pick go through cropping
                        // before the upload.
                        mediaCtrl.cropImage(RequestCode.CROP_IMAGE);
                    } else {
                        ctrl.tip("拍照失败");
                    }
                    break;
                case RequestCode.CHOOSE_IMAGE:
                    if (mediaCtrl.handleChooseImage(data)) {
                        mediaCtrl.cropImage(RequestCode.CROP_IMAGE);
                    } else {
                        ctrl.tip("获取照片失败");
                    }
                    break;
                case RequestCode.CROP_IMAGE: // 裁剪完成
                    showLoading(); // 显示Loading框
                    mediaCtrl.uploadImage(new Callback() {
                        @Override
                        public void call(Object... args) {
                            hideLoading(); // 隐藏Loading框
                            // The upload callback passes args[0] as 1 on success, with the url in
                            // args[1]. Any other result only shows a tip.
                            int result = (Integer) args[0];
                            if (result == 1) {
                                String url = (String) args[1];
                                // The uploaded image is added as the leftmost thumbnail and
                                // selected. An exception from either step is printed and
                                // swallowed.
                                try {
                                    addImage(url);
                                    selectImage(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ctrl.tip("上传失败");
                            }
                        }
                    });
                    break;
                case RequestCode.VIDEO_RECORD:// 视频录制完成
                    showLoading(); // 显示Loading框
                    mediaCtrl.uploadVideo(new Callback() {
                        @Override
                        public void call(Object... args) {
                            hideLoading(); // 隐藏Loading框
                            int result = (Integer) args[0];
                            if (result == 1) {
                                String url = (String) args[1];
                                // A recorded video is published at once as a VIDEO feed with no
                                // text or topic, without going through the title bar action.
                                addFeedVideo(url);
                            } else {
                                ctrl.tip("上传失败");
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }


    // 发布普通动态
    private void addFeedNormal() {
        // Posting needs a selected image. For text "#cats# hello", the topic "cats" goes to
        // addFeed and "text" becomes "hello". Text without a leading topic is sent whole, with a
        // null topic.
        if (Fn.isEmpty(url)) {
            ctrl.tip("选择一张图片");
        } else {
            JSONObject jsonTopic = getTopic(text);
            String topic = null;
            JSONObject json = new JSONObject();
            if (jsonTopic != null) {
                topic = Json.getString(jsonTopic, "topic");
                Json.put(json, "text", Json.getString(jsonTopic, "text"));
            } else {
                Json.put(json, "text", text);
            }
            Json.put(json, "image", url);
            // A NORMAL feed carries "text" and "image"; a VIDEO feed below carries only
            // "video".
            addFeed(FeedType.NORMAL, topic, json);
        }
    }

    // 发布视频动态
    private void addFeedVideo(String url) {
        JSONObject json = new JSONObject();
        Json.put(json, "video", url);
        addFeed(FeedType.VIDEO, null, json);
    }

    // 发布动态：接口
    private void addFeed(int type, String topic, JSONObject json) {
        showLoading();
        String url;
        // A null topic picks the Api.imAddFeed overload without a topic argument. Both overloads
        // get the token from app, the type, the JSON as a string and ctrl.getLocation().
        if (topic != null) {
            url = Api.imAddFeed(app.getToken(), type, topic, json.toString(), ctrl.getLocation());
        } else {
            url = Api.imAddFeed(app.getToken(), type, json.toString(), ctrl.getLocation());
        }
        vq.add(new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // Success is judged only by an "id" key in the reply, and complete() then
                        // finishes the screen. On any other reply the loading is hidden and the
                        // whole reply appears in a tip.
                        if (Json.has(json, "id")) {// 返回id代表添加成功
                            complete();
                        } else {
                            hideLoading();
                            ctrl.tip("发布动态失败：" + json);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoading();
                        ctrl.tip("网络不给力");
                    }
                }));
    }

    // 分析话题
    private JSONObject getTopic(String text) {
        // The pattern takes optional leading whitespace, a topic of one or more non-# characters
        // between two #, and any whitespace after it. For example, "  #cats#  hi" gives topic
        // "cats" and text "hi". "##hi" and "hi #cats#" do not match, so null is returned.
        Pattern pattern = Pattern.compile("^\\s*#([^#]+)#\\s*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        JSONObject object;
        if (matcher.find()) {
            object = new JSONObject();
            Json.put(object, "topic", matcher.group(1));
            // Only the leading match is cut off; a repeated "#topic# " later in the text stays.
            Json.put(object, "text", text.substring(matcher.end()));
        } else {
            object = null;
        }
        return object;
    }

    // 添加完成
    protected void complete() {
        // FeedAddActivity finishes itself when this OK result arrives under ADD_FEED, so both
        // steps close together.
        setResult(RESULT_OK);
        finish();
    }

}
