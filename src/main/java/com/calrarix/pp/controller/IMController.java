/*
 * Bridges a socket client and the chat screens: it builds outgoing JSON commands, each tagged with
 * a channel "ch" and command "cmd", and dispatches incoming ones. Incoming text enters through
 * execute, which handles error replies first and otherwise routes by channel to private,
 * one-to-one chat and group chat handlers. Handlers update the local Db, request missing users,
 * roles or friends, and update whichever ChatActivity or GroupChatActivity setContext last
 * received. A session starts with onConnect sending the token; the token reply then marks the open
 * chat read, sends a pending greeting, or enters the open group, whose flow continues with enter,
 * fetch-new, bulk store and reload.
 */
package com.calrarix.pp.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.activity.GroupChatActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.client.Client;
import com.calrarix.pp.constant.Channel;
import com.calrarix.pp.constant.Command;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.loader.Loader;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds per-screen state, namely the current context, at most one chat or group
 * screen and the pending greeting, so it must be re-pointed with setContext whenever the visible
 * screen changes.
 */
public class IMController {

    /**
     * Log tag used by every Log.i call here.
     */
    private String tag = "IMController";

    /**
     * Used to build the error dialog in executeError and passed to ctrl.alert; it may be any
     * Context, not only a chat screen.
     */
    private Context context;
    /**
     * At most one of mChat and mGroup is non-null; both are null when the context is neither
     * screen, which turns every screen-specific branch below into a no-op.
     */
    private ChatActivity mChat;
    private GroupChatActivity mGroup;

    /**
     * Must be set via setClient before any do* method runs; otherwise client.send throws a
     * NullPointerException that the method's catch block only prints.
     */
    private Client client;
    /**
     * Greeting held until the next successful token check, then sent once through doChatHello and
     * cleared.
     */
    private JSONObject hello = null;

    private App app;
    private Db db;
    private MainController ctrl;

    /**
     * Values of the "action" field that doChatHello reads to choose how to greet.
     */
    public static final int ACTION_FEED_COMMENT = 1;
    public static final int ACTION_GAME_PLAY = 2;
    public static final int ACTION_GAME_POST = 3;

