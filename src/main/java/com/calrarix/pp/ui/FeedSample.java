/*
 * Renders a compact preview of a feed entry as one image area and one text line, ending with "By"
 * and the author's nickname. The entry's type decides whether the text gets a bracketed type
 * label, a topic prefix or is dropped, and whether the image area shows the content image or only
 * a type colour. Only the two-argument constructor inflates the layout and finds the two views.
 */
package com.calrarix.pp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.constant.FeedType;
import com.calrarix.pp.controller.EmojiController;
import com.calrarix.pp.util.Color;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class FeedSample extends LinearLayout {
    /**
     * Set by setFeed and read only by render.
     */
    private JSONObject feed = null;

    public FeedSample(Context context) {
        super(context);
    }

    public FeedSample(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_feed_sample, this);

        imgImage = (ImageView) findViewById(R.id.imgImage);
        txtText = (TextView)findViewById(R.id.txtText);
    }

    private ImageView imgImage;
    private TextView txtText;

    public void setFeed(JSONObject feed) {
        // A null entry is ignored and the previous preview stays.
        if (feed == null) return;

        this.feed = feed;
        render();
    }

    private void render() {
        String nickname = Json.getString(feed, "nickname");
        int feedType = Json.getInt(feed, "type");
        String topic = Json.getString(feed, "topic");
        String text = null;
        String image = null;
        // A missing "content" leaves text empty and the image URL null.
        JSONObject json = Json.getJSONObject(feed, "content");
        if (json != null) {
            text = Json.getString(json, "text");
            image = Json.getString(json, "image");
        }
        if (text == null) {
            text = "";
        }

        // Check-in, game and red-packet entries clear any old bitmap and fill the area with their
        // type colour; photo and all other types load the content image over black.
        switch (feedType) {
            case FeedType.CHECKIN:
                text = "[签到] " + text + "\nBy " + nickname;
                txtText.setText(EmojiController.getInstance().parse(text, 14));
                imgImage.setImageBitmap(null);
                imgImage.setBackgroundColor(Color.get(R.color.checkin));
                break;
            case FeedType.GAME:
                text = "[游戏] " + text + "\nBy " + nickname;
                txtText.setText(EmojiController.getInstance().parse(text, 14));
                imgImage.setImageBitmap(null);
                imgImage.setBackgroundColor(Color.get(R.color.game));
                break;
            case FeedType.HONGBAO:
                text = "[红包] " + text + "\nBy " + nickname;
                txtText.setText(EmojiController.getInstance().parse(text, 14));
                imgImage.setImageBitmap(null);
                imgImage.setBackgroundColor(Color.get(R.color.hongbao));
                break;
            case FeedType.PHOTO:
                // Photo previews drop the content text and show only the label and the author.
                text = "[随手拍] By " + nickname;
                txtText.setText(EmojiController.getInstance().parse(text, 14));
                imgImage.setBackgroundColor(Color.get(R.color.black));
                ImageLoader.getInstance().displayImage(image, imgImage, App.getInstance().getCtrl().getImageOptions());
                break;
            default:
                // Other types prefix a non-empty topic, e.g. topic "cat", text "hi" and nickname
                // "nick" give "#cat# hi" and then "By nick" on the next line.
                topic = Fn.isEmpty(topic) ? "" : "#" + topic + "# ";
                text = topic + text + "\nBy " + nickname;
                txtText.setText(EmojiController.getInstance().parse(text, 14));
                imgImage.setBackgroundColor(Color.get(R.color.black));
                ImageLoader.getInstance().displayImage(image, imgImage, App.getInstance().getCtrl().getImageOptions());
                break;
        }
    }

}
