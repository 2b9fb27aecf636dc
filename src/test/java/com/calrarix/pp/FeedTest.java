/*
 * Drives the app's feed screens end to end under Robolectric against a server started by
 * Run.server() before each test, and also checks the server's feed, check-in and red packet rules
 * directly through Run.api and array. Static helpers stand in for the user (tap, pull, type, ok),
 * the device (device answers camera, gallery, crop and video requests) and navigation. child
 * starts the screen a parent launched for a result and records that parent and intent in the
 * shared opened map, and back later hands the finished child's result to that parent. Tests that
 * set Server.down to make requests fail clear it again in a finally block.
 */
package com.calrarix.pp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calrarix.pp.activity.BaseActivity;
import com.calrarix.pp.activity.BindPhoneActivity;
import com.calrarix.pp.activity.FaHongBaoActivity;
import com.calrarix.pp.activity.FeedActivity;
import com.calrarix.pp.activity.HongBaoActivity;
import com.calrarix.pp.activity.TopicFeedActivity;
import com.calrarix.pp.activity.VcodeActivity;
import com.calrarix.pp.adapter.FeedAdapter;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.controller.EmojiController;
import com.calrarix.pp.ui.ChatText;
import com.calrarix.pp.ui.EmojiList;
import com.calrarix.pp.fragment.FeedFragment;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.activity.FeedAddActivity;
import com.calrarix.pp.activity.FeedAddActivity2;
import com.calrarix.pp.activity.MainActivity;
import com.calrarix.pp.activity.MyFeedActivity;
import com.calrarix.pp.activity.RoleActivity;
import com.capricorn.ArcMenu;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