    /**
     * The App, Db and controller singletons are fetched once here and reused for the object's
     * lifetime.
     */
    public IMController(Context context) {
        app = App.getInstance();
        db = Db.getInstance();
        ctrl = app.getCtrl();

        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context;

        // Both references are cleared first so that switching from a chat screen to another kind
        // of context leaves no stale activity behind.
        mChat = null;
        mGroup = null;
        if(context instanceof ChatActivity) {
            mChat = (ChatActivity)context;
        }
        else if(context instanceof GroupChatActivity) {
            mGroup = (GroupChatActivity)context;
        }
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setHello(JSONObject hello) {
        this.hello = hello;
    }

    /**
     * Nothing else is sent on connect; every screen-specific request waits for the token reply
     * handled in onCheckToken.
     */
    public void onConnect() {
        doCheckToken();
    }

    public void onDisconnect() {
    }

    /**
     * @des 校验 身份
     */

    public void doCheckToken() {
        // Authenticates the socket with the app's token; the reply goes to onCheckToken, which
        // either resumes the open screen or forces offline.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.PRIVATE);
            hello.put("cmd", Command.P_TOKEN);
            hello.put("token", app.getToken());
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 获取 用户
     */

    public void doGetUser(int userId) {
        // The reply is stored by onGetUser; onCheckToken calls this when the user id is not yet in
        // the local database.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.PRIVATE);
            hello.put("cmd", Command.P_GET_USER);
            hello.put("uid", userId);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 获取用户角色
     * @param roleId
     */

    public void doGetRole(int roleId) {
        // Requested for talkers without a local role record; onGetRole stores the reply only if
        // the role is still absent.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.PRIVATE);
            hello.put("cmd", Command.P_GET_ROLE);
            hello.put("role_id", roleId);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 获取 好友信息
     * @param friend 好友 RoleId
     */

    private void doGetFriend(int roleId, int friend) {
        // Sent from onChat after a friend request is accepted; onGetFriend stores the returned
        // friend record.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.PRIVATE);
            hello.put("cmd", Command.P_GET_FRIEND);
            hello.put("role_id", roleId);
            hello.put("friend", friend);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /* 私聊事件 */

    /**
     * @des 确认 消息已送达
     */

    public void doChatArrive(int id, int status) {
        // Acknowledges an incoming message by its server id; onChat passes the same status it
        // stores locally.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_ARRIVE);
            hello.put("id", id);
            hello.put("status", status);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 将消息设为 已读
     * @param roleId
     * @param talker
     */

    public void doChatRead(int roleId, int talker) {
        // onCheckToken sends this on each successful check while a one-to-one chat is open; the
        // server's reply is only logged in executeChat.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_READ);
            hello.put("role_id", roleId);
            hello.put("talker", talker);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 根据行为打招呼
     * @param fid 发起方，自己
     * @param tid 对方角色
     * @param hello 打招呼
     */

    public void doChatHello(int fid, int tid, JSONObject hello) {
        // Dispatches on the greeting's action; any other value falls through without sending
        // anything.
        switch(Json.getInt(hello, "action")) {
            case ACTION_FEED_COMMENT:
                try {
                    // Sends the feed link first and then the text; an exception reading feedId
                    // aborts both, while one reading message after the link was sent leaves only
                    // the link delivered.
                    JSONObject msg = new JSONObject();
                    msg.put("ch", Channel.CHAT);
                    msg.put("cmd", Command.C_FEED_LINK);
                    // The client message id is the wall-clock time in milliseconds, a timestamp
                    // rather than a counter.
                    msg.put("msgid", new Date().getTime());
                    msg.put("fid", fid);
                    msg.put("tid", tid);
                    msg.put("feed_id", hello.getInt("feedId"));
                    client.send(msg);

                    doChatText(fid, tid, hello.getString("message"));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            case ACTION_GAME_PLAY:
                // Only a one-to-one chat screen can start a game; in any other context this action
                // is dropped.
                if(mChat != null) {
                    String pdMessage = "正在发起挑战";
                    if(mChat.getTalkerRole() != null) {
                        // Uses the talker's nickname when the talker role is loaded, otherwise the
                        // generic message above.
                        pdMessage = "正在向" + mChat.getTalkerRole().getNickname() + "发起挑战";
                    }

                    final ProgressDialog pd = ProgressDialog.show(mChat, null, pdMessage);

                    // The Handler binds to the calling thread's Looper, so this must run on a
                    // thread that has one; after 1500 ms the progress dialog closes and the game
                    // id from the greeting is started.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            mChat.playGame(Json.getString(hello, "gameid"));
                        }
                    }, 1500);
                }
                break;
            case ACTION_GAME_POST:
                try {
                    // All five fields must be present; a missing one throws before anything is
                    // sent.
                    doGameLink(fid, tid, hello.getString("gameid"), hello.getInt("score"), hello.getString("scorename"), hello.getString("title"));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * @des 发送文本消息
     */

    public void doChatText(int fid, int tid, String text) {
        // Text content is sent as a plain string, while image and voice content below are nested
        // objects.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_TEXT);
            hello.put("msgid", new Date().getTime());
            hello.put("fid", fid);
            hello.put("tid", tid);
            hello.put("content", text);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 发送图像消息
     * @param url 图像URL
     */

    public void doChatImage(int fid, int tid, String url) {
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_IMAGE);
            hello.put("msgid", new Date().getTime());
            hello.put("fid", fid);
            hello.put("tid", tid);

            // The image URL is wrapped in an object under "content", the same shape voice uses
            // with an added duration.
            JSONObject content = new JSONObject();
            content.put("url", url);
            hello.put("content", content);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 发送语音消息
     */

    public void doChatVoice(int fid, int tid, long duration, String url) {
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_VOICE);
            hello.put("msgid", new Date().getTime());
            hello.put("fid", fid);
            hello.put("tid", tid);

            // duration is passed through unchanged, in whatever unit the caller measured.
            JSONObject content = new JSONObject();
            content.put("duration", duration);
            content.put("url", url);
            hello.put("content", content);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des  发送真心话
     * @param fid
     * @param tid
     * @param level
     */
    public void doChatQa( int fid, int tid, int level ) {
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_QA);
            hello.put("msgid", new Date().getTime());
            hello.put("fid", fid);
            hello.put("tid", tid);
            hello.put("level", level);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *@des 真心话 回答问题
     * */
    public void doChatQaAnswer( int fid, int tid, int pid, int oid){

        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_QA_ANSWER);
            hello.put("msgid", new Date().getTime());
            hello.put("fid", fid);
            hello.put("tid", tid);
            hello.put("pid", pid);
            hello.put("oid", oid);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *@des  好友请求
     * */
    public void doFriendRequest( int fid, int tid, String message ){
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_FRIEND_REQUEST);
            hello.put("msgid", new Date().getTime());
            hello.put("fid", fid);
            hello.put("tid", tid);
            hello.put("message", message);
            client.send(hello);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     *@des  好友邀请 回应
     * */
    public void doFriendResponse( int fid, int tid, int requestId, int respone ){
        // respone is sent under the key "response"; an incoming friend response whose content has
        // response 1 makes onChat fetch the friend record.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_FRIEND_RESPONSE);
            hello.put("msgid", new Date().getTime());
            hello.put("fid", fid);
            hello.put("tid", tid);
            hello.put("request_id", requestId);
            hello.put("response", respone);
            client.send(hello);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     *@des 好友 解除
     * */
    public void doFriendRemove( int fid, int tid ){
        // Unlike the other chat sends, no msgid is attached; the server's reply is handled by
        // onFriendRemove.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_FRIEND_REMOVE);
            hello.put("fid", fid);
            hello.put("tid", tid);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *@des 将对方 加入到黑名单
     * */
    public void doAddBlackList( int roleId, int blocker ){
        // The reply, routed to onAddBlackList, deletes the local conversation with blocker when
        // its result is 1.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_ADD_BLACKLIST);
            hello.put("role_id", roleId);
            hello.put("blocker", blocker);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *@des 举报
     * */
    public void doBadReport( int role, int badRole, int type){
        // The outcome arrives in onBadReport, which alerts only when result is 1.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_BAD_REPORT);
            hello.put("role_id", role);
            hello.put("bad_role", badRole);
            hello.put("type", type);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *@des 发送 游戏链接
     * */
    public void doGameLink( int fid, int tid , String gameid, int score, String scoreName, String title){
        // doChatHello also calls this for ACTION_GAME_POST, passing the greeting's fields.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.CHAT);
            hello.put("cmd", Command.C_GAME_LINK);
            hello.put("msgid", new Date().getTime());
            hello.put("fid", fid);
            hello.put("tid", tid);
            hello.put("gameid", gameid);
            hello.put("score", score);
            hello.put("scorename", scoreName);
            hello.put("title", title);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 获取 未知的 会话角色
     */

    public void doGetNewTalkers() {
        // Issues one role request per unknown talker without waiting; replies arrive later through
        // onGetRole, and an empty list sends nothing.
        List<Integer> talkers = db.getTalkersUnknown();
        for(int talker : talkers) {
            doGetRole(talker);
        }
    }

    /**
     * @des 执行 JSON 字符串数据
     * @param json
     */

    public void execute(String json) {
        // Every exception, including JSONException or runtime errors raised deeper in the
        // handlers, is caught and printed here, so a bad message never reaches the caller.
        try {
            JSONObject data = new JSONObject(json);
            if(data != null) {
                execute(data);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 执行 JSON 对象数据
     * @param data JSONObject 数据
     * @throws JSONException
     */

    public void execute(JSONObject data) throws JSONException {
        // An error reply takes precedence: a message with errcode is never routed by channel even
        // if it also carries ch and cmd.
        if(data.has("errcode")) {
            executeError(data);
        }
        else if(data.has("ch") && data.has("cmd")) {
            // getInt throws JSONException when ch is not numeric, and that checked exception
            // propagates to the caller.
            int ch = data.getInt("ch");

            switch(ch) {
                case Channel.PRIVATE:
                    executePrivate(data);
                    break;
                case Channel.CHAT:
                    executeChat(data);
                    break;
                case Channel.GROUP_CHAT:
                    executeGroupChat(data);
                    break;
                default:
                    Log.i(tag, "未知的通道消息：ch = " + ch);
            }
        }
        else {
            Log.i(tag, "无效的通道或命令");
        }
    }

    /**
     * Handles replies to the private-channel requests: token, user, role and friend lookups.
     */
    private void executePrivate(JSONObject data) throws JSONException {
        int cmd = data.getInt("cmd");

        switch(cmd) {
            case Command.P_TOKEN:
                onCheckToken(data);
                break;
            case Command.P_GET_USER:
                onGetUser(data);
                break;
            case Command.P_GET_ROLE:
                onGetRole(data);
                break;
            case Command.P_GET_FRIEND:
                onGetFriend(data);
                break;
            default:
                Log.i(tag, "未知的命令：cmd = " + cmd);
        }
    }

    /**
     * @des 执行 私聊事件
     * @param data JSONObject
     * @throws JSONException
     */

    private void executeChat(JSONObject data) throws JSONException {
        int cmd = data.getInt("cmd");

        switch(cmd) {
            // All content-bearing commands share onChat, which maps each one to a stored message
            // type.
            case Command.C_TEXT:
            case Command.C_IMAGE:
            case Command.C_VOICE:
            case Command.C_VIDEO:
            case Command.C_HTML:
            case Command.C_QA:
            case Command.C_QA_ANSWER:
            case Command.C_FEED_LINK:
            case Command.C_FRIEND_REQUEST:
            case Command.C_FRIEND_RESPONSE:
            case Command.C_GAME_LINK:
                onChat(data);
                break;
            case Command.C_READ:
                // The read receipt reply is only logged; local read state is not changed here.
                if(data.has("result")) {
                    Log.i(tag, "C_READ = " + data.getInt("result"));
                }
                break;

            case Command.C_FRIEND_REMOVE:   //解除好友
                onFriendRemove(data);
                break;
            case Command.C_ADD_BLACKLIST:     //黑名单
                onAddBlackList( data );
                break;
            case Command.C_BAD_REPORT:      //举报
                onBadReport(data);
                break;
            default:
                Log.i(tag, "未知的命令：cmd = " + cmd);
        }
    }

    /**
     * @des 执行群聊事件
     * @param data
     * @throws JSONException
     */

    private void executeGroupChat(JSONObject data) throws JSONException {
        int cmd = data.getInt("cmd");

        switch(cmd) {
            case Command.G_ENTER:
                onGroupEnter(data);
                break;
            // Codes 3004 and 3005 are handled like text, image and voice, and onGroupChat maps
            // them to types 4 and 5.
            case Command.G_TEXT:
            case Command.G_IMAGE:
            case Command.G_VOICE:
            case 3004:
            case 3005:
                onGroupChat(data);
                break;
            case Command.G_NEW_MESSAGE:
                onGroupGetNew(data);
                break;
            default:
                Log.i(tag, "未知的命令：cmd = " + cmd);
        }
    }

    /**
     * @des 执行错误数据
     * @param data JSONObject
     * @throws JSONException
     */

    private void executeError(JSONObject data) throws JSONException {
        int code = data.getInt("errcode");

        switch(code) {
            // Both codes drop the session through forceOffline, the same path a failed token check
            // takes.
            case 40101:
            case 40103:
                ctrl.forceOffline();
                break;
            case 40216:
                // The add-friend button acts only on a one-to-one chat screen; with mChat null it
                // does nothing beyond closing the dialog.
                new AlertDialog
                        .Builder(context)
                        .setTitle("私密真心话")
                        .setMessage("好友之间才可以发起私密真心话")
                        .setPositiveButton("加好友", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(mChat != null) {
                                    mChat.addFriend();
                                }
                            }
                        })
                        .setNegativeButton("知道了", null)
                        .show();
                break;
            case 40217:
                ctrl.tip("对方还没有回答你的真心话呢，稍等一下再发吧");
                break;
            default:
                Log.i(tag, "错误：" + data.toString());

                String msg;
                // The server's errmsg is preferred; otherwise the raw JSON text is shown as the
                // tip.
                if(data.has("errmsg")) {
                    msg = data.getString("errmsg");
                }
                else {
                    msg = data.toString();
                }

                ctrl.tip(msg);
        }
    }

    private void onCheckToken(JSONObject data) throws JSONException {
        // The presence of uid alone marks success; any reply without it is treated as a failed
        // check.
        if(data.has("uid")) {     //  成功
            int userId = data.getInt("uid");

            Log.i(tag, "Socket 身份校验通过：uid = " + userId);
            // Only the user record is fetched here; the open chat or group is resumed without
            // waiting for that fetch to return.
            if(!db.isExistUser(userId)) {
                doGetUser(userId);
            }

            // On each token check the open conversation is marked read again, and a pending
            // greeting is sent once and then cleared so a later reconnect does not repeat it.
            if(mChat != null) {
                doChatRead(mChat.getRoleId(), mChat.getTalker());

                if(hello != null) {
                    doChatHello(mChat.getRoleId(), mChat.getTalker(), hello);
                    hello = null;
                }
            }
            else if(mGroup != null) {
                // A group screen re-enters its group; onGroupEnter then requests new messages for
                // it.
                doGroupEnter(mGroup.getGroupId(), mGroup.getRoleId());
            }
        }
        else {
            Log.i(tag, "Socket 身份校验未通过");
            ctrl.forceOffline();
        }
    }

    private void onGetUser(JSONObject data) throws JSONException {
        // A reply without user is ignored, and an existing user is never overwritten, so later
        // profile changes are not stored here.
        if(data.has("user")) {
            JSONObject juser = data.getJSONObject("user");
            int userId = juser.getInt("uid");

            if(!db.isExistUser(userId)) {
                User user = new User();
                user.setUid(juser.getInt("uid"));
                user.setNickname(juser.getString("nickname"));
                user.setSex(juser.getInt("sex"));
                user.setCountry(juser.getString("country"));
                user.setProvince(juser.getString("province"));
                user.setCity(juser.getString("city"));
                user.setHeadimgurl(juser.getString("headimgurl"));
                db.addUser(user);
            }
        }
    }

    private void onGetRole(JSONObject data) throws JSONException {
        if(data.has("role")) {
            JSONObject jrole = data.getJSONObject("role");
            int roleId = jrole.getInt("role_id");

            // Stores the whole role object as received, and only when its id is new.
            if(!db.isExistRole(roleId)) {
                db.addRole(jrole);
            }
        }
    }

    /**
     * 获取用户添加好友的情况
     * @param data
     * @throws JSONException
     */
    private void onGetFriend(JSONObject data) throws JSONException {
        // Both keys are required; the friend row is keyed by the local role and the friend's
        // role_id, and a pair already stored is left unchanged.
        if(data.has("role_id") && data.has("friend")) {
            int roleId = data.getInt("role_id");

            JSONObject jfriend = data.getJSONObject("friend");
            int froleId = jfriend.getInt("role_id");

            if(!db.isExistFriend(roleId, froleId)) {
                db.addFriend(jfriend.getInt("id"), roleId, froleId, jfriend.getInt("love"), jfriend.getInt("ctime"));
            }
        }
    }

    private void onChat(JSONObject data) throws JSONException {
        int cmd = data.getInt("cmd");
        // type stays 0 only if onChat is reached with a command outside this switch; every command
        // that executeChat routes here has a mapping.
        int type = 0;

        // 命令号 转 消息类型
        switch(cmd) {
            case Command.C_TEXT:
                type = 1;
                break;
            case Command.C_IMAGE:
                type = 2;
                break;
            case Command.C_VOICE:
                type = 3;
                break;
            case Command.C_VIDEO:
                type = 4;
                break;
            case Command.C_HTML:
                type = 5;
                break;
            case Command.C_QA:
                type = 6;
                break;
            case Command.C_QA_ANSWER:
                type = 7;
                break;
            case Command.C_FRIEND_REQUEST:
                type = 9;
                break;
            case Command.C_FRIEND_RESPONSE:
                type = 10;
                break;
            case Command.C_GAME_LINK:
                type = 12;
                break;
            case Command.C_FEED_LINK:
                type = 8;
                break;
        }


        int id = data.getInt("id");
        int fid = data.getInt("fid");
        int tid = data.getInt("tid");
        // turn 1 puts the local role on the sending side, so roleId is fid and talker tid;
        // otherwise they swap. Example: fid 7, tid 5, turn 0 gives roleId 5 and talker 7.
        int turn = data.getInt("turn");
        int roleId = (turn == 1 ? fid : tid);
        int talker = (turn == 1 ? tid : fid);
        String content = data.getString("content");
        // Own messages get status 3 and incoming ones 2; an incoming message from the talker of
        // the open chat is raised to 3, the same value own messages get.
        int status = (turn == 1 ? 3 : 2);
        int ctime = data.getInt("ctime");

        // Only incoming messages are acknowledged, and this happens before the duplicate check, so
        // a redelivered message is acknowledged again even though it is not stored twice.
        if(turn == 0) {
            if(mChat != null && fid == mChat.getTalker()) {
                status = 3;
            }

            doChatArrive(id, status);
        }

        // A duplicate server id stops here: no storage, role fetch, voice preload or UI update
        // happens for it.
        if(!db.isExistMessage(id)) {
            Message msg = new Message();
            msg.setId(id);
            msg.setType(type);
            msg.setRoleId(roleId);
            msg.setTalker(talker);
            msg.setTurn(turn);
            msg.setContent(content);
            msg.setStatus(status);
            msg.setCtime(ctime);
            db.addMessage(msg);

            // The message is stored before the talker's role is known; the role arrives later via
            // onGetRole.
            if(!db.isExistRole(talker)) {
                doGetRole(talker);
            }

            // Voice content may be a bare URL or a JSON object with a url field; either way the
            // file is preloaded, and if neither yields a URL nothing is loaded.
            if( cmd == Command.C_VOICE ) {
                String voiceUrl = null;
                if(Fn.isURL(content)) {
                    voiceUrl = content;
                }
                else {
                    JSONObject jcontent = Json.toJSONObject(content);
                    if( jcontent != null ) {
                        voiceUrl = Json.getString(jcontent, "url");
                    }
                }
                if( voiceUrl != null ) {
                    Loader.loadFile( voiceUrl );
                }
            }


            if(cmd == Command.C_FRIEND_RESPONSE ){      //如果收到 用户的接受 好友，去获取好友详情
                // A response of 1 fetches the friend record for this role and talker.
                JSONObject jcontent = data.getJSONObject("content");
                if(jcontent != null && jcontent.getInt("response") == 1 ){
                    doGetFriend( roleId,  talker);
                }

            }

            // The message is appended only when the open chat matches both role and talker, and an
            // empty chat first refreshes the message list; any other case raises a notification
            // and refreshes the list.
            if(mChat != null && roleId == mChat.getRoleId() && talker == mChat.getTalker()) {
                if(mChat.getMessages().size() == 0) {
                    ctrl.refreshMessage();
                }
                mChat.addMessage(msg);
            }
            else {
                ctrl.sendNoticeChat("收到新的消息", "新的消息", "收到新的消息", false, true);
                ctrl.refreshMessage();
            }
        }
    }

    /**
     * 解除朋友关系
     * @param data
     */
    private void onFriendRemove( JSONObject data ){
        int fid = Json.getInt(data, "fid");
        int tid = Json.getInt(data, "tid");
        // With turn 1 the pair is deleted as fid, tid and a tip is shown; otherwise the local role
        // is tid, so the pair is reversed. Example: fid 7, tid 5, turn 0 deletes friend (5, 7).
        int turn = Json.getInt(data, "turn");    //相对于服务器turn = 1  是发送者的操作

        if(turn == 1){
            db.deleteFriend(fid, tid);
            Log.i(tag, "好友关系已解除");
            ctrl.tip("好友关系已解除");
        }
        else {
            db.deleteFriend(tid, fid);
            Log.i(tag, "收到好友解除：fid = " + fid + ", tid = " + tid);
        }
    }

    /**
     * 将 用户加入到黑名单
     * @param data
     */
    private void onAddBlackList( JSONObject data ){
        int roleId = Json.getInt(data, "role_id");
        int blocker = Json.getInt(data, "blocker");
        int result = Json.getInt(data, "result");
        // Only a result of 1 acts: the conversation is deleted locally, the chat screen closes if
        // it shows that talker, and the message list refreshes.
        if( result == 1){
            db.deleteMessages(roleId, blocker);

            if(mChat != null && roleId == mChat.getRoleId() && blocker == mChat.getTalker()) {
                mChat.finish();
            }
            ctrl.refreshMessage();
            ctrl.tip("已将对方拉黑");
        }

    }

    /**
     *@des 举报
     * */
    private void onBadReport(JSONObject data){
        int result = Json.getInt(data, "result");
        // Any other result is silent.
        if(result == 1) {
            ctrl.alert(context, "举报", "举报成功！怦怦会尽快处理。");
        }
    }

    /* 群聊事件 */

    /**
     * @des 进入 群
     * @param groupId 群 ID
     * @param roleId 角色 ID
     */

    public void doGroupEnter(int groupId, int roleId) {
        // The reply goes to onGroupEnter, which continues with doGroupChatGetNew.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.GROUP_CHAT);
            hello.put("cmd", Command.G_ENTER);
            hello.put("group_id", groupId);
            hello.put("role_id", roleId);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 获取 群 新消息
     * @param groupId 群 ID
     * @param roleId 角色 ID
     */

    public void doGroupChatGetNew(int groupId, int roleId) {
        // The reply's list is bulk-stored by onGroupGetNew.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.GROUP_CHAT);
            hello.put("cmd", Command.G_NEW_MESSAGE);
            hello.put("group_id", groupId);
            hello.put("role_id", roleId);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 发送 群 文本消息
     * @param groupId 群 ID
     * @param roleId 角色 ID
     * @param text 群消息文本
     */

    public void doGroupChatText(int groupId, int roleId, String text) {
        // Group sends carry no msgid; incoming group messages are deduplicated by server id in
        // onGroupChat.
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.GROUP_CHAT);
            hello.put("cmd", Command.G_TEXT);
            hello.put("group_id", groupId);
            hello.put("role_id", roleId);
            hello.put("content", text);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 发送 群 图像消息
     * @param groupId 群 ID
     * @param roleId 角色 ID
     * @param url 图像 URL
     **/

    public void doGroupChatImage(int groupId, int roleId, String url) {
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.GROUP_CHAT);
            hello.put("cmd", Command.G_IMAGE);
            hello.put("group_id", groupId);
            hello.put("role_id", roleId);
            JSONObject content = new JSONObject();
            content.put("url", url);
            hello.put("content", content);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @des 发送 群 语音消息
     * @param groupid 群 ID
     * @param roleId 角色 ID
     * @param duration 语音 时长
     * @param url 语音 URL
     */

    public void doGroupChatVoice(int groupid, int roleId, long duration, String url) {
        try {
            JSONObject hello = new JSONObject();
            hello.put("ch", Channel.GROUP_CHAT);
            hello.put("cmd", Command.G_VOICE);
            hello.put("group_id", groupid);
            hello.put("role_id", roleId);
            JSONObject content = new JSONObject();
            content.put("duration", duration);
            content.put("url", url);
            hello.put("content", content);
            client.send(hello);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void onGroupEnter(JSONObject data) {
        Log.i(tag, "进入群 ready");

        // Without an open group screen the entry reply is only logged.
        if(mGroup != null) {
            doGroupChatGetNew(mGroup.getGroupId(), mGroup.getRoleId());
        }
    }

    private void onGroupChat(JSONObject data) {
        try {
            int type = 0;

            // An unmapped command would leave type 0, but executeGroupChat routes only the five
            // mapped commands here.
            switch(data.getInt("cmd")) {
                case Command.G_TEXT:
                    type = 1;
                    break;
                case Command.G_IMAGE:
                    type = 2;
                    break;
                case Command.G_VOICE:
                    type = 3;
                    break;
                case 3004:
                    type = 4;
                    break;
                case 3005:
                    type = 5;
                    break;
            }

            int id = data.getInt("id");
            int groupId = data.getInt("group_id");

            if(!db.isExistGroupMessage(id)) {
                // type and status are written into the received object itself, which is then
                // stored as is; status is 2 when this group is on screen and 1 otherwise.
                data.put("type", type);

                if(mGroup != null && groupId == mGroup.getGroupId()) {
                    data.put("status", 2);
                }
                else {
                    data.put("status", 1);
                }

                int result = db.addGroupMessage(data);

                // The stored row is read back from the database and appended only when storage
                // reported 1 and this group is open.
                if(result == 1) {
                    if(mGroup != null && groupId == mGroup.getGroupId()) {
                        Message msg = db.getGroupMessageById(id, mGroup.getRoleId());
                        mGroup.addMessage(msg);
                    }
                }
            }
        }
        catch(Exception e) {
            // JSON errors are printed here instead of reaching execute.
            e.printStackTrace();
        }
    }

    private void onGroupGetNew(JSONObject data) {
        JSONArray list = Json.getJSONArray(data, "list");

        Log.i(tag, "获取群新消息：" + list.length() + "条");

        // The count of stored rows, not the list length, decides whether the open group screen
        // reloads its list.
        int result = db.addGroupMessages(list);

        if( result > 0 && mGroup != null ){
            mGroup.loadChatList();
        }
    }

}
