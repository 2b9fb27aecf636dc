/*
 * Runs the app's main screen. A bottom menu fragment switches among four content fragments
 * (message, feed, find, my) that share one container. An arc menu starts five quick actions: open
 * the feed editor, take a photo, pick a game, check in, or open FaHongBaoActivity. Content
 * fragments are created the first time they are selected, cached by menu type and tagged with that
 * type, so restoreFragments can find them again after the activity is rebuilt. Actions that
 * publish something end in gotoFeedAndRefresh. onStart and onStop pair up the heartbeat service,
 * and onStart also runs the daily work and a throttled update check.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.capricorn.ArcMenu;
import com.calrarix.pp.R;
import com.calrarix.pp.constant.Broadcast;
import com.calrarix.pp.constant.FeedType;
import com.calrarix.pp.constant.MenuType;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.constant.Source;
import com.calrarix.pp.controller.MediaController;
import com.calrarix.pp.fragment.BaseFragment;
import com.calrarix.pp.fragment.FeedFragment;
import com.calrarix.pp.fragment.FindFragment;
import com.calrarix.pp.fragment.GameDialogFragment;
import com.calrarix.pp.fragment.MenuFragment;
import com.calrarix.pp.fragment.MessageFragment;
import com.calrarix.pp.fragment.MyFragment;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.service.HeartbeatService;
import com.calrarix.pp.ui.MenuItem;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.BD;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.igexin.sdk.PushManager;
import com.umeng.update.UmengUpdateAgent;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The activity is its own listener for the mask tap and for the menu fragment's click,
 * repeat-click and add-click events.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        MenuFragment.OnMenuClickListener, MenuFragment.OnMenuRepeatClickListener, MenuFragment.OnAddClickListener {

    private FragmentManager fm;
    /**
     * Content fragments keyed by MenuType value. A missing key means the page has not been created
     * yet, and gotoFragment adds it on first use. Entries are only ever put, never removed, so
     * once a page is created it stays attached and is only shown or hidden.
     */
    private Hashtable<Integer, BaseFragment> mFragments;
    /**
     * The page now shown, which gotoMenu hides before showing another. It is null until the first
     * gotoMenu, and it becomes null again if creating a fragment throws.
     */
    private BaseFragment mCurrent = null;
    private MenuFragment mMenu;
    private MediaController mediaCtrl;
    private View layerMask;
    private ArcMenu arcMenu;
    /**
     * The index in this array is the position the arc item click handler switches on, so
     * reordering the icons changes which action each icon starts.
     */
    int[] arcItems = new int[]{
            R.drawable.menu_tuchao, R.drawable.menu_photo,
            R.drawable.menu_game, R.drawable.menu_checkin,
            R.drawable.menu_hongbao
    };
    /**
     * Time in ms of the last update check. onStart checks again only once 600000 ms have passed
     * since then.
     */
    private long lastUpgrade = 0;
    /**
     * Time of the back press that showed the exit tip. A second press within 2000 ms of it leaves
     * the activity.
     */
    private long lastPressBack = 0;
    private SharedPreferences sp;
    /**
     * Built in onStart and passed to stopService in onStop, so the service that was started is the
     * one that is stopped.
     */
    private Intent mHeartbeatService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(tag, "onCreate");
        setContentView(R.layout.activity_main);

        // An intent without "menuType" gets 0, which falls back to the feed page.
        int menuType = getIntent().getIntExtra("menuType", 0);
        if (menuType == 0) {
            menuType = MenuType.FEED;
        }

        sp = ctrl.getSP();
        mFragments = new Hashtable<>();
        fm = getFragmentManager();
        // This must run before any gotoMenu. Fragments the FragmentManager re-created are tagged
        // with their menu type; they get hidden and cached here. Otherwise gotoFragment would find
        // no cache entry and add a second fragment with the same tag.
        restoreFragments();

        // All three listeners are set before gotoMenu runs, because gotoMenu calls mMenu.select
        // and reads its items.
        mMenu = (MenuFragment) fm.findFragmentById(R.id.fragmentMenu);
        mMenu.setOnMenuClickListener(this);
        mMenu.setOnMenuRepeatClickListener(this);
        mMenu.setOnAddClickListener(this);

        layerMask = findViewById(R.id.layerMask);
        // The mask covers the screen while the arc menu is open, and tapping it closes the menu.
        layerMask.setOnClickListener(this);

        arcMenu = (ArcMenu) findViewById(R.id.arcMenu);
        initArcMenu();

        // A uid of 0 means no signed-in user. Quick registration starts, this activity finishes
        // and no page is selected, though the rest of onCreate still runs.
        if (app.getUid() == 0) {
            gotoQuickRegister();
        } else {
            // The message page is built first, then hidden by the second gotoMenu, so it exists in the
            // background while another page is shown, as the comment below explains.
            if (menuType != MenuType.MESSAGE) {
                // 即使默认显示Feed，也需要将消息专页创建好
                gotoMenu(MenuType.MESSAGE);
            }
            gotoMenu(menuType);
        }

        mediaCtrl = new MediaController(this);
        // One log row is written on every creation, holding the version code and name, the uid and
        // the value of Fn.now().
        db.addLog(ctrl.getVersionCode(), ctrl.getVersionName(), app.getUid(),
                Fn.now());

        // The push manager is given the application context rather than the activity, so it does
        // not hold on to this screen.
        PushManager.getInstance().initialize(this.getApplicationContext());

        // This sets lastUpgrade, so the onStart that follows creation finds less than ten minutes
        // elapsed and does not check a second time.
        checkUmengUpdate();
    }

    private void checkUmengUpdate() {
        UmengUpdateAgent.update(this);
        lastUpgrade = System.currentTimeMillis();
    }

    /**
     * Calls ctrl.dailyWork once for each distinct value of Fn.today(). The last value used is
     * stored under active_date, with a default of 0 when nothing is stored. If the token check
     * fails, nothing is stored, so the work runs on the first start after a token exists.
     */
    private void checkOpenEvent() {
        if (!Fn.isEmpty(app.getToken())) {
            int activeDate = sp.getInt("active_date", 0);
            int today = Fn.today();
            Log.i(tag, "activeDate = " + activeDate + ", today = " + today);

            if (activeDate != today) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("active_date", today);
                // commit writes synchronously, so the new date is stored before dailyWork starts.
                editor.commit();

                ctrl.dailyWork();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(tag, "onSaveInstanceState");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(tag, "onNewIntent");

        int menuType = intent.getIntExtra("menuType", 0);
        // Without the extra, or with no signed-in user, the page stays as it is, so no page is
        // built for someone who has not registered.
        if (menuType != 0 && app.getUid() != 0) {
            gotoMenu(menuType);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(tag, "onStart");

        ctrl.clearNotice();

        ctrl.refreshMessage();
        ctrl.isMatchMessage = false;
        ctrl.refreshNewGame();
        ctrl.refreshGroupJoinRequest();
        checkOpenEvent();
        ctrl.requestLocation();

        // The heartbeat service runs only between onStart and onStop, which means only while the
        // activity is visible.
        mHeartbeatService = new Intent(this, HeartbeatService.class);
        startService(mHeartbeatService);

        // 600000 ms is ten minutes. Coming back eight minutes after the last check skips it;
        // coming back twelve minutes after runs it and resets lastUpgrade.
        if (System.currentTimeMillis() - lastUpgrade >= 600000L) {
            Log.i(tag, "checkUmengUpdate onStart");
            checkUmengUpdate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(tag, "onStop");
        stopService(mHeartbeatService);
    }

    @Override
    public void onClick(View v) {
        // Only the mask is wired to this listener. A tap clicks the arc menu's plus button to
        // collapse it, then hides the mask after its delay.
        switch (v.getId()) {
            case R.id.layerMask:
                arcMenu.performClickPlus();
                hideMask();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first press, or any press at least 2000 ms after the last tip, shows the tip and
        // records the time. A press inside that window goes to the default back handling. So
        // presses at t=0 and t=1500 exit, while presses at t=0 and t=2500 show the tip twice.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastPressBack >= 2000) {
            ctrl.tip("再按一次退出怦怦");
            lastPressBack = currentTime;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The wanted page goes in the menuType extra, the same key this activity reads in onCreate and
     * onNewIntent. This activity then finishes.
     */
    protected void gotoLogin(int menuType) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("menuType", menuType);
        startActivity(intent);
        finish();
    }

    private void gotoQuickRegister() {
        Intent intent = new Intent(this, QuickRegisterActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMenuClick(MenuItem menuItem) {
        // The page switches first, and only then does the page-specific extra step run.
        gotoMenu(menuItem);
        switch (menuItem.getType()) {
            // The My page asks for a credit refresh on every selection.
            case MenuType.MY:
                Intent intent = new Intent(
                        Broadcast.REFRESH_MY);
                intent.putExtra("refreshCredit", true);
                app.sendBroadcast(intent);
                break;
            case MenuType.FEED:
                // Selecting the feed page also makes the controller check the stored token.
                ctrl.checkToken();
                break;
        }
    }

    @Override
    public void onMenuRepeatClick(MenuItem menuItem) {
        // Tapping the menu item that is already selected refreshes that page instead of switching.
        // For MESSAGE, messages are marked read before the list and badge refresh, so the badge
        // reflects the update. FEED and MY get a broadcast flagged isRepeat or refreshAll. FIND
        // has no case, so a repeat tap there does nothing.
        switch (menuItem.getType()) {
            case MenuType.MESSAGE:
                db.updateMessageRead(app.getUid());
                ctrl.refreshMessage();
                ctrl.refreshMessageBadge();
                break;
            case MenuType.FEED:
                Intent intent = new Intent(Broadcast.REFRESH_FEED);
                intent.putExtra("isRepeat", true);
                app.sendBroadcast(intent);
                break;
            case MenuType.MY:
                intent = new Intent(Broadcast.REFRESH_MY);
                intent.putExtra("refreshAll", true);
                app.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Adds one ImageView per arcItems icon, each bound to its index. It then sets the menu's
     * bottom margin once its height is known, and ties the mask to the plus button.
     */
    private void initArcMenu() {
        int itemCount = arcItems.length;
        for (int i = 0; i < itemCount; i++) {
            ImageView item = new ImageView(MainActivity.this);
            item.setImageResource(arcItems[i]);
            // The loop index is copied into a final local so the anonymous listener can capture
            // it.
            final int position = i;
            arcMenu.addItem(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMask();
                    // The action runs 300 ms after the tap. The mask's 250 ms hide was posted
                    // first, so it runs before the next screen or dialog opens.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switch (position) {
                                case 0: // tuchao
                                    newFeed();
                                    break;
                                case 1: // photo
                                    newFeedPhoto();
                                    break;
                                case 2: // game
                                    chooseGame();
                                    break;
                                case 3: // checkin
                                    checkIn();
                                    break;
                                case 4: // hongbao
                                    faHongBao();
                                    break;
                            }
                        }
                    }, 300);
                }
            });
        }
        ViewTreeObserver vto = arcMenu.getViewTreeObserver();
        // Height is 0 before layout, so the margin is computed in the first layout pass, and the
        // listener removes itself so this happens once. For example, a 200 px menu with 26 dp = 78
        // px gives bottomMargin = -100 + 78 = -22 px, which pushes the menu partly below its
        // parent's bottom edge.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                arcMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The cast requires the arc menu's parent to be a LinearLayout.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)arcMenu.getLayoutParams();
                lp.bottomMargin = -arcMenu.getHeight() / 2 + ctrl.dp2px(26);
                arcMenu.setLayoutParams(lp);
            }
        });
        arcMenu.setOnPlusClickListener(new ArcMenu.OnPlusClickListener() {
            @Override
            public void onPlusClick(boolean isExpanded) {
                if (isExpanded) {
                    hideMask();
                } else {
                    showMask();
                }
            }
        });
    }

    /**
     * The mask shows at once but hides with a delay, so it stays up while the arc menu collapses.
     */
    public void showMask() {
        layerMask.setVisibility(View.VISIBLE);
    }

    public void hideMask() {
        // new Handler() binds to the calling thread's looper, so hideMask must be called from the
        // main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layerMask.setVisibility(View.GONE);
            }
        }, 250);
    }

    @Override
    public void onAddClick() {
    }

    /**
     * 发布吐槽
     */
    private void newFeed() {
        // With RESULT_OK, ADD_FEED comes back in onActivityResult and switches to the refreshed
        // feed.
        Intent intent = new Intent(this, FeedAddActivity.class);
        startActivityForResult(intent, RequestCode.ADD_FEED);
    }

    /**
     * 拍照
     */
    private void newFeedPhoto() {
        // The captured photo is handled in onActivityResult under TAKE_PHOTO, which opens the
        // preview dialog.
        mediaCtrl.takePhoto(RequestCode.TAKE_PHOTO);
    }

    /**
     * 选择游戏
     */
    private void chooseGame() {
        // The dialog reports the chosen game id, and playGame hands it to the ranking screen.
        GameDialogFragment.newInstance(this)
                .setOnGameClickListener(new GameDialogFragment.OnGameClickListener() {
                    @Override
                    public void onGameClick(String gameid) {
                        playGame(gameid);
                    }
                })
                .open();
    }

    private void playGame(String gameid) {
        Intent intent = new Intent(this, GameRankActivity.class);
        // A GAME_PLAY result with RESULT_OK brings the user back to the refreshed feed.
        intent.putExtra("source", Source.FEED);
        intent.putExtra("gameid", gameid);
        startActivityForResult(intent, RequestCode.GAME_PLAY);
    }

    /**
     * 每日签到
     */
    private void checkIn() {
        // Check-in needs a bound phone. Without one, the bind screen is offered and no request is
        // built.
        if (Fn.isEmpty(app.getPhone())) {
            new AlertDialog.Builder(this).setTitle("签到")
                    .setMessage("绑定手机以后才可以签到哦，是否现在绑定？")
                    .setPositiveButton("绑定手机", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(MainActivity.this, BindPhoneActivity.class));
                        }
                    }).setNegativeButton("取消", null).show();
        } else {
            String url = Api.imCheckInToday(app.getToken());
            // A checkin value of 1 shows the already-done dialog. Any other value offers to check
            // in, and confirming calls newFeedCheckIn. The error listener is null, so a failed
            // request shows no dialog.
            vq.add(new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject json) {
                            if (Json.getInt(json, "checkin") == 1) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("签到").setMessage("今天你已经签到过了：）")
                                        .setPositiveButton("好的", null).show();
                            } else {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("签到")
                                        .setMessage(
                                                "每天可以签到一次，签到成功后将获得随机积分金额，并自动发布一条签到动态。")
                                        .setPositiveButton("立即签到",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        newFeedCheckIn();
                                                    }
                                                })
                                        .setNegativeButton("取消", null).show();
                            }
                        }
                    }, null));
        }
    }

    private void newFeedCheckIn() {
        // If the response has a result field, 1 means success, which shows an amount derived from
        // credit and switches to the refreshed feed. Any other value is reported as already
        // checked in today. A response without result shows the raw JSON in a tip.
        String url = Api.imAddCheckInFeed(app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (Json.has(json, "result")) {
                    int result = Json.getInt(json, "result");
                    int credit = Json.getInt(json, "credit");
                    if (result == 1) {
                        double money = BD.divide(credit, 100.0);
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("签到")
                                .setMessage(
                                        "签到成功！\n今日获得签到积分金额：￥" + money
                                                + "元")
                                .setPositiveButton("OK", null).show();
                        // show() does not block, so the feed is selected and refreshed right away,
                        // beneath the success dialog, before the user taps OK.
                        gotoFeedAndRefresh();
                    } else {
                        new AlertDialog.Builder(MainActivity.this).setTitle("签到")
                                .setMessage("今天你已经签到过了，不能重复签到哦。")
                                .setPositiveButton("好的", null).show();
                    }
                } else {
                    ctrl.tip("签到错误：" + json);
                }
            }
        }, null));
    }

    /**
     * 发红包
     */
    private void faHongBao() {
        Intent intent = new Intent(this, FaHongBaoActivity.class);
        startActivityForResult(intent, RequestCode.FA_HONG_BAO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only RESULT_OK is handled. Cancelled or failed results are ignored for every request
        // code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Photo flow: back from the camera. On success, the preview dialog asks for
                // confirmation before uploading.
                case RequestCode.TAKE_PHOTO:
                    showLoading();
                    if (mediaCtrl.handleTakePhoto(data)) {
                        hideLoading();
                        imagePreview(false, null);
                    } else {
                        hideLoading();
                        ctrl.tip("拍照失败");
                    }
                    break;

                // The feed editor, hong bao and game screens all end the same way: the feed page
                // is selected and refreshed.
                case RequestCode.ADD_FEED:
                    gotoFeedAndRefresh();
                    break;

                case RequestCode.FA_HONG_BAO:
                    gotoFeedAndRefresh();
                    break;

                case RequestCode.GAME_PLAY:
                    gotoFeedAndRefresh();
                    break;
                // The crop upload branch shows loading but never hides it, unlike the preview
                // upload.
                case RequestCode.CROP_IMAGE:
                    showLoading();
                    mediaCtrl.uploadImage(new Callback() {
                        @Override
                        public void call(Object... args) {
                            // The upload callback puts a status in args[0] and, when that status
                            // is 1, the image URL in args[1]. Casting to int requires an Integer
                            // there. Any other status does nothing in this branch.
                            int result = (int) args[0];
                            if (result == 1) {
                                String url = (String) args[1];
                                try {
                                    addFeedPhoto(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * 图片预览
     */
    private void imagePreview(boolean tryAgain, final String url) {
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(mediaCtrl.getImageBitmap());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(lp);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(imageView);
        dialog.setPositiveButton(tryAgain ? "重试" : "发布",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (url == null) {
                            showLoading();
                            mediaCtrl.uploadImage(new Callback() {
                                @Override
                                public void call(Object... args) {
                                    // Loading is hidden before the status is checked, so both
                                    // outcomes remove the indicator.
                                    hideLoading();
                                    int result = (int) args[0];
                                    if (result == 1) {
                                        String url = (String) args[1];
                                        try {
                                            addFeedPhoto(url);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ctrl.tip("图片上传失败");
                                        try {
                                            imagePreview(true, null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else {
                            addFeedPhoto(url);
                        }
                    }
                });
        if (tryAgain) {
            dialog.setNegativeButton("取消", null);
        }
        // Exceptions from show() are printed and swallowed, so a preview that cannot be displayed
        // just leaves no dialog.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The feed is a photo feed, with the image URL wrapped as {"image": url} in the content.
     * A response without "id" counts as a failure.
     */
    private void addFeedPhoto(String url) {
        JSONObject json = new JSONObject();
        Json.put(json, "image", url);

        // The JSON text and the controller's location are both sent with the photo feed request.
        String address = Api.imAddFeed(app.getToken(), FeedType.PHOTO,
                json.toString(), ctrl.getLocation());
        Log.i(tag, address);
        vq.add(new JsonObjectRequest(address, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        if (Json.has(json, "id")) {
                            gotoFeedAndRefresh();
                        } else {
                            ctrl.tip("发布动态失败：" + json);
                        }
                    }
                }, null));
    }


    /**
     * 发布新动态后切到动态专页并刷新
     */
    private void gotoFeedAndRefresh() {
        // This switch also runs when the feed is already selected. gotoMenu then hides the feed,
        // shows it again and calls its onActive before the refresh is requested.
        gotoMenu(MenuType.FEED);
        ctrl.refreshFeed();
    }

    private void gotoMenu(int menuType) {
        // A null menu item skips the switch. Exceptions from switching pages are printed and
        // swallowed.
        MenuItem menuItem = mMenu.getMenuItem(menuType);
        if (menuItem != null) {
            try {
                gotoMenu(menuItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void gotoMenu(MenuItem menuItem) {
        // When the target is the page already shown, its hide and the later show are committed in
        // that order, so it ends up visible.
        if (mCurrent != null) {
            fm.beginTransaction().hide(mCurrent).commit();
        }
        mMenu.select(menuItem);

        int menuType = menuItem.getType();
        // A type with no fragment class gives null, and gotoFragment then does nothing. The old
        // page stays hidden and mCurrent is unchanged.
        Class<?> cls = getClassByMenuType(menuType);
        gotoFragment(menuType, cls);
    }

    /**
     * Only MESSAGE, FIND, FEED and MY map to a class; every other type returns null.
     */
    private Class<?> getClassByMenuType(int menuType) {
        Class<?> cls = null;

        switch (menuType) {
            case MenuType.MESSAGE:
                cls = MessageFragment.class;
                break;

            case MenuType.FIND:
                cls = FindFragment.class;
                break;

            case MenuType.FEED:
                cls = FeedFragment.class;
                break;

            case MenuType.MY:
                cls = MyFragment.class;
                break;
        }
        return cls;
    }

    /**
     * On the first visit, the fragment is built by reflection, which needs a public no-arg
     * constructor, then added and cached. Later visits show the cached fragment and call onActive,
     * so a newly added fragment gets no onActive from here. For example, onCreate builds MESSAGE
     * and then hides it, so the first tap on the message menu shows it and calls onActive.
     */
    private void gotoFragment(int menuType, Class<?> cls) {
        if (cls != null) {
            BaseFragment f = mFragments.get(menuType);
            if (f == null) {
                try {
                    f = (BaseFragment) cls.newInstance();
                    fm.beginTransaction()
                            .add(R.id.fragmentContent, f, String.valueOf(menuType))
                            .commit();

                    mFragments.put(menuType, f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                fm.beginTransaction().show(f).commit();
                f.onActive();
            }
            mCurrent = f;
        }
    }

    /**
     * After the activity is re-created, the FragmentManager may already hold content fragments
     * tagged with their menu types. Each one found is hidden in a single transaction and cached
     * for reuse. On a fresh start none are found and an empty transaction is committed.
     */
    private void restoreFragments() {
        int[] menus = new int[]{MenuType.MESSAGE, MenuType.FEED, MenuType.FIND, MenuType.MY};
        FragmentTransaction t = fm.beginTransaction();

        for (int i = 0; i < menus.length; i++) {
            BaseFragment fragment = (BaseFragment) fm
                    .findFragmentByTag(String.valueOf(menus[i]));
            if (fragment != null) {
                t.hide(fragment);
                mFragments.put(menus[i], fragment);
            }
        }
        t.commit();
    }

}