import server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The feed jobs: the feed page, posting, the detail screen, my and topic feeds, check-in, red packets, emoji. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test starts against a fresh server and can create its
		// own users and feeds.
		Run.server();
	}

	@After
	public void tearDown() {
		// Paired with setUp, so nothing a test leaves in the app process carries into the next
		// test.
		Run.endProcess();
	}

	/** Another device: a quick-registered role that posts n feeds at a place in Wuhan (its token). */
	static String poster(String nickname, String topic, int n) {
		// The device_id is built from the nickname, so each poster registers as its own device;
		// sex=2 is what the sex filter in the first test tells apart.
		String token = Run.api("/im/quickregister?sex=2&tag=x&nickname=" + nickname + "&device_id=dev-" + nickname)
				.get("token").getAsString();
		// Only even-numbered posts carry the topic. With n=12, posts 0, 2 … 10 (six of them) join
		// it, and the texts run from nickname0 to nickname11, so the newest is e.g. "Mia11". Every
		// post has the same coordinates, which city mode and distance rely on.
		for (int i = 0; i < n; i++) {
			Run.api("/im/addfeed?token=" + token + "&type=1&topic=" + (i % 2 == 0 ? Fn.urlEncode(topic) : "")
					+ "&content=" + Fn.urlEncode("{\"text\":\"" + nickname + i + "\",\"image\":\"\"}")
					+ "&latitude=30.5&longitude=114.3&province=&city=&district=");
		}
		// Returned so a caller can later query as this poster, for example to check its ban.
		return token;
	}

	/**
	 * The listFeed view wraps a plain ListView. Header, footer and click calls in the tests go to
	 * that inner list.
	 */
	static ListView feedList(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.listFeed)).getRefreshableView();
	}

	/** The rows the list shows (feeds and the topic row). */
	static List<JSONObject> rows(ListView list) {
		List<JSONObject> l = new ArrayList<>();
		// Header and footer views are skipped, so index 0 of the result is the adapter item at
		// getHeaderViewsCount(). Every item, the topic row included, is cast to JSONObject.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			l.add((JSONObject) list.getAdapter().getItem(i));
		}
		return l;
	}

	/** The user's pull-down gesture on a pull-to-refresh list. */
	static void pull(View ptr) {
		// Every event reuses one down time t. The gesture presses at y=10, moves in 60 steps of 20
		// px down to 1200 and releases there.
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 1200; y += 20) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1200, 0));
	}

	/**
	 * Keyed by the child activity; the value is {parent activity, intent the parent started}.
	 * child fills it and back drains it, so back only works on an activity that child opened.
	 */
	private static final Map<Activity, Object[]> opened = new HashMap<>();

	/** Starts the screen that parent started for a result. */
	static <T extends Activity> T child(Activity parent, Class<T> cls) {
		// This consumes the parent's next for-result launch. The assert fails at once if the
		// parent launched some other screen.
		ShadowActivity.IntentForResult r = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		// The recorded intent is passed on unchanged, so extras such as feedId or text reach the
		// child.
		T a = Run.start(cls, r.intent);
		opened.put(a, new Object[]{parent, r.intent});
		return a;
	}

	/** A finished screen's result goes back to the screen that started it. */
	static void back(Activity child) {
		// A child that has not finished fails here. The entry is removed, so each child's result
		// is delivered once.
		assertTrue(child.isFinishing());
		Object[] p = opened.remove(child);
		// Replays the child's result code and result intent to the parent against the original
		// request, as onActivityResult would receive them.
		shadowOf((Activity) p[0]).receiveResult((Intent) p[1], shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The device (camera, gallery, crop, video) answers the screen's last request with a file: a picture, or bytes. */
	static void device(Activity a, String action, byte[] file) throws IOException {
		// Consumes the screen's next for-result request and checks its action, so the calls must
		// follow the order the screen makes its requests.
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(action, request.getAction());
		Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Path picture = Paths.get("stubs/server/data/pic/feed/sea.png");
		Intent data = null;
		// With EXTRA_OUTPUT the result goes to that file path (the given bytes, or sea.png when
		// file is null) and no data intent comes back. Without it, the answer is a data intent
		// pointing at sea.png, as a gallery pick would be.
		if (out != null) Files.write(Paths.get(out.getPath()), file != null ? file : Files.readAllBytes(picture));
		else data = new Intent().setData(Uri.fromFile(picture.toAbsolutePath().toFile()));
		// The answer is always RESULT_OK.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
	}

	/** The screen of that class the app started (not for a result), once it has. */
	static Intent started(Class<?> cls) {
		// A one-slot array lets the lambda store its find.
		Intent[] found = new Intent[1];
		Run.until(() -> {
			// Each poll drains every launch the application has recorded and keeps the last one of
			// the wanted class. Launches of other classes are dropped, so a later started call
			// cannot find them.
			for (Intent i; (i = shadowOf(App.getInstance()).getNextStartedActivity()) != null; ) {
				if (i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps an item of the arc menu. */
	static void arc(Activity main, int item) {
		// performClickPlus opens the menu. The items are the children of its first child group, so
		// item is a position in that group.
		ArcMenu arc = main.findViewById(R.id.arcMenu);
		arc.performClickPlus();
		((ViewGroup) arc.getChildAt(0)).getChildAt(item).performClick();
		// Advances the main looper 600 ms so that work the tap posted, such as the next screen's
		// launch, has run before the caller looks.
		idle(600);
	}

	/**
	 * Reads key from the feed's nested content object; the text, image and video checks all go
	 * through it.
	 */
	static String content(JSONObject feed, String key) {
		return Json.getString(Json.getJSONObject(feed, "content"), key);
	}

	/**
	 * The balance the server reports for that token. The red packet checks compare it in fen with
	 * yuan amounts times 100.
	 */
	static int credit(String token) {
		return Run.api("/credit/getcredit?token=" + token).get("credit").getAsInt();
	}

	/** The user's tap: a press and release that a disabled view ignores. */
	static void tap(View v) {
		// Touch events, unlike performClick, pass through the view's enabled check. idle(0) runs
		// what the touch posted for now, so a second tap comes after the first one's handling.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(0);
	}

	/**
	 * Sets the text directly, which fires the field's text watchers just as typing would.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Confirms the newest alert dialog; the caller must make sure the dialog is already showing.
	 */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Moves the paused main looper's clock forward ms and runs every task that falls due.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void feedPageListsFiltersPagesOpensAndAdminActs() {
		// Twelve posts by Mia, the newest "Mia11".
		String token = poster("Mia", "周末去哪", 12);
		// The last known position is about 1.4 km from the posts' 30.5/114.3, so city mode later
		// shows a positive distance.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.51);
		here.setLongitude(114.31);
		shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		// The 6 matches the fragment tag looked up on the next line.
		Activity main = Run.login("13800000005", "secret5", 6);
		FeedFragment page = (FeedFragment) main.getFragmentManager().findFragmentByTag("6");
		ListView list = feedList(main);
		idle(600);
		Run.until(() -> list.getAdapter() != null && rows(list).size() >= 10);
		List<JSONObject> rows = rows(list);
		assertEquals("Mia11", content(rows.get(0), "text"));
		// Ten feeds plus the topic row. The topic row sits at list index 4, has type -1 and
		// carries the server's current hot topic.
		Run.until(() -> rows(list).size() == 11);
		assertEquals(-1, Json.getInt(rows(list).get(4), "type"));
		assertEquals(Run.api("/im/gethottopic").get("topic").getAsString(), Json.getString(rows(list).get(4), "topic"));

		// older items at the end, then pull to refresh
		page.onLastItemVisible();
		Run.until(() -> rows(list).size() > 11);
		int last = Integer.MAX_VALUE;
		for (JSONObject f : rows(list)) {
			if (Json.getInt(f, "type") == -1) continue;
			assertTrue(Json.getInt(f, "id") < last);
			last = Json.getInt(f, "id");
		}
		pull(main.findViewById(R.id.listFeed));
		// A pull reloads the first page, so the count falls back to 11.
		Run.until(() -> rows(list).size() == 11);

		// sex filter: Mia is a woman
		main.findViewById(R.id.txtFilter).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Item 1 keeps sex 1 only. Mia registered with sex=2, so her feeds drop out and the wait
		// also accepts an empty list. Item 2 brings her back to the top.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
		assertEquals("筛选(男)", ((TextView) main.findViewById(R.id.txtFilter)).getText().toString());
		Run.until(() -> rows(list).isEmpty() || Json.getInt(rows(list).get(0), "sex") == 1);
		for (JSONObject f : rows(list)) assertEquals(1, Json.getInt(f, "sex"));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(2));
		Run.until(() -> !rows(list).isEmpty() && Json.getString(rows(list).get(0), "nickname").equals("Mia"));

		// same city: only Mia's located feeds, with their distance
		main.findViewById(R.id.btnListCity).performClick();
		// City mode is ready once the top row has a location with a positive distance. Every row
		// must then be Mia's or the topic row.
		Run.until(() -> rows(list).size() >= 10 && Json.getJSONObject(rows(list).get(0), "location") != null
				&& Json.getInt(Json.getJSONObject(rows(list).get(0), "location"), "distance") > 0);
		for (JSONObject f : rows(list)) assertTrue(f.toString(), Json.getInt(f, "type") == -1 || "Mia".equals(Json.getString(f, "nickname")));

		// tapping a feed opens it, the topic row its topic
		int feedId = Json.getInt(rows(list).get(0), "id");
		// The first row opens FeedActivity for a result with the feed's id. The topic row at index
		// 4 opens TopicFeedActivity with a plain start, which started finds.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FeedActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(feedId, open.getIntExtra("feedId", 0));
		list.performItemClick(null, list.getHeaderViewsCount() + 4, 0);
		assertEquals(Json.getString(rows(list).get(4), "topic"), started(TopicFeedActivity.class).getStringExtra("topic"));

		// the admin's long-press: delete the feed, then ban its role, user and device
		String[] done = {"动态已删除", "已封杀角色：Mia", "已封杀用户 uid", "已封杀设备！"};
		for (int which = 0; which < 4; which++) {
			list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("管理操作：Mia", shadowOf(menu).getTitle().toString());
			shadowOf(menu).clickOnItem(which);
			// Items 2 and 3 first ask for confirmation. The wait for a dialog other than menu
			// makes ok press the new dialog's button, not the menu's.
			if (which >= 2) {
				Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
				ok();
			}
			// The lambda needs an effectively final copy of the loop index.
			int w = which;
			// Item 0 reports with a toast; the others report in a dialog message that starts with
			// done[w].
			Run.until(() -> w == 0 ? done[0].equals(ShadowToast.getTextOfLatestToast())
					: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(done[w]));
		}
		// The deleted feed is gone and Mia's token no longer resolves. After reloading the All
		// tab, no row of hers remains.
		assertTrue(Run.api("/im/getfeed?feed_id=" + feedId).has("error"));
		assertTrue(Run.api("/app/getuid?token=" + token).has("error"));
		main.findViewById(R.id.btnListAll).performClick();
		Run.until(() -> rows(list).stream().noneMatch(f -> "Mia".equals(Json.getString(f, "nickname"))));
	}

	@Test
	public void postFeedWithEmojiAndOwnPhotoThenVideo() throws IOException {
		Activity main = Run.login(null, null, 6);
		// Arc item 0 launches FeedAddActivity for a result.
		arc(main, 0);
		FeedAddActivity add = child(main, FeedAddActivity.class);
		View next = add.findViewById(R.id.layoutAction);
		// The next action is shown only while the text is non-empty, and it hides again when the
		// text is cleared.
		assertEquals(View.GONE, next.getVisibility());
		EditText text = add.findViewById(R.id.txtText);
		text.setText("今天看海");
		assertEquals(View.VISIBLE, next.getVisibility());
		text.setText("");
		assertEquals(View.GONE, next.getVisibility());
		text.setText("今天看海");
		// The cursor goes to the end of the four characters, where the emoji will be inserted.
		text.setSelection(4);

		// emoji from the panel's first page; its last key deletes the token before the cursor
		add.findViewById(R.id.btnEmoji).performClick();
		assertEquals(View.VISIBLE, add.findViewById(R.id.layoutEmoji).getVisibility());
		// Lets the pager build its first page before its GridView is taken.
		idle(100);
		GridView emoji = (GridView) ((ViewGroup) add.findViewById(R.id.viewPager)).getChildAt(0);
		// Items 0 and 1 each insert a token. The last grid item is the delete key; it removes the
		// whole token item 1 inserted, leaving only "[微笑]" after the text.
		emoji.performItemClick(null, 0, 0);
		emoji.performItemClick(null, 1, 0);
		emoji.performItemClick(null, emoji.getAdapter().getCount() - 1, 0);
		assertEquals("今天看海[微笑]", text.getText().toString());

		// the role switch opens the role list; picking the role in use comes back to it
		add.findViewById(R.id.roleInfo).performClick();
		RoleActivity roles = child(add, RoleActivity.class);
		ListView roleList = ((PullToRefreshListView) roles.findViewById(R.id.listRole)).getRefreshableView();
		// More than two entries means the role list has loaded. Picking the first row finishes the
		// screen, and back returns the choice so the add screen shows the role.
		Run.until(() -> roleList.getAdapter() != null && roleList.getAdapter().getCount() > 2);
		roleList.performItemClick(null, roleList.getHeaderViewsCount(), 0);
		Run.until(roles::isFinishing);
		back(roles);
		assertTrue(Run.screen(add), Run.screen(add).contains("[Lily]"));

		next.performClick();
		FeedAddActivity2 add2 = child(add, FeedAddActivity2.class);
		LinearLayout images = add2.findViewById(R.id.layoutImages);
		Run.until(() -> images.getChildCount() == 3 + 8); // the tool buttons and the suggested pictures
		add2.findViewById(R.id.btnTakePhoto).performClick();
		// Camera then crop, each answered from sea.png, adds one picture: 8 suggested pictures
		// become 9.
		device(add2, MediaStore.ACTION_IMAGE_CAPTURE, null);
		device(add2, "com.android.camera.action.CROP", null);
		Run.until(() -> images.getChildCount() == 3 + 9);
		add2.findViewById(R.id.btnChooseImage).performClick();
		// The pick request has no EXTRA_OUTPUT, so device answers with a data intent; the crop
		// that follows adds the tenth picture.
		device(add2, Intent.ACTION_PICK, null);
		device(add2, "com.android.camera.action.CROP", null);
		Run.until(() -> images.getChildCount() == 3 + 10);
		add2.findViewById(R.id.layoutAction).performClick();
		Run.until(add2::isFinishing);
		// Results go back innermost first: add2's result reaches add, then add's result reaches
		// main.
		back(add2);
		back(add);

		ListView list = feedList(main);
		Run.until(() -> list.getAdapter() != null && !rows(list).isEmpty()
				&& "今天看海[微笑]".equals(content(rows(list).get(0), "text")));
		// The posted image points under /files/, so it was uploaded rather than linked to a
		// suggested picture.
		assertTrue(content(rows(list).get(0), "image").contains("/files/"));

		// a video is posted as soon as it is uploaded
		add2 = Run.start(FeedAddActivity2.class, new Intent().putExtra("text", "看海"));
		add2.findViewById(R.id.btnVideo).performClick();
		device(add2, MediaStore.ACTION_VIDEO_CAPTURE, "video".getBytes());
		Run.until(add2::isFinishing);
		// The new video feed (type 4) shows on the feed page only after a pull reloads it.
		pull(main.findViewById(R.id.listFeed));
		Run.until(() -> Json.getInt(rows(list).get(0), "type") == 4);
		assertTrue(content(rows(list).get(0), "video").contains("/files/"));
	}

	@Test
	public void postPhotoFromCameraThroughPreview() throws IOException {
		Activity main = Run.login(null, null, 6);
		// Arc item 1 asks main itself for a camera picture, and its preview dialog's positive
		// button posts it as a type 5 feed.
		arc(main, 1);
		device(main, MediaStore.ACTION_IMAGE_CAPTURE, null);
		AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
		preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView list = feedList(main);
		Run.until(() -> list.getAdapter() != null && !rows(list).isEmpty() && Json.getInt(rows(list).get(0), "type") == 5);
		assertTrue(content(rows(list).get(0), "image").contains("/files/"));
	}

	/** Opens the first row of the feed page (its detail screen). */
	static FeedActivity open(Activity main) {
		ListView list = feedList(main);
		// Like the other openers, this lets the first page's load run before waiting on the rows.
		idle(600);
		Run.until(() -> list.getAdapter() != null && !rows(list).isEmpty());
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		FeedActivity feed = child(main, FeedActivity.class);
		// The detail screen is ready to drive once its comment list has an adapter.
		Run.until(() -> ((ListView) feed.findViewById(R.id.listComment)).getAdapter() != null);
		return feed;
	}

	/**
	 * Renders row i again from the adapter with no recycled view, so each call reflects the
	 * adapter's current data.
	 */
	static View comment(FeedActivity feed, int i) {
		ListView l = feed.findViewById(R.id.listComment);
		return l.getAdapter().getView(i, null, l);
	}

	@Test
	public void feedDetailLikesCommentsRepliesReportsAndDeletes() throws IOException {
		// Zoe's single post has an empty topic. As the newest feed it is the row open() taps.
		poster("Zoe", "", 1);
		Activity main = Run.login(null, null, 6);
		FeedActivity feed = open(main);
		assertTrue(Run.screen(feed), Run.screen(feed).contains("[Zoe0]"));
		// Not the viewer's own feed, so there is no delete button. With no comments yet, the empty
		// hint shows.
		assertEquals(View.GONE, feed.findViewById(R.id.btnDelete).getVisibility());
		assertEquals(View.VISIBLE, feed.findViewById(R.id.txtEmpty).getVisibility());

		View item = feed.findViewById(R.id.feedItem);
		// One like makes the likes row appear with a single liker.
		item.findViewById(R.id.btnGood).performClick();
		Run.until(() -> feed.findViewById(R.id.layoutGoods).getVisibility() == View.VISIBLE);
		assertEquals(1, ((GridView) feed.findViewById(R.id.listGood)).getAdapter().getCount());

		EditText text = feed.findViewById(R.id.txtComment);
		text.setText("好看[微笑]");
		feed.findViewById(R.id.btnSend).performClick();
		Run.until(() -> ((ListView) feed.findViewById(R.id.listComment)).getAdapter().getCount() == 1);
		// the comment on Zoe's feed opens a chat with her: the feed goes first, then the comment
		Activity chat = Run.start(com.calrarix.pp.activity.ChatActivity.class, started(com.calrarix.pp.activity.ChatActivity.class));
		ListView said = chat.findViewById(R.id.listChat);
		Run.until(() -> said.getAdapter() != null && said.getAdapter().getCount() >= 2
				&& ((Message) said.getAdapter().getItem(said.getAdapter().getCount() - 2)).getType() == 8);
		assertEquals("好看[微笑]", ((Message) said.getAdapter().getItem(said.getAdapter().getCount() - 1)).getContent());
		chat.finish();
		TextView first = comment(feed, 0).findViewById(R.id.txtText);
		// The emoji token in "好看[微笑]" is drawn as exactly one ImageSpan.
		assertEquals(1, ((android.text.Spanned) first.getText()).getSpans(0, 8, android.text.style.ImageSpan.class).length);
		// Replying to the viewer's own comment puts that commenter's name, Lily, in the hint. The
		// reply is shown with its reply layout, and the screen's comment count reads 2.
		comment(feed, 0).findViewById(R.id.btnReply).performClick();
		assertEquals("回复：Lily", text.getHint().toString());
		text.setText("谢谢");
		feed.findViewById(R.id.btnSend).performClick();
		Run.until(() -> ((ListView) feed.findViewById(R.id.listComment)).getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, comment(feed, 1).findViewById(R.id.layoutReply).getVisibility());
		assertTrue(Run.screen(feed), Run.screen(feed).contains("[评论] [2]"));

		// Deleting needs the confirmation dialog's OK before the count drops to 1.
		comment(feed, 0).findViewById(R.id.btnDelete).performClick();
		ok();
		Run.until(() -> ((ListView) feed.findViewById(R.id.listComment)).getAdapter().getCount() == 1);

		feed.findViewById(R.id.layoutAction).performClick();
		PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
		// Menu item 2 opens the report reasons; reason 3 is chosen.
		shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Run.until(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("举报成功"));
		// refresh: the feed comes, then the server goes down before its comments
		shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(1));
		// Waits until the feed request's answer is delivered but not yet handled. Only then does
		// the server go down, so the refresh's later comment request fails while the feed part has
		// succeeded.
		answered("/im/getfeed?");
		try {
			Server.down = "/";
			Run.until(() -> !feed.isLoading() && "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Server.down = null;
		}
		feed.findViewById(R.id.btnBack).performClick();
		back(feed);

		// my own feed: delete it, and the list loses it
		arc(main, 1);
		// Posting a camera photo through the preview gives the viewer an own feed at the top, so
		// open() opens that one and its delete button is usable.
		device(main, MediaStore.ACTION_IMAGE_CAPTURE, null);
		ok();
		ListView list = feedList(main);
		Run.until(() -> Json.getInt(rows(list).get(0), "type") == 5 && "Lily".equals(Json.getString(rows(list).get(0), "nickname")));
		int mine = Json.getInt(rows(list).get(0), "id");
		FeedActivity own = open(main);
		own.findViewById(R.id.btnDelete).performClick();
		ok();
		Run.until(own::isFinishing);
		back(own);
		// Once the owner's delete finishes the screen and its result reaches main, the top row
		// must be a different feed.
		Run.until(() -> Json.getInt(rows(list).get(0), "id") != mine);
	}

	@Test
	public void topicFeedsPageAndPostIntoTopicThenMyFeedsPage() {
		// Of 22 posts, the 11 even-numbered ones join the topic.
		poster("Ava", "看海日记", 22);
		Activity main = Run.login(null, null, 6);
		ListView list = feedList(main);
		idle(600);
		Run.until(() -> list.getAdapter() != null && rows(list).size() == 11);
		try { // the server down: a tab's reload ends its loading
			// Reloading the city tab with the server down must still end the activity's loading
			// state.
			Server.down = "/";
			main.findViewById(R.id.btnListCity).performClick();
			Run.until(() -> !((BaseActivity) main).isLoading());
		} finally {
			Server.down = null;
		}
		main.findViewById(R.id.btnListAll).performClick();
		// the topic row comes in after the list
		Run.until(() -> !((BaseActivity) main).isLoading() && rows(list).size() == 11);
		list.performItemClick(null, list.getHeaderViewsCount() + 4, 0);
		Intent open = started(TopicFeedActivity.class);
		// First checks that a copy of the topic screen recovers from failed loads, then opens a
		// fresh one with the same intent.
		failsToLoad(TopicFeedActivity.class, open, R.id.listFeed);
		TopicFeedActivity topic = Run.start(TopicFeedActivity.class, open);
		assertTrue(Run.screen(topic), Run.screen(topic).contains("[#看海日记#] [参与]"));
		ListView feeds = feedList(topic);
		// A page holds 10 of the topic's 11 feeds; loading more adds the last one.
		Run.until(() -> feeds.getAdapter() != null && rows(feeds).size() == 10);
		topic.onLastItemVisible();
		Run.until(() -> rows(feeds).size() == 11);

		topic.findViewById(R.id.layoutAction).performClick();
		FeedAddActivity add = child(topic, FeedAddActivity.class);
		EditText text = add.findViewById(R.id.txtText);
		// The add screen opened from a topic starts with the topic tag and a space, and the new
		// text is appended after it.
		assertEquals("#看海日记# ", text.getText().toString());
		text.append("海风");
		add.findViewById(R.id.layoutAction).performClick();
		FeedAddActivity2 add2 = child(add, FeedAddActivity2.class);
		Run.until(() -> ((ViewGroup) add2.findViewById(R.id.layoutImages)).getChildCount() == 3 + 8);
		try { // publishing fails while the server is down; the screen stays for another try
			Server.down = "/";
			ShadowToast.reset();
			add2.findViewById(R.id.layoutAction).performClick();
			Run.until(() -> !add2.isLoading() && "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Server.down = null;
		}
		add2.findViewById(R.id.layoutAction).performClick();
		Run.until(add2::isFinishing);
		back(add2);
		back(add);
		// After posting, the topic list reloads to its first page of 10, with the viewer's post on
		// top. Its text no longer carries the topic tag, and its image path ends in sea.png.
		Run.until(() -> rows(feeds).size() == 10 && "Lily".equals(Json.getString(rows(feeds).get(0), "nickname")));
		assertEquals("海风", content(rows(feeds).get(0), "text"));
		assertTrue(content(rows(feeds).get(0), "image").endsWith("/pic/feed/sea.png"));

		// my feeds, ten a page: the one just posted and ten more from my other device
		for (int i = 0; i < 10; i++) {
			// These ten posts, m0 to m9, are newer than the topic post, so m9 heads the first
			// page.
			Run.api("/im/addfeed?token=" + App.getInstance().getToken() + "&type=1&content=" + Fn.urlEncode("{\"text\":\"m" + i + "\"}"));
		}
		// menuType 5 opens the main screen on the menu that holds the my-feeds entry.
		Activity my = Run.start(MainActivity.class, new Intent().putExtra("menuType", 5));
		my.findViewById(R.id.feed).performClick();
		Intent myFeeds = started(MyFeedActivity.class);
		failsToLoad(MyFeedActivity.class, myFeeds, R.id.listFeed);
		MyFeedActivity mine = Run.start(MyFeedActivity.class, myFeeds);
		ListView myList = feedList(mine);
		Run.until(() -> myList.getAdapter() != null && rows(myList).size() == 10);
		assertEquals("m9", content(rows(myList).get(0), "text"));
		// The second page holds only the older topic post; a third load finds nothing more and
		// shows a toast.
		mine.onLastItemVisible();
		Run.until(() -> rows(myList).size() == 11);
		assertEquals("海风", content(rows(myList).get(10), "text"));
		mine.onLastItemVisible();
		Run.until(() -> "没有更多的动态了".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** With the server down, the screen ends its first load's loading, then a pull's, with a tip. */
	static void failsToLoad(Class<? extends BaseActivity> cls, Intent intent, int list) {
		// The try/finally clears Server.down even when an assertion fails, so later steps reach
		// the server again.
		try {
			Server.down = "/";
			// Clearing toasts first stops a failure toast from an earlier step from satisfying the
			// wait.
			ShadowToast.reset();
			BaseActivity a = Run.start(cls, intent);
			Run.until(() -> !a.isLoading() && "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
			PullToRefreshListView ptr = a.findViewById(list);
			pull(ptr);
			// Asserted right after the gesture, so the pull must have started a refresh; the wait
			// then requires it to end although the server stays down.
			assertTrue(ptr.isRefreshing());
			Run.until(() -> !ptr.isRefreshing());
		} finally {
			Server.down = null;
		}
	}

	/** Waits, the main looper still, until the answer to the app's request to path is on its way to the screen. */
	static void answered(String path) {
		boolean[] got = {false};
		// Polls every 20 ms for up to 30 s without advancing the main looper, so the delivered
		// answer's handling is still pending when this returns.
		for (long end = System.currentTimeMillis() + 30000; !got[0]; java.util.concurrent.locks.LockSupport.parkNanos(20000000)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The filter is used only to visit each queued request; it answers false for every
			// one.
			App.getInstance().getVq().cancelAll(r -> {
				got[0] |= r.getUrl().contains(path) && r.hasHadResponseDelivered();
				return false;
			});
		}
	}

	/**
	 * Returns "" when no alert dialog exists. A dialog without a message gives "null", which none
	 * of the callers' prefixes match.
	 */
	static String dialog() {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest == null ? "" : String.valueOf(shadowOf(latest).getMessage());
	}

	@Test
	public void checkInAfterBindingPhoneOncePerDay() {
		Activity main = Run.login(null, null, 6);
		// Arc item 3 is check-in. An account without a phone is first asked to bind one; OK
		// launches BindPhoneActivity with a plain start.
		arc(main, 3);
		assertEquals("绑定手机以后才可以签到哦，是否现在绑定？", dialog());
		ok();
		idle(10);
		Activity bind = Run.start(BindPhoneActivity.class, started(BindPhoneActivity.class));
		type(bind, R.id.phone, "13500000506");
		type(bind, R.id.password, "secret6");
		bind.findViewById(R.id.layoutAction).performClick();
		Activity vcode = child(bind, VcodeActivity.class);
		// Run.smsCode fetches the code the server sent to that number, so the verification
		// succeeds.
		type(vcode, R.id.txtVcode, Run.smsCode("13500000506"));
		vcode.findViewById(R.id.layoutAction).performClick();
		Run.until(vcode::isFinishing);
		back(vcode);
		// The binding is done once the app stores the new phone number.
		Run.until(() -> "13500000506".equals(App.getInstance().getPhone()));

		int credit = checkIn(main);
		assertTrue(credit >= 100);
		// The fen amount is shown as credit / 100.0 yuan; for example 150 fen gives "1.5" and 100
		// gives "1.0".
		assertEquals("签到成功！\n今日获得签到积分金额：￥" + credit / 100.0 + "元", dialog());
		ListView list = feedList(main);
		// A check-in also posts a type 2 feed that states the same amount.
		Run.until(() -> list.getAdapter() != null && !rows(list).isEmpty() && Json.getInt(rows(list).get(0), "type") == 2);
		assertEquals("今日签到，获得 " + credit / 100.0 + " 元积分", content(rows(list).get(0), "text"));

		arc(main, 3);
		// A second check-in on the same day is refused with a dialog.
		Run.until(() -> dialog().equals("今天你已经签到过了：）"));
	}

	/** Checks in through the arc menu (the user has a phone): the credit it gave, in fen. */
	static int checkIn(Activity main) {
		// Requires a bound phone, otherwise the bind prompt appears instead. The result is the
		// whole balance read from the server after checking in.
		arc(main, 3);
		Run.until(() -> dialog().startsWith("每天可以签到一次"));
		ok();
		Run.until(() -> dialog().startsWith("签到成功！"));
		return credit(App.getInstance().getToken());
	}

	/** Taps the red packet of the feed page's first row: its dialog. */
	static Dialog hongBao(Activity main) {
		ListView list = feedList(main);
		idle(600);
		// Waits until the first row is a type 6 red packet feed. It then renders that row
		// separately and taps its red packet button.
		Run.until(() -> list.getAdapter() != null && !rows(list).isEmpty() && Json.getInt(rows(list).get(0), "type") == 6);
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.btnHongBao).performClick();
		// Gives the click's dialog a moment on the looper before the newest dialog is returned.
		idle(10);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void sendRedPacketThenAnotherUserOpensItOnce() throws Exception {
		Activity main = Run.login("13500000507", "secret7", 6);
		int credit = checkIn(main);
		// Arc item 4 opens the send screen, which shows the balance in yuan.
		arc(main, 4);
		FaHongBaoActivity send = child(main, FaHongBaoActivity.class);
		Run.until(() -> Run.screen(send).contains("[可用余额：￥" + credit / 100.0 + " 元]"));
		// 101 packets sharing 1 yuan is 100 fen, under a fen each, so the screen refuses with a
		// toast before contacting the server.
		type(send, R.id.txtQty, "101");
		type(send, R.id.txtTotalMoney, "1");
		send.findViewById(R.id.btnSend).performClick();
		assertEquals("金额不够分，减少红包个数或增加总金额。", ShadowToast.getTextOfLatestToast());

		send.findViewById(R.id.btnType2).performClick();
		type(send, R.id.txtQty, "2");
		type(send, R.id.txtSingleMoney, "3");
		// Type 2 shows quantity times single amount: 2 × 3 = ￥6.00. The server then refuses the
		// send for lack of balance.
		assertEquals("￥6.00", ((TextView) send.findViewById(R.id.txtMoneyConfirm)).getText().toString());
		send.findViewById(R.id.btnSend).performClick();
		Run.until(() -> "发红包失败：余额不足".equals(ShadowToast.getTextOfLatestToast()));

		// Three random shares of 0.5 yuan, limited to the same city and sex.
		send.findViewById(R.id.btnType1).performClick();
		type(send, R.id.txtQty, "3");
		type(send, R.id.txtTotalMoney, "0.5");
		send.findViewById(R.id.btnCity).performClick();
		send.findViewById(R.id.btnSex).performClick();
		View btn = send.findViewById(R.id.btnSend);
		server.Server.down = "/";
		try {
			tap(btn);
			// After the failed send, the button must be enabled again so the user can retry.
			Run.until(() -> "网络不给力".equals(ShadowToast.getTextOfLatestToast()) && btn.isEnabled());
		} finally {
			server.Server.down = null;
		}
		tap(btn);
		tap(btn); // a double tap sends one packet
		Run.until(send::isFinishing);
		Thread.sleep(500);
		back(send);
		// Only one packet was sent: the balance fell by exactly 50 fen.
		assertEquals(credit - 50, credit(App.getInstance().getToken()));

		// another user of the same sex and city opens it: a share, once
		Activity other = Run.login(null, null, 6);
		Dialog open = hongBao(other);
		Run.until(() -> open.findViewById(R.id.btnOpen).getVisibility() == View.VISIBLE);
		assertTrue(Run.screen(other), ((TextView) open.findViewById(R.id.txtType)).getText().toString().contains("金额随机"));
		open.findViewById(R.id.btnOpen).performClick();
		HongBaoActivity info = Run.start(HongBaoActivity.class, started(HongBaoActivity.class));
		Run.until(() -> Run.screen(info).contains("[已领取 1 / 3 个，共 "));
		assertEquals(View.VISIBLE, info.findViewById(R.id.layoutMyLucky).getVisibility());
		double share = Double.parseDouble(((TextView) info.findViewById(R.id.txtLuckyMoney)).getText().toString());
		// Three shares of 50 fen, each at least 1 fen, leave at most 48 fen for any one share.
		assertTrue(share >= 0.01 && share <= 0.48);
		assertTrue(Run.screen(info), Run.screen(info).contains("[已领取 1 / 3 个，共 " + share + " / 0.5 元]"));
		PullToRefreshBase<?> ptr = info.findViewById(R.id.pullRefreshScrollView);
		server.Server.down = "/"; // a failed reload stops its spinner and keeps the rows
		try {
			pull(ptr);
			Run.until(() -> !ptr.isRefreshing() && "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(1, ((ViewGroup) info.findViewById(R.id.layoutLuckyList)).getChildCount());
		} finally {
			server.Server.down = null;
		}
		// Math.round absorbs floating point error, e.g. 0.29 * 100 = 28.999999999999996 rounds to
		// 29.
		assertEquals(Math.round(share * 100), credit(App.getInstance().getToken()));

		// Reopening the claimed packet shows the already-claimed text and hides the open button.
		// The app still launches the info screen, which started consumes.
		Dialog again = hongBao(other);
		Run.until(() -> ((TextView) again.findViewById(R.id.txtText)).getText().toString().equals("你已经领取过这个红包了"));
		assertEquals(View.INVISIBLE, again.findViewById(R.id.btnOpen).getVisibility());
		started(HongBaoActivity.class);
	}

	/**
	 * The text must be a Spanned; the count covers its whole length.
	 */
	static int pictures(CharSequence text) {
		return ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length;
	}

	/** A feed row as the list shows it. */
	static View row(Activity a, String feed, boolean distance) {
		// A one-item adapter renders the JSON feed as a list row, with the distance shown or
		// hidden as asked.
		FeedAdapter adapter = new FeedAdapter(a, R.layout.list_item_feed, new ArrayList<>(List.of(Json.toJSONObject(feed))));
		adapter.setDistanceVisible(distance);
		return adapter.getView(0, null, new LinearLayout(a));
	}

	@Test
	public void emojiPagesPicturesDeleteKeyAndTokensInFeedCommentAndChat() {
		EmojiController emoji = EmojiController.getInstance();
		// Five pages of 20 emoji make 100, so the last entry of page 5 (pages counted from 1) is
		// emoji_100.
		assertEquals(5, emoji.getEmojiPageCount());
		assertEquals(20, emoji.getEmojiList(5).size());
		assertEquals(R.drawable.emoji_100, emoji.getEmojiList(5).get(19).getResId());
		assertEquals(R.drawable.emoji_1, emoji.getEmojiByText("[微笑]").getResId());
		// Unknown tokens such as "[没有这个]" stay as text; each known token becomes one span, and the
		// first starts at index 1, after "a".
		SpannableString parsed = emoji.parse("a[微笑]b[没有这个][大笑]");
		assertEquals(2, pictures(parsed));
		assertEquals(1, parsed.getSpanStart(parsed.getSpans(0, parsed.length(), ImageSpan.class)[0]));

		Activity a = Run.start(Activity.class, null);
		EmojiList list = new EmojiList(a, null);
		EditText text = new EditText(a);
		list.setEditText(text);
		ViewPager pager = list.findViewById(R.id.viewPager);
		assertEquals(5, pager.getAdapter().getCount());
		GridView page = (GridView) pager.getAdapter().instantiateItem(pager, 4);
		// A page has 21 items: its 20 emoji plus the delete key at position 20.
		assertEquals(21, page.getAdapter().getCount());
		page.performItemClick(null, 19, 0);
		assertEquals("[猴子]", text.getText().toString());
		assertEquals(1, pictures(text.getText()));
		text.setText("ab");
		text.setSelection(2);
		// With no token before the cursor, the delete key removes one character: "ab" becomes "a".
		page.performItemClick(null, 20, 0);
		assertEquals("a", text.getText().toString());

		// The same token parsing applies in a feed row's text and in a chat bubble.
		View feed = row(a, "{\"id\":1,\"type\":1,\"content\":{\"text\":\"[微笑][大笑]\"}}", false);
		assertEquals(2, pictures(((TextView) feed.findViewById(R.id.txtText)).getText()));
		Message m = new Message();
		m.setContent("好[爱心]");
		View chat = LayoutInflater.from(a).inflate(R.layout.list_item_chat_text_left, null);
		new ChatText(chat).bindData(m);
		assertEquals(1, pictures(((TextView) chat.findViewById(R.id.txtContent)).getText()));
	}

	@Test
	public void feedRowRendersEachType() {
		Activity a = Run.start(Activity.class, null);
		// feeds, label, body and text are parallel arrays: entry i gives the expected label,
		// visible body layout and shown text for feeds[i].
		String[] feeds = {
				"{\"type\":1,\"topic\":\"t\",\"content\":{\"text\":\"hi\",\"image\":\"\"}}",
				"{\"type\":2,\"content\":{\"text\":\"签了\"}}",
				"{\"type\":3,\"content\":{\"gamename\":\"跳一跳\",\"text\":\"100分\"}}",
				"{\"type\":4,\"content\":{\"video\":\"http://x/v.mp4\"}}",
				"{\"type\":5,\"content\":{\"image\":\"\"}}",
				"{\"type\":6,\"content\":{\"id\":1,\"type\":1,\"text\":\"抢\"}}",
				"{\"type\":6,\"content\":{\"id\":1,\"type\":2,\"text\":\"抢\"}}",
				"{\"type\":9,\"content\":{\"text\":\"新\"}}"};
		String[] label = {"", "签到", "游戏", "视频", "随手拍", "拼手气红包", "红包", "?"};
		int[] body = {R.id.layoutNormal, R.id.layoutNormal, R.id.layoutGame, R.id.layoutVideo, R.id.layoutNormal,
				R.id.layoutHongBao, R.id.layoutHongBao, R.id.layoutNormal};
		String[] text = {"#t# hi", "签了", "跳一跳 100分", "", "", "抢", "抢", "新"};
		for (int i = 0; i < feeds.length; i++) {
			View row = row(a, feeds[i], false);
			assertFalse(feeds[i], row.hasExplicitFocusable()); // a tap on the row opens it
			assertEquals(label[i], ((TextView) row.findViewById(R.id.txtType)).getText().toString());
			for (int id : new int[]{R.id.layoutNormal, R.id.layoutGame, R.id.layoutVideo, R.id.layoutHongBao}) {
				assertEquals(feeds[i], id == body[i] ? View.VISIBLE : View.GONE, row.findViewById(id).getVisibility());
			}
			// Game rows show name and text joined by a space, red packet rows their packet text,
			// others txtText. Video rows are not compared.
			String shown = body[i] == R.id.layoutGame
					? ((TextView) row.findViewById(R.id.txtGameName)).getText() + " " + ((TextView) row.findViewById(R.id.txtGameText)).getText()
					: ((TextView) row.findViewById(body[i] == R.id.layoutHongBao ? R.id.txtHongBao : R.id.txtText)).getText().toString();
			if (body[i] != R.id.layoutVideo) assertEquals(text[i], shown);
		}
		// The topic row (type -1) hides the feed body and shows the tag and the answer count
		// instead.
		View topic = row(a, "{\"type\":-1,\"topic\":\"周末\",\"topic_count\":3,\"topic_color\":\"#3f51b5\"}", false);
		assertEquals(View.GONE, topic.findViewById(R.id.feedItem).getVisibility());
		assertTrue(Run.screen(a), ((TextView) topic.findViewById(R.id.txtTopic)).getText().toString().equals("#周末#"));
		assertEquals("3个回答", ((TextView) topic.findViewById(R.id.btnView)).getText().toString());

		// the author's place and, in city mode, the distance
		String place = "{\"type\":1,\"content\":{},\"province\":\"湖北\",\"city\":\"湖北\",\"location\":{\"province\":\"\",\"city\":\"\",\"distance\":%d}}";
		View near = row(a, String.format(place, 999), true);
		// 999 m shows "<1km", 1500 m shows "2km", and a negative distance shows nothing.
		assertEquals("<1km", ((TextView) near.findViewById(R.id.txtDistance)).getText().toString());
		assertEquals("湖北", ((TextView) near.findViewById(R.id.txtProvince)).getText().toString());
		assertEquals("", ((TextView) near.findViewById(R.id.txtCity)).getText().toString());
		assertEquals("2km", ((TextView) row(a, String.format(place, 1500), true).findViewById(R.id.txtDistance)).getText().toString());
		assertEquals("", ((TextView) row(a, String.format(place, -1), true).findViewById(R.id.txtDistance)).getText().toString());
		// A feed with no province shows the fixed placeholder text instead.
		assertEquals("火星", ((TextView) row(a, "{\"type\":1,\"content\":{}}", false).findViewById(R.id.txtProvince)).getText().toString());
	}

	/**
	 * Reads a raw JSON array from the base URL in the pp.api system property, for the endpoints
	 * that answer with an array.
	 */
	static JsonArray array(String path) throws IOException {
		try (java.io.InputStream in = new java.net.URL(System.getProperty("pp.api") + path).openStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonArray();
		}
	}

	/** A new quick-registered role's token. */
	static String user(int sex, String city) {
		// No device_id is passed. The city is what the red packet city limit compares.
		return Run.api("/im/quickregister?sex=" + sex + "&nickname=u&city=" + Fn.urlEncode(city)).get("token").getAsString();
	}

	/**
	 * A response without an error field fails with an exception, so each call here also asserts
	 * that the request was refused.
	 */
	static String error(String path) {
		return Run.api(path).get("error").getAsString();
	}

	@Test
	public void serverCheckInRedPacketPagingAndOwnershipRules() throws IOException {
		String a = user(2, "武汉");
		// Check-in credits once a day: the second call gives result 0, and the balance equals the
		// first call's credit.
		JsonObject first = Run.api("/im/addcheckinfeed?token=" + a);
		int credit = first.get("credit").getAsInt();
		assertEquals(1, first.get("result").getAsInt());
		assertEquals(0, Run.api("/im/addcheckinfeed?token=" + a).get("result").getAsInt());
		assertEquals(1, Run.api("/im/checkintoday?token=" + a).get("checkin").getAsInt());
		assertEquals(credit, credit(a));

		// red packets: not beyond the balance nor under a cent each; the whole sum in shares, one a user
		String send = "/im/addhongbaofeed?token=" + a + "&text=x&is_city=1&is_sex=1";
		// For type 2, money is per share, so two shares of credit / 100.0 yuan ask for twice the
		// balance.
		assertEquals("余额不足", error(send + "&type=2&qty=2&money=" + credit / 100.0));
		assertEquals("金额不够分，每个红包至少 0.01 元", error(send + "&type=1&qty=101&money=1.0"));
		int feed = Run.api(send + "&type=1&qty=3&money=1.0").get("id").getAsInt();
		// The packet id lives in the feed's content and is not the feed id.
		int id = Run.api("/im/getfeed?feed_id=" + feed).getAsJsonObject("content").get("id").getAsInt();
		assertEquals(credit - 100, credit(a));
		// The sex limit is checked when opening, the city limit already on the status query.
		assertEquals("这个红包仅限同性领取", error("/im/openhongbao?id=" + id + "&token=" + user(1, "武汉")));
		assertEquals("这个红包仅限同城领取", error("/im/gethongbaostatus?id=" + id + "&token=" + user(2, "上海")));
		String b = user(2, "武汉");
		int sum = 0;
		for (String t : new String[]{b, user(2, "武汉"), user(2, "武汉")}) {
			assertTrue(Run.api("/im/gethongbaostatus?id=" + id + "&token=" + t).has("success"));
			int share = (int) Math.round(Run.api("/im/openhongbao?id=" + id + "&token=" + t).get("money").getAsDouble() * 100);
			// A new user starts from nothing, so its balance equals its share; each share is at
			// least 1 fen, and the three add up to 100.
			assertTrue(share >= 1 && share == credit(t));
			sum += share;
		}
		assertEquals(100, sum);
		assertEquals("你已经领取过这个红包了", error("/im/openhongbao?id=" + id + "&token=" + b));
		assertEquals("手慢了，红包已经被领完了", error("/im/openhongbao?id=" + id + "&token=" + user(2, "武汉")));
		JsonObject info = Run.api("/im/gethongbaoinfo?id=" + id + "&token=" + a);
		assertEquals(0, info.get("qty_left").getAsInt());
		assertEquals(0.0, info.get("money_left").getAsDouble(), 0);
		assertEquals(3, info.getAsJsonArray("lucky").size());

		// a normal packet: equal shares
		Run.api("/im/addcheckinfeed?token=" + b);
		feed = Run.api("/im/addhongbaofeed?token=" + b + "&text=y&is_city=0&is_sex=0&type=2&qty=2&money=0.25").get("id").getAsInt();
		id = Run.api("/im/getfeed?feed_id=" + feed).getAsJsonObject("content").get("id").getAsInt();
		assertEquals(0.25, Run.api("/im/openhongbao?id=" + id + "&token=" + user(1, "")).get("money").getAsDouble(), 0);

		// pages of 10, newest first, older than the cursor
		String p = user(1, "");
		for (int i = 0; i < 25; i++) Run.api("/im/addfeed?token=" + p + "&type=1&content=%7B%7D");
		int cursor = 0, seen = 0;
		for (int size : new int[]{10, 10, 5, 0}) {
			JsonArray page = array("/im/getmyfeeds?token=" + p + (cursor == 0 ? "&id=0&new=1" : "&id=" + cursor));
			assertEquals(size, page.size());
			for (JsonElement f : page) {
				assertTrue(cursor == 0 || f.getAsJsonObject().get("id").getAsInt() < cursor);
				cursor = f.getAsJsonObject().get("id").getAsInt();
				seen++;
			}
		}
		assertEquals(25, seen);

		// likes toggle; only the owner (or an admin) deletes a feed or a comment
		assertEquals(1, Run.api("/im/feedgood?feed_id=" + cursor + "&token=" + b).get("feed_good").getAsInt());
		assertEquals(0, Run.api("/im/feedgood?feed_id=" + cursor + "&token=" + b).get("good").getAsInt());
		assertEquals("没有权限", error("/im/deletefeed?feed_id=" + cursor + "&token=" + b));
		Run.api("/im/addfeedcomment?feed_id=" + cursor + "&content=c&token=" + p);
		int comment = array("/im/getfeedcommentlist?feed_id=" + cursor).get(0).getAsJsonObject().get("id").getAsInt();
		// The reply names the red packet feed, which does not own this comment, so the server
		// cannot find the comment there.
		assertEquals("评论不存在", error("/im/addfeedcommentreply?feed_id=" + feed + "&parent_id=" + comment + "&content=r&token=" + b));
		assertEquals("没有权限", error("/im/deletefeedcomment?id=" + comment + "&token=" + b));
		// The owner's delete works, and the response reports the feed's remaining comment count of
		// 0.
		assertEquals(0, Run.api("/im/deletefeedcomment?id=" + comment + "&token=" + p).get("comment").getAsInt());
		assertTrue(Run.api("/im/deletefeed?feed_id=" + cursor + "&token=" + p).has("success"));
	}
}
