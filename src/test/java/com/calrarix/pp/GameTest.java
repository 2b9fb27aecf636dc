/*
 * Drives the app's game screens through Robolectric against the server that Run.server starts: the
 * game list with its paging and refresh, a game's rank page with its latest and top tabs, the
 * WebView play screen and its JavaScript bridge, game groups, and challenges started from a chat
 * or a feed. Each test logs in with Run.login and walks from screen to screen with Run.next,
 * waiting with Run.until for the app's asynchronous work to show. Scores are seeded by peers who
 * send game-link frames over the IM socket to one receiving role held in `sink`. Peers are
 * recorded in `peers`, and tearDown closes them after the app's own socket.
 */
package com.calrarix.pp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.activity.GameActivity;
import com.calrarix.pp.activity.GamePlayActivity;
import com.calrarix.pp.activity.GameRankActivity;
import com.calrarix.pp.activity.GroupChatActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Game;
import com.calrarix.pp.client.SocketManager;
import com.calrarix.pp.constant.MenuType;
import com.calrarix.pp.fragment.GameDialogFragment;
import com.calrarix.pp.fragment.ShareDialogFragment;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.wxapi.WXEntryActivity;
import com.capricorn.ArcMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The game jobs: the game list, a game's page with its ranks and group, playing, sharing and picking a game. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Every peer a test registers, the app user's own peer included; tearDown closes each socket
	 * so no connection outlives its test.
	 */
	private final List<ChatTest.Peer> peers = new ArrayList<>();
	/**
	 * Role id that receives every seeded score; 0 means not registered yet, so play registers it
	 * on first use and JUnit's fresh instance per test starts it at 0 again.
	 */
	private int sink;

	@Before
	public void setUp() {
		Run.server();
	}

	@After
	public void tearDown() throws Exception {
		SocketManager.disconnect();
		for (ChatTest.Peer p : peers) p.socket.close();
		Run.endProcess();
	}

	@Test
	public void gameListPagesRefreshesAndOpensAGame() {
		// The Find page holds the game row that opens the game list.
		Activity main = Run.login(null, null, MenuType.FIND);
		main.findViewById(R.id.game).performClick();
		Activity games = Run.next();
		assertTrue(games instanceof GameActivity);
		PullToRefreshListView ptr = (PullToRefreshListView) games.findViewById(R.id.listGame);
		ListView lv = ptr.getRefreshableView();
		// The first page shows five games; 2048 only arrives with the second page.
		Run.until(() -> Run.screen(games).contains("[五子棋] [俄罗斯方块] [消灭星星] [飞机大战] [贪吃蛇]"));
		assertFalse(Run.screen(games).contains("2048"));
		((GameActivity) games).onLastItemVisible();
		// Reaching the last row appends the next page after the snake game.
		Run.until(() -> Run.screen(games).contains("[贪吃蛇] [2048]"));
		// A pull refresh drops the second page, so the adapter goes back to five games plus its
		// header and footer rows.
		FeedTest.pull(ptr);
		Run.until(() -> lv.getAdapter().getCount() == 5 + lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		// Header count plus 2 is the third game in the list, the one whose id is "star".
		lv.performItemClick(null, lv.getHeaderViewsCount() + 2, 0);
		Intent rank = shadowOf(games).getNextStartedActivityForResult().intent;
		assertEquals(GameRankActivity.class.getName(), rank.getComponent().getClassName());
		assertEquals("star", rank.getStringExtra("gameid"));

		GameRankActivity page = Run.start(GameRankActivity.class, rank);
		PullToRefreshListView ranks = (PullToRefreshListView) page.findViewById(R.id.listRank);
		// Waits for the first load to end so the toast count taken next is not moved by it.
		Run.until(() -> ranks.getRefreshableView().getAdapter() != null && !page.isLoading());
		int n = ShadowToast.shownToastCount();
		// While Server.down is set the requests fail, and each step below expects exactly one more
		// toast than the step before.
		server.Server.down = "/"; // each game screen stops its spinner or loading and says why
		try {
			FeedTest.pull(ptr);
			// The list must also stop its refreshing spinner, not only show the toast.
			Run.until(() -> !ptr.isRefreshing() && ShadowToast.shownToastCount() == n + 1);
			FeedTest.pull(ranks);
			Run.until(() -> !ranks.isRefreshing() && ShadowToast.shownToastCount() == n + 2);
			page.findViewById(R.id.btnListTop).performClick();
			// The top tab marks the page as loading before its request fails.
			assertTrue(page.isLoading());
			Run.until(() -> !page.isLoading() && ShadowToast.shownToastCount() == n + 3);
			page.findViewById(R.id.btnPlay).performClick();
			// The play screen opens even though the server is down; its own request then fails
			// with the fourth toast.
			Run.next();
			Run.until(() -> ShadowToast.shownToastCount() == n + 4);
			assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
		} finally {
			// Server.down is static, so it is cleared even if an assertion above fails, or every
			// later test would see a failing server.
			server.Server.down = null;
		}
	}

	@Test
	public void gamePageShowsRanksByTabPlaysJoinsItsGroupAndCallsAPlayer() throws Exception {
		ChatTest.Peer tom = peer("Tom"), ann = peer("Ann");
		// Pairs of {player, score}, Tom for 0 and Ann for 1, sent in this order: Tom 300, Ann 500,
		// Tom 200, Ann 100, Tom 700, Ann 50.
		int[][] plays = {{0, 300}, {1, 500}, {0, 200}, {1, 100}, {0, 700}, {1, 50}};
		for (int[] p : plays) play(p[0] == 0 ? tom : ann, "block", p[1], "分");
		GameRankActivity rank = gamePage(Run.login(null, null, MenuType.FIND), "俄罗斯方块");
		ListView ranks = rows(rank, R.id.listRank);
		// The latest tab numbers its rows, and Ann's 50, sent last, comes first.
		Run.until(() -> Run.screen(rank).contains("[俄罗斯方块]") && Run.screen(rank).contains("[1.] [Ann] [50分]"));
		Run.until(() -> ((ImageView) rank.findViewById(R.id.imgIcon)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		// Latest first with five rows a page: the oldest score, Tom 300, is left for the second
		// page.
		assertEquals("[Ann 50分, Tom 700分, Ann 100分, Tom 200分, Ann 500分]", ranked(ranks));
		rank.onLastItemVisible();
		Run.until(() -> ranked(ranks).endsWith("Ann 500分, Tom 300分]"));
		rank.findViewById(R.id.btnListTop).performClick();
		// The top tab keeps one row per player, best first: Tom's best is 700 and Ann's is 500.
		Run.until(() -> ranked(ranks).equals("[Tom 700分, Ann 500分]"));
		assertTrue(Run.screen(rank).contains("[1.] [Tom] [700分]"));

		rank.findViewById(R.id.btnPlay).performClick();
		// The play screen is started through the App instance, so the application's shadow holds
		// its intent.
		Intent play = shadowOf(App.getInstance()).getNextStartedActivity();
		assertEquals(GamePlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("block", play.getStringExtra("gameid"));
		shadowOf(rank).receiveResult(play, Activity.RESULT_OK, new Intent()); // back from the game: the latest again
		Run.until(() -> Run.screen(rank).contains("[1.] [Ann] [50分]"));

		// Joining opens the game's group chat, named after the game.
		rank.findViewById(R.id.btnJoinGroup).performClick();
		Run.until(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
		Activity group = Run.next();
		assertTrue(group instanceof GroupChatActivity);
		assertTrue(Run.screen(group).contains("[俄罗斯方块群]"));
		int groupId = group.getIntent().getIntExtra("groupId", 0);
		// Tom asking for the same game's group gets the same id, and the count of 2 shows the app
		// user already joined.
		JsonObject again = Run.api("/im/joingamegroup?gameid=block&token=" + tom.token);
		assertEquals(groupId, again.get("id").getAsInt());
		assertEquals(2, again.get("member_count").getAsInt());

		// The first row after the header is Ann's latest score; tapping it opens a chat with her
		// that carries the game id.
		ranks.performItemClick(null, ranks.getHeaderViewsCount(), 0);
		Run.until(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
		Activity chat = Run.next();
		assertTrue(chat instanceof ChatActivity);
		assertEquals(ann.role, chat.getIntent().getIntExtra("talker", 0));
		assertEquals("block", chat.getIntent().getStringExtra("gameid"));
	}

	@Test
	public void chatChallengeSendsTheScoreAsAGameLinkAndPicksAnotherGame() throws Exception {
		ChatTest.Peer ann = peer("Ann");
		// Ann's only gobang score, 3 wins, so she is the single rank row.
		play(ann, "gobang", 3, "胜");
		Activity rank = gamePage(Run.login(null, null, MenuType.FIND), "五子棋");
		ListView ranks = rows(rank, R.id.listRank);
		Run.until(() -> ranked(ranks).equals("[Ann 3胜]"));
		ranks.performItemClick(null, ranks.getHeaderViewsCount(), 0);
		Run.until(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);

		// the chat opens with the challenge: after 1.5 s the game starts against Ann
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(App.getInstance()).getNextStartedActivity()).setup();
		// The challenge needs the IM socket to be up before the game is started.
		Run.until(SocketManager::isConnect);
		Intent toPlay = Run.nextStarted();
		// Source 1 marks a play started from a chat; the feed case below gets 3.
		assertEquals(1, toPlay.getIntExtra("source", 0));
		assertEquals(ann.role, toPlay.getIntExtra("talker", 0));
		// The chat goes to the background while the game screen is in front.
		chat.pause().stop();
		GamePlayActivity play = Robolectric.buildActivity(GamePlayActivity.class, toPlay).setup().get();
		WebView web = (WebView) play.findViewById(R.id.webView);
		// The bridge only obeys a page that has been reported as started on the URL it was given.
		started(web);
		js(web, "onAutoSubmit", "{\"score\":5,\"scoreName\":\"5胜\",\"title\":\"五子棋5胜，来战\"}");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("分享给Ann", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		Run.until(play::isFinishing);
		// The two activities were built separately, so the play screen's result is handed to the
		// chat by hand.
		shadowOf(chat.get()).receiveResult(toPlay, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
		chat.restart().start().resume();

		// back in the chat the score goes out as a game link, and counts in the ranks
		JsonObject got = ann.next(2018);
		assertEquals("五子棋5胜，来战", got.getAsJsonObject("content").get("title").getAsString());
		assertEquals("五子棋", got.getAsJsonObject("content").getAsJsonObject("game").get("gamename").getAsString());
		Run.until(() -> Run.screen(chat.get()).contains("[五子棋5胜，来战] [五子棋]"));
		// Lily, the app user, now leads the gobang ranks because 5 wins beat Ann's 3.
		assertEquals("Lily", list("/app/gamerank?gameid=gobang&page=1").get(0).getAsJsonObject().get("nickname").getAsString());

		// pick another game from the chat
		chat.get().findViewById(R.id.btnGame).performClick();
		// Lets the dialog fragment's transaction run before the fragment is looked up by tag.
		FeedTest.idle(100);
		GameDialogFragment pick = (GameDialogFragment) chat.get().getFragmentManager().findFragmentByTag("GameDialogFragment");
		GridView grid = (GridView) pick.getDialog().findViewById(R.id.listGame);
		// The picker offers four games at a time.
		Run.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		// Tapping the second game plays that game at once, still marked as coming from a chat.
		grid.performItemClick(null, 1, 0);
		Intent next = shadowOf(App.getInstance()).getNextStartedActivity();
		assertEquals(GamePlayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(((Game) grid.getAdapter().getItem(1)).getGameid(), next.getStringExtra("gameid"));
		assertEquals(1, next.getIntExtra("source", 0));
	}

	@Test
	public void playMenuSharesIntoTheAppOrToWeChatReloadsAndCopies() throws Exception {
		GameRankActivity rank = gamePage(Run.login(null, null, MenuType.FIND), "飞机大战");
		rank.findViewById(R.id.btnPlay).performClick();
		GamePlayActivity play = (GamePlayActivity) Run.next();
		WebView web = (WebView) play.findViewById(R.id.webView);
		started(web);
		// The game-center URL the play screen loads for the plane game, used for the clipboard and
		// the feed below.
		String url = "https://gamecenter.example/gamecenter.html?gameid=plane";
		js(web, "onAutoSubmit", "{\"score\":1,\"scoreName\":\"1架\",\"title\":\"打下1架\"}");
		// Opened from the game list, a submitted score raises no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // from the game list: a score goes nowhere
		js(web, "showTip", "加载完成");
		assertEquals("加载完成", ShadowToast.getTextOfLatestToast());

		// Menu items are found by id, so 1 is the reload and 2 the copy of the page's URL.
		menu(play, 1);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		menu(play, 2);
		assertEquals(url, ((ClipboardManager) play.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("已复制网页地址：\n" + url, ShadowToast.getTextOfLatestToast());

		// share into the app: a game feed with the game's name
		menu(play, 0);
		View share = shareDialog(play);
		share.findViewById(R.id.btnFeed).performClick();
		// Publishing succeeds when the confirmation dialog shows its message.
		Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "动态发布成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The newest of my feeds, converted from Gson to org.json for the Json helpers.
		JSONObject feed = Json.toJSONObject(list("/im/getmyfeeds?id=0&new=1&token=" + App.getInstance().getToken()).get(0).toString());
		// Type 3 is the game feed, with the game's name as text and the page's URL as gameurl.
		assertEquals(3, Json.getInt(feed, "type"));
		assertEquals("飞机大战", Json.getString(Json.getJSONObject(feed, "content"), "text"));
		assertEquals(url, Json.getString(Json.getJSONObject(feed, "content"), "gameurl"));

		// the page's own share data, to WeChat: no WeChat app here
		js(web, "share", "{\"title\":\"我打下了100架\",\"content\":\"来比比\",\"link\":\"" + url + "\",\"imgurl\":\"\"}");
		shareDialog(play).findViewById(R.id.btnWx).performClick();
		// No WeChat app is installed under Robolectric, so the share ends in the failure toast
		// while the page's data stays stored.
		assertEquals("分享到微信失败，请确认已安装微信", ShadowToast.getTextOfLatestToast());
		assertEquals("我打下了100架", Json.getString(play.getShareData(), "title"));

		// WeChat's answer to a share comes back to WXEntryActivity
		Activity wx = Run.start(WXEntryActivity.class, new Intent().putExtra(BaseResp.KEY_TYPE, SendMessageToWX.TYPE)
				.putExtra(BaseResp.KEY_ERR_CODE, BaseResp.ErrCode.ERR_OK));
		assertTrue(wx.isFinishing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void arcMenuGamePostsAScoreFeedAndAFeedGameCommentsIt() throws Exception {
		Activity main = Run.login(null, null, MenuType.FEED);
		ArcMenu arc = (ArcMenu) main.findViewById(R.id.arcMenu);
		// Opens the arc menu so its item views can be clicked.
		arc.performClickPlus();
		((ViewGroup) arc.getChildAt(0)).getChildAt(2).performClick();
		// Gives the menu's posted work time to run and the dialog fragment time to attach.
		FeedTest.idle(600);
		GameDialogFragment pick = (GameDialogFragment) main.getFragmentManager().findFragmentByTag("GameDialogFragment");
		GridView grid = (GridView) pick.getDialog().findViewById(R.id.listGame);
		Run.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		String first = ((Game) grid.getAdapter().getItem(0)).getGameid();
		// Refresh brings another set of games, so the first game id changes.
		pick.getDialog().findViewById(R.id.btnRefresh).performClick();
		Run.until(() -> !first.equals(((Game) grid.getAdapter().getItem(0)).getGameid()));
		Game game = (Game) grid.getAdapter().getItem(0);
		// Picking a game closes the picker and opens that game's rank page.
		grid.performItemClick(null, 0, 0);
		FeedTest.idle(300);
		assertNull(main.getFragmentManager().findFragmentByTag("GameDialogFragment"));
		Activity rank = Run.next();
		assertEquals(game.getGameid(), rank.getIntent().getStringExtra("gameid"));
		Run.until(() -> Run.screen(rank).contains("[" + game.getGamename() + "]"));
		rank.findViewById(R.id.btnPlay).performClick();
		GamePlayActivity play = (GamePlayActivity) Run.next();
		WebView web = (WebView) play.findViewById(R.id.webView);
		Run.until(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("https://gamecenter.example/gamecenter.html?gameid=" + game.getGameid(), shadowOf(web).getLastLoadedUrl());
		// Before the page reports a start the bridge withholds the token and returns null.
		assertNull(js(web, "getToken"));
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		assertEquals(App.getInstance().getToken(), js(web, "getToken"));
		js(web, "onAutoSubmit", "{\"score\":120,\"scoreName\":\"120分\",\"title\":\"我得了120分\"}");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message is the title the game submitted.
		assertEquals("我得了120分", shadowOf(ask).getMessage().toString());
		// The negative button publishes the score as a feed and finishes the play screen.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Run.until(play::isFinishing);
		// The rank page finishes on the play result, and its own result then reaches the main
		// screen.
		result(play, rank);
		assertTrue(rank.isFinishing());
		result(rank, main);
		ListView feeds = FeedTest.feedList(main);
		// Waits for the newest feed row to carry the submitted title as its text.
		Run.until(() -> feeds.getAdapter() != null && FeedTest.rows(feeds).size() > 0
				&& "我得了120分".equals(Json.getString(Json.getJSONObject(FeedTest.rows(feeds).get(0), "content"), "text")));
		JSONObject feed = FeedTest.rows(feeds).get(0);
		assertEquals(3, Json.getInt(feed, "type"));
		// A game feed's topic is the game's name.
		assertEquals(game.getGamename(), Json.getString(feed, "topic"));

		// the game feed's play button: the score is commented on that feed
		Run.until(() -> Run.screen(main).contains("我得了120分"));
		// findViewById returns the first play button, the one on the newest feed just posted.
		main.findViewById(R.id.btnGamePlay).performClick();
		GamePlayActivity pk = (GamePlayActivity) Run.next();
		// Source 3 marks a play started from a feed, so its score becomes a comment on that feed.
		assertEquals(3, pk.getIntent().getIntExtra("source", 0));
		WebView web2 = (WebView) pk.findViewById(R.id.webView);
		started(web2);
		js(web2, "onAutoSubmit", "{\"score\":90,\"scoreName\":\"90分\",\"title\":\"挑战：我得了90分\"}");
		int id = Json.getInt(feed, "id");
		// The comment is posted asynchronously, so the feed's comment count is polled until it
		// reaches 1.
		Run.until(() -> Run.api("/im/getfeed?feed_id=" + id).get("comment").getAsInt() == 1);
	}

	// ---- rules and error paths ----

	@Test
	public void rankListsStartAgainFromTheFirstPageAfterTabsAndPlay() throws Exception {
		ChatTest.Peer tom = peer("Tom"), ann = peer("Ann");
		Activity main = Run.login(null, null, MenuType.FIND);
		// A peer speaking as the app user, so its score ranks under the app user's nickname, Lily.
		ChatTest.Peer me = new ChatTest.Peer(ChatTest.Peer.obj("role_id", App.getInstance().getRoleId(), "token", App.getInstance().getToken()));
		peers.add(me);
		// Sent in order: Ann 10, Tom 20, Ann 30, Tom 40, Ann 5, the app user 15.
		Object[][] plays = {{ann, 10}, {tom, 20}, {ann, 30}, {tom, 40}, {ann, 5}, {me, 15}};
		for (Object[] p : plays) play((ChatTest.Peer) p[0], "star", (int) p[1], "星");
		GameRankActivity rank = gamePage(main, "消灭星星");
		ListView ranks = rows(rank, R.id.listRank);
		// Newest first: the five latest scores; Ann's 10, the oldest, belongs to page two.
		String latest = "[Lily 15星, Ann 5星, Tom 40星, Ann 30星, Tom 20星]";
		Run.until(() -> ranked(ranks).equals(latest));
		rank.onLastItemVisible();
		Run.until(() -> ranked(ranks).endsWith("Tom 20星, Ann 10星]"));
		// A third page comes back empty; the sleep and idle let that reply land before the tab
		// changes.
		rank.onLastItemVisible(); // an empty page: the end
		Thread.sleep(500);
		FeedTest.idle(0);
		rank.findViewById(R.id.btnListTop).performClick();
		// One row per player, best first: Tom 40, Ann 30, Lily 15.
		Run.until(() -> ranked(ranks).equals("[Tom 40星, Ann 30星, Lily 15星]"));
		rank.findViewById(R.id.btnListNew).performClick();
		// Switching back shows only the first page again, not the two loaded before.
		Run.until(() -> ranked(ranks).equals(latest));
		// Paging still works after the empty page reached on the other tab.
		rank.onLastItemVisible(); // the other tab pages again
		Run.until(() -> ranked(ranks).endsWith("Ann 10星]"));

		rank.findViewById(R.id.btnPlay).performClick();
		Intent play = shadowOf(App.getInstance()).getNextStartedActivity();
		shadowOf(rank).receiveResult(play, Activity.RESULT_OK, new Intent());
		// A RESULT_OK from the game reloads the list from its first page.
		Run.until(() -> ranked(ranks).equals(latest)); // back from the game: the first page again

		// The first row is the app user's own score, so a chat is refused with a toast.
		ranks.performItemClick(null, ranks.getHeaderViewsCount(), 0); // my own row
		Run.until(() -> "不能和自己聊天".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aFeedChallengeIsNotCommentedOnceThePageSwitchedGamesAndTheTokenStaysOnTheGameCenter() throws Exception {
		ChatTest.Peer ann = peer("Ann");
		// Content of a game feed as Ann posts it, with empty URL and icon.
		JSONObject content = new JSONObject().put("gameid", "snake").put("gamename", "贪吃蛇").put("gameurl", "").put("gameicon", "").put("text", "来挑战");
		// Posted straight to the API as a type 3 feed under the game's name.
		int feed = Run.api("/im/addfeed?token=" + ann.token + "&type=3&topic=" + Fn.urlEncode("贪吃蛇") + "&content=" + Fn.urlEncode(content.toString())
				+ "&latitude=0.0&longitude=0.0&province=&city=&district=").get("id").getAsInt();
		Activity main = Run.login(null, null, MenuType.FEED);
		// Lets the feed list's delayed load run before waiting for Ann's feed.
		FeedTest.idle(600);
		Run.until(() -> Run.screen(main).contains("来挑战"));
		main.findViewById(R.id.btnGamePlay).performClick();
		GamePlayActivity play = (GamePlayActivity) Run.next();
		// The feed's id travels to the play screen so the score can be commented on it.
		assertEquals(feed, play.getIntent().getIntExtra("feedId", 0));
		WebView web = (WebView) play.findViewById(R.id.webView);
		Run.until(() -> shadowOf(web).getLastLoadedUrl() != null);
		// Reports a start on another site: the token, submits and login failures from it are all
		// ignored.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://other.example/", null);
		assertNull(js(web, "getToken"));
		js(web, "onAutoSubmit", "{\"score\":1,\"scoreName\":\"1\",\"title\":\"外站\"}"); // an outside page: neither obeyed
		js(web, "onLoginFail");
		// A refused login from the other site leaves the user logged in.
		assertNotEquals(0, App.getInstance().getUid());
		// Back on the game center page, the bridge obeys again.
		started(web);

		// The page switched to another game, so the score no longer belongs to the feed's game.
		js(web, "onInitGame", "2048");
		js(web, "onAutoSubmit", "{\"score\":2048,\"scoreName\":\"2048\",\"title\":\"合成了2048\"}");
		// Gives any comment request time to reach the server before checking that none was made.
		Thread.sleep(500);
		FeedTest.idle(0);
		assertEquals(0, Run.api("/im/getfeed?feed_id=" + feed).get("comment").getAsInt());

		// From the game center, a refused token logs the user out and clears the uid.
		js(web, "onLoginFail"); // the game center refused the token: logged out
		assertEquals(0, App.getInstance().getUid());
	}

	/** From the Find page: the game list, the game with that name tapped; its page. */
	private static GameRankActivity gamePage(Activity main, String name) {
		// Find's game row opens the game list.
		main.findViewById(R.id.game).performClick();
		Activity games = Run.next();
		ListView list = rows(games, R.id.listGame);
		// Waits until the name is on screen, because the loop below has no end test and relies on
		// the name being among the loaded rows.
		Run.until(() -> Run.screen(games).contains(name));
		// Starts past the header rows, since the adapter counts them as positions.
		for (int i = list.getHeaderViewsCount(); ; i++) {
			if (((Game) list.getAdapter().getItem(i)).getGamename().equals(name)) {
				list.performItemClick(null, i, 0);
				return (GameRankActivity) Run.next();
			}
		}
	}

	/** The peer's score reaches the server as a game link to a role that is not on line. */
	private void play(ChatTest.Peer p, String game, int score, String unit) throws Exception {
		// Registers the receiving role once; its nickname and sex stay fixed.
		if (sink == 0) sink = Run.api("/im/quickregister?sex=2&tag=x&nickname=Sue&device_type=2").get("role_id").getAsInt();
		// cmd 2018 is the game-link frame; scorename is score and unit joined, e.g. 300 and "分"
		// give "300分".
		p.say(2018, sink, "gameid", game, "score", score, "scorename", score + unit, "title", "");
	}

	private ChatTest.Peer peer(String nickname) throws Exception {
		// Quick registration returns the peer's role id and token.
		ChatTest.Peer p = new ChatTest.Peer(Run.api("/im/quickregister?sex=1&tag=x&nickname=" + nickname + "&device_type=2"));
		// Recorded so tearDown closes its socket.
		peers.add(p);
		return p;
	}

	/** The rank rows, "nickname scorename" each. */
	private static String ranked(ListView lv) {
		List<String> l = new ArrayList<>();
		// Skips header and footer rows; with no adapter yet it yields "[]".
		for (int i = lv.getHeaderViewsCount(); lv.getAdapter() != null && i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			JSONObject o = (JSONObject) lv.getAdapter().getItem(i);
			// Each row's JSON gives the nickname and the score name, e.g. "Ann 50分".
			l.add(Json.getString(o, "nickname") + " " + Json.getString(o, "scorename"));
		}
		return l.toString();
	}

	/** A GET of the stand-in server that answers a JSON array. */
	private static JsonArray list(String path) {
		// The server's base URL comes from the pp.api system property; the whole body is read and
		// parsed as one array.
		try (java.io.InputStream in = new java.net.URL(System.getProperty("pp.api") + path).openStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonArray();
		} catch (java.io.IOException e) {
			// An IO failure becomes an AssertionError so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	private static ListView rows(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Taps the play screen's title menu item (0 share, 1 reload, 2 copy link). */
	private static void menu(Activity play, int item) {
		// The title's action area opens the popup menu, whose listener is then called as a tap
		// would.
		play.findViewById(R.id.layoutAction).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	private static View shareDialog(Activity a) {
		// Gives the share dialog's fragment transaction time to commit before the lookup.
		FeedTest.idle(100);
		return ((ShareDialogFragment) a.getFragmentManager().findFragmentByTag("ShareDialogFragment")).getView();
	}

	/** Passes the finished activity's result to the one that started it. */
	private static void result(Activity from, Activity to) {
		// The activity handing back its result must already be finishing.
		assertTrue(from.isFinishing());
		// The finished activity's own intent serves as the request the result answers.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The WebView starts the game page it was given, as it tells its client. */
	private static void started(WebView web) {
		// Waits for loadUrl, then reports the start with that same URL, which is what the bridge
		// checks against.
		Run.until(() -> shadowOf(web).getLastLoadedUrl() != null);
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
	}

	/** What the game's page does: calls a method of the page's JavaScript bridge, on the bridge's own thread. */
	private static Object js(WebView web, String method, String... args) throws Exception {
		// The bridge object registered under the name the page uses.
		Object bridge = shadowOf(web).getJavascriptInterface("pengpeng");
		Object[] out = new Object[1];
		// Real pages call the bridge off the main thread, so the call runs on its own thread named
		// like the WebView's bridge thread.
		Thread t = new Thread(() -> {
			try {
				// Picks the no-argument method or the one taking a single String by how many
				// arguments are given; getToken takes none, onAutoSubmit takes one.
				java.lang.reflect.Method m = bridge.getClass().getMethod(method, args.length == 0 ? new Class[0] : new Class[]{String.class});
				m.setAccessible(true);
				out[0] = m.invoke(bridge, (Object[]) args);
			} catch (ReflectiveOperationException e) {
				// InvocationTargetException is a ReflectiveOperationException too, so a throw
				// inside the bridge method also reaches the test as an AssertionError.
				out[0] = new AssertionError(e);
			}
		}, "JavaBridge");
		t.start();
		t.join();
		if (out[0] instanceof AssertionError) throw (AssertionError) out[0];
		// Runs whatever the bridge posted to the main thread, such as toasts and dialogs, before
		// the caller asserts; a void method returns null.
		shadowOf(Looper.getMainLooper()).idle();
		return out[0];
	}
}
