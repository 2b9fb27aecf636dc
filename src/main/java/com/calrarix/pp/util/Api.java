/*
 * Builds request URLs as plain strings for three backend hosts, and sends nothing itself, so
 * callers hand the returned string to their own HTTP code. Each static method joins one of the
 * three host fields, a fixed path and query parameters in a set order; the class keeps no other
 * state, and the host fields are read once when the class loads. Passwords go through
 * Base64.encode, free-text fields through Fn.urlEncode, and numbers, phone numbers, tokens and ids
 * are appended as given. Methods that take a BDLocation unpack it into coordinates and place names
 * before building the query.
 */
package com.calrarix.pp.util;

import com.baidu.location.BDLocation;

import java.util.List;

public class Api {

    /**
     * All three host fields read the same system property, pp.api, so when it is set every URL
     * below starts with that one value; only when it is unset do the three defaults differ.
     */
    private static final String hostWx = System.getProperty("pp.api", "http://web.example");
    private static final String hostPp = System.getProperty("pp.api", "http://im.example");
    private static final String hostApp = System.getProperty("pp.api", "http://upload.example");

    // ############
    // # app api
    // ############

    public static String appLogin(String phone, String password) {
        // The phone is appended as given and only the password is Base64-encoded. Example: phone
        // 138 and password abc give hostWx + /app/login?phone=138&password=YWJj, because abc
        // encodes to YWJj.
        return Api.hostWx + "/app/login?phone=" + phone
                + "&password=" + Base64.encode(password);
    }

    public static String appLoginWx(String code) {
        // Uses the same /app/login path as appLogin; the server can tell the two apart only by the
        // mp=pp and code parameters, which replace phone and password.
        return Api.hostWx + "/app/login?mp=pp&code=" + code;
    }

    public static String appGetUid(String token) {
        return Api.hostWx + "/app/getuid?token=" + token;
    }

    /**
     * This overload and the next one share the /app/getuser path and differ only in the key they
     * send: uid for an int, token for a String.
     */
    public static String appGetUser(int uid) {
        return Api.hostWx + "/app/getuser?uid=" + uid;
    }

    public static String appGetUser(String token) {
        return Api.hostWx + "/app/getuser?token=" + token;
    }

    /**
     * Repeats the uid key once per element, in list order: the first id opens the query with ? and
     * each later one follows with &. Example: [5, 9] gives /app/getusers?uid=5&uid=9, and an empty
     * list gives the bare path with no query. A null list throws NullPointerException at size().
     */
    public static String appGetUsers(List<Integer> uids) {
        String url = Api.hostWx + "/app/getusers";
        for (int i = 0; i < uids.size(); i++) {
            if (i == 0) {
                url += "?uid=" + uids.get(i);
            } else {
                url += "&uid=" + uids.get(i);
            }
        }
        return url;
    }

    /**
     * Goes to the /credit/ path rather than /app/, but still on hostWx.
     */
    public static String appGetCredit(String token) {
        return Api.hostWx + "/credit/getcredit?token=" + token;
    }

    public static String appBindPhone(String token, String phone,
            String password) {
        // The password is Base64-encoded like in appLogin, while the token and phone are appended
        // unchanged.
        return Api.hostWx + "/app/bindphone?token=" + token + "&phone=" + phone
                + "&password=" + Base64.encode(password);
    }

    public static String appUnbindPhone(String token, String password) {
        return Api.hostWx + "/app/unbindphone?token=" + token + "&password="
                + Base64.encode(password);
    }

    public static String appChangePhone(String token, String password,
            String phone) {
        // Puts the password before the new phone in the query, the reverse of the order
        // appBindPhone uses.
        return Api.hostWx + "/app/changephone?token=" + token + "&password="
                + Base64.encode(password) + "&phone=" + phone;
    }

    public static String appChangePassword(String token, String oldPass,
            String newPass) {
        // Old and new passwords are encoded separately, so each appears as its own Base64 value.
        return Api.hostWx + "/app/changepassword?token=" + token
                + "&oldpassword=" + Base64.encode(oldPass) + "&newpassword="
                + Base64.encode(newPass);
    }

    /**
     * The page number is appended as given; no range is checked here, so 0 or a negative page
     * reaches the server unchanged.
     */
    public static String appGameList(int page) {
        return Api.hostWx + "/app/gamelist?page=" + page;
    }

    public static String appGameNew(int qty) {
        return Api.hostWx + "/app/gamenew?qty=" + qty;
    }

    public static String appGameRank(String gameid, int page) {
        // Both the rank list and the real list below page by gameid plus page, with gameid passed
        // as an unencoded string.
        return Api.hostWx + "/app/gamerank?gameid=" + gameid + "&page=" + page;
    }

    public static String appGameRealList(String gameid, int page) {
        return Api.hostWx + "/app/gamereallist?gameid=" + gameid + "&page="
                + page;
    }

    public static String appGameInfo(String gameid) {
        return Api.hostWx + "/app/gameinfo?gameid=" + gameid;
    }

    public static String snsGetFriendList(String token) {
        return Api.hostWx + "/sns/getfriendlist?token=" + token;
    }

    public static String appUpload() {
        // The only URL built on hostApp; it carries no query, so nothing the caller uploads is
        // part of this string.
        return Api.hostApp + "/upload.jsp";
    }

    // ############
    // # im api
    // ############
    public static String imCheckToken(String token) {
        // Puts the result of Fn.getRandomString(10) as an extra path segment after checktoken and
        // before the token query; imHeartbeat builds its URL the same way.
        return Api.hostPp + "/im/checktoken/" + Fn.getRandomString(10)
                + "?token=" + token;
    }

    public static String imGetHotGames(boolean refresh) {
        // refresh true adds ?refresh=1; false gives the bare path with no query at all, not
        // refresh=0.
        return refresh ? Api.hostPp + "/im/gethotgames?refresh=1" : Api.hostPp
                + "/im/gethotgames";
    }

    public static String imRegister(String phone, String password) {
        // Same password handling as appLogin, but on hostPp under /im/register.
        return Api.hostPp + "/im/register?phone=" + phone + "&password="
                + Base64.encode(password);
    }

    public static String imQuickRegister(String token, int sex, String tag,
            String nickname, String headimgurl, String country,
            String province, String city, String deviceId) {
        // Every text field passes through Fn.urlEncode, device_type is fixed at 2, and the token
        // is appended only when non-null, so a caller without a token still gets a query that
        // starts with sex.
        String url = Api.hostPp + "/im/quickregister?sex=" + sex + "&tag="
                + Fn.urlEncode(tag) + "&nickname=" + Fn.urlEncode(nickname)
                + "&headimgurl=" + Fn.urlEncode(headimgurl) + "&country="
                + Fn.urlEncode(country) + "&province=" + Fn.urlEncode(province)
                + "&city=" + Fn.urlEncode(city) + "&device_type=2"
                + (token != null ? "&token=" + token : "");
        // device_id goes last and is left out entirely when null, rather than being sent with an
        // empty value.
        if (deviceId != null) {
            url += "&device_id=" + deviceId;
        }
        return url;
    }

    public static String imUpdateClient(String token, String clientid,
                                        String channelId) {
        // Sends the same fixed device_type=2 as imQuickRegister; client_id and channel_id are
        // appended as given, so a null argument appears as the text null.
        return Api.hostPp + "/im/updateclient?token=" + token + "&client_id="
                + clientid + "&channel_id=" + channelId + "&device_type=2";
    }

    public static String imClearClient(String token) {
        return Api.hostPp + "/im/clearclient?token=" + token;
    }

    public static String imHeartbeat(String token) {
        return Api.hostPp + "/im/heartbeat/" + Fn.getRandomString(10)
                + "?token=" + token;
    }

    public static String imGetNewMessage(String token) {
        return Api.hostPp + "/im/getnewmessage?token=" + token;
    }

    public static String imGetMatchMessage(String token) {
        return Api.hostPp + "/im/getmatchmessage?token=" + token;
    }

    public static String imSetMessageArrive(String token, int id) {
        // The id is appended as given, after the token.
        return Api.hostPp + "/im/setmessagearrive?token=" + token + "&id=" + id;
    }

    public static String imAddRole(String token, String nickname, String tag,
            int sex, String city, String province, String country,
            String headimgurl) {
        // All six text arguments pass through Fn.urlEncode while sex stays numeric; imUpdateRole
        // builds the same query with role_id inserted after the token.
        return Api.hostPp + "/im/addrole?token=" + token + "&nickname="
                + Fn.urlEncode(nickname) + "&tag=" + Fn.urlEncode(tag)
                + "&sex=" + sex + "&city=" + Fn.urlEncode(city)
                + "&province=" + Fn.urlEncode(province) + "&country="
                + Fn.urlEncode(country) + "&headimgurl="
                + Fn.urlEncode(headimgurl);
    }

    public static String imUpdateRole(String token, int roleId,
            String nickname, String tag, int sex, String city, String province,
            String country, String headimgurl) {
        return Api.hostPp + "/im/updaterole?token=" + token + "&role_id="
                + roleId + "&nickname=" + Fn.urlEncode(nickname) + "&tag="
                + Fn.urlEncode(tag) + "&sex=" + sex + "&city="
                + Fn.urlEncode(city) + "&province=" + Fn.urlEncode(province)
                + "&country=" + Fn.urlEncode(country) + "&headimgurl="
                + Fn.urlEncode(headimgurl);
    }

    public static String imDeleteRole(String token, int roleId) {
        // Needs both the token and the role_id; imSetRole below builds the same pair of parameters
        // under a different path.
        return Api.hostPp + "/im/deleterole?token=" + token + "&role_id="
                + roleId;
    }

    public static String imGetTagList(int sex) {
        // A sex of 0 means no filter: the parameter is dropped instead of being sent as sex=0.
        // Example: sex 1 gives /im/gettaglist?sex=1, and sex 0 gives /im/gettaglist.
        // imGetRandomHead follows the same rule.
        return sex != 0 ? Api.hostPp + "/im/gettaglist?sex=" + sex : Api.hostPp
                + "/im/gettaglist";
    }

    public static String imGetRandomName() {
        return Api.hostPp + "/im/getrandomname";
    }

    public static String imGetRandomHead(int sex) {
        return sex != 0 ? Api.hostPp + "/im/getrandomhead?sex=" + sex : Api.hostPp
                + "/im/getrandomhead";
    }

    public static String imGetRandomText() {
        return Api.hostPp + "/im/getrandomtext";
    }

    public static String imGetRoleList(String token) {
        return Api.hostPp + "/im/getrolelist?token=" + token;
    }

    public static String imSetRole(String token, int roleId) {
        return Api.hostPp + "/im/setrole?token=" + token + "&role_id=" + roleId;
    }

    public static String imGetRole(int roleId) {
        // Unlike most role calls this needs no token, only the role id.
        return Api.hostPp + "/im/getrole?role_id=" + roleId;
    }

    public static String imGetRoles(List<Integer> roleIds) {
        // Same query pattern as appGetUsers with role_id as the repeated key. Example: [3, 4]
        // gives /im/getroles?role_id=3&role_id=4, and an empty list gives the bare path.
        String url = Api.hostPp + "/im/getroles";
        for (int i = 0; i < roleIds.size(); i++) {
            if (i == 0) {
                url += "?role_id=" + roleIds.get(i);
            } else {
                url += "&role_id=" + roleIds.get(i);
            }
        }
        return url;
    }

    public static String imGetFriendList(String token, int roleId) {
        return Api.hostPp + "/im/getfriendlist?token=" + token + "&role_id="
                + roleId;
    }

    public static String imGetFriend(String token, int roleId, int friend) {
        // role_id identifies the caller's own role and friend the other role, both sent as plain
        // ints.
        return Api.hostPp + "/im/getfriend?token=" + token + "&role_id="
                + roleId + "&friend=" + friend;
    }

    public static String imGetBlackList(String token, int roleId) {
        return Api.hostPp + "/im/getblacklist?token=" + token + "&role_id="
                + roleId;
    }

    public static String imRemoveBlackList(String token, int roleId,
            int blocker) {
        // blocker is the third id, sent after token and role_id.
        return Api.hostPp + "/im/removeblacklist?token=" + token + "&role_id="
                + roleId + "&blocker=" + blocker;
    }

    public static String imGenerateTempId(String token) {
        // The three temp-id calls differ only in path and all send just the token; imFindRole then
        // looks a role up by temp_id alone, with no token.
        return Api.hostPp + "/im/generatetempid?token=" + token;
    }

    public static String imGetTempId(String token) {
        return Api.hostPp + "/im/gettempid?token=" + token;
    }

    public static String imDeleteTempId(String token) {
        return Api.hostPp + "/im/deletetempid?token=" + token;
    }

    public static String imFindRole(int tempId) {
        return Api.hostPp + "/im/findrole?temp_id=" + tempId;
    }

    public static String imSetLocation(String token, double latitude,
            double longitude, String province, String city, String district) {
        // Null place names become empty values rather than missing keys, so province, city and
        // district are always present. Coordinates are printed with Java's double formatting, so 0
        // becomes 0.0 and values below 0.001 switch to exponent form, for example 1.0E-4.
        return Api.hostPp + "/im/setlocation?token=" + token + "&latitude="
                + latitude + "&longitude=" + longitude + "&province="
                + (province != null ? Fn.urlEncode(province) : "") + "&city="
                + (city != null ? Fn.urlEncode(city) : "") + "&district="
                + (district != null ? Fn.urlEncode(district) : "");
    }

    public static String imSearchAround(double latitude, double longitude) {
        return Api.hostPp + "/im/searcharound?latitude=" + latitude
                + "&longitude=" + longitude;
    }

    public static String imAddFeed(String token, int type, String content,
            BDLocation location) {
        // Delegates with a null topic, so the resulting URL has no topic parameter at all.
        return imAddFeed(token, type, null, content, location);
    }

    public static String imAddFeed(String token, int type, String topic,
            String content, BDLocation location) {
        // With a null location the URL carries latitude=0.0 and longitude=0.0 and empty place
        // names, so the server receives zero coordinates rather than missing ones.
        double latitude = 0;
        double longitude = 0;
        String province = null;
        String city = null;
        String district = null;
        // Place names read from the location can still be null; the ternaries in the return below
        // turn each null into an empty value.
        if (null != location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            province = location.getProvince();
            city = location.getCity();
            district = location.getDistrict();
        }

        // Topic is added only when non-null and sits between type and content; content is always
        // passed through Fn.urlEncode, including when it is null.
        return Api.hostPp + "/im/addfeed?token=" + token + "&type=" + type
                + (topic != null ? "&topic=" + Fn.urlEncode(topic) : "")
                + "&content=" + Fn.urlEncode(content) + "&latitude=" + latitude
                + "&longitude=" + longitude + "&province="
                + (province != null ? Fn.urlEncode(province) : "") + "&city="
                + (city != null ? Fn.urlEncode(city) : "") + "&district="
                + (district != null ? Fn.urlEncode(district) : "");
    }

    public static String imGetFeed(int feedId, String token) {
        return Api.hostPp + "/im/getfeed?feed_id=" + feedId + "&token=" + token;
    }

    public static String imDeleteFeed(String token, int feedId) {
        return Api.hostPp + "/im/deletefeed?token=" + token + "&feed_id="
                + feedId;
    }

    public static String imGetFeeds(int sex, String token) {
        // Delegates with id 0, which below becomes id=0&new=1.
        return imGetFeeds(0, sex, token);
    }

    public static String imGetFeeds(int id, int sex, String token) {
        // An id of 0 is sent as id=0&new=1, any other id as id alone, and a sex of 0 drops the sex
        // filter. Example: id 0, sex 2 and token T give ?token=T&id=0&new=1&sex=2; id 40 and sex 0
        // give ?token=T&id=40.
        return Api.hostPp + "/im/getfeeds?token=" + token
                + (id != 0 ? "&id=" + id : "&id=0&new=1")
                + (sex != 0 ? "&sex=" + sex : "");
    }

    public static String imGetFeedsByCity(BDLocation location, int sex,
            String token) {
        // Delegates with id 0, so the first page carries new=1 just as in imGetFeeds.
        return imGetFeedsByCity(location, 0, sex, token);
    }

    public static String imGetFeedsByCity(BDLocation location, int id, int sex,
            String token) {
        // Same unpacking and zero defaults as imAddFeed, so a null location still yields every
        // location key.
        double latitude = 0;
        double longitude = 0;
        String province = null;
        String city = null;
        String district = null;
        if (null != location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            province = location.getProvince();
            city = location.getCity();
            district = location.getDistrict();
        }

        // Keeps the id and sex rules of imGetFeeds and then appends the full location block in a
        // fixed order: coordinates, then province, city and district.
        return Api.hostPp + "/im/getfeedsbycity?token=" + token
                + (id != 0 ? "&id=" + id : "&id=0&new=1")
                + (sex != 0 ? "&sex=" + sex : "")
                + "&latitude=" + latitude
                + "&longitude=" + longitude
                + "&province=" + (province != null ? Fn.urlEncode(province) : "")
                + "&city=" + (city != null ? Fn.urlEncode(city) : "")
                + "&district=" + (district != null ? Fn.urlEncode(district) : "");
    }

    public static String imGetMyFeeds(String token) {
        // Always asks with id 0 and new=1; the two-argument overload sends only the given id, so
        // passing 0 there omits new=1.
        return Api.hostPp + "/im/getmyfeeds?token=" + token + "&id=0&new=1";
    }

    public static String imGetMyFeeds(String token, int id) {
        return Api.hostPp + "/im/getmyfeeds?token=" + token + "&id=" + id;
    }

    public static String imGetHotTopic() {
        return Api.hostPp + "/im/gethottopic";
    }

    public static String imGetFeedListByTopic(int page, String token,
            String topic) {
        // Pages by page number rather than by id, unlike imGetFeedsByTopic below.
        return Api.hostPp + "/im/getfeedlist?&page=" + page + "&token=" + token
                + "&topic=" + Fn.urlEncode(topic);
    }

    public static String imGetFeedsByTopic(int id, String token, String topic) {
        // Shares the /im/getfeeds path with imGetFeeds but puts id first and adds a topic; an id
        // of 0 is sent as id=0 without new=1.
        return Api.hostPp + "/im/getfeeds?id=" + id + "&token=" + token
                + "&topic=" + Fn.urlEncode(topic);
    }

    public static String imFeedGood(String token, int feedId) {
        return Api.hostPp + "/im/feedgood?token=" + token + "&feed_id="
                + feedId;
    }

    public static String imAddFeedComment(String token, int feedId,
            String content) {
        return Api.hostPp + "/im/addfeedcomment?token=" + token + "&feed_id="
                + feedId + "&content=" + Fn.urlEncode(content);
    }

    public static String imAddFeedCommentReply(String token, int feedId,
            int parentId, String content) {
        // A reply differs from a plain comment only in the extra parent_id, sent between feed_id
        // and content.
        return Api.hostPp + "/im/addfeedcommentreply?token=" + token
                + "&feed_id=" + feedId + "&parent_id=" + parentId + "&content="
                + Fn.urlEncode(content);
    }

    public static String imDeleteFeedComment(String token, int id) {
        return Api.hostPp + "/im/deletefeedcomment?token=" + token + "&id="
                + id;
    }

    public static String imGetFeedCommentList(int feedId) {
        // Needs only the feed id and no token.
        return Api.hostPp + "/im/getfeedcommentlist?feed_id=" + feedId;
    }

    public static String imGetFeedImages(String text) {
        return Api.hostPp + "/im/getfeedimages?text=" + Fn.urlEncode(text);
    }

    public static String imAddHongBaoFeed(String token, int type, int qty,
            double money, String text, int isCity, int isSex) {
        // money is printed with Java's double formatting, so 1.5 stays 1.5 and 2 becomes 2.0;
        // is_city and is_sex are ints sent as given.
        return Api.hostPp + "/im/addhongbaofeed?type=" + type + "&token=" + token + "&qty=" + qty
                + "&money=" + money + "&text=" + Fn.urlEncode(text) + "&is_city=" + isCity
                + "&is_sex=" + isSex;
    }

    public static String imGetHongBaoInfo(int id, String token) {
        // This overload and the next share a path; the second adds role_id after the token, and
        // the status and open calls below follow the same pairing.
        return Api.hostPp + "/im/gethongbaoinfo?id=" + id + "&token=" + token;
    }
    public static String imGetHongBaoInfo(int id, String token, int roleId) {
        return Api.hostPp + "/im/gethongbaoinfo?id=" + id + "&token=" + token
                + "&role_id=" + roleId ;
    }

    public static String imGetHongBaoStatus(int id, String token) {
        return Api.hostPp + "/im/gethongbaostatus?id=" + id + "&token=" + token;
    }

    public static String imGetHongBaoStatus(int id, String token, int roleId) {
        return Api.hostPp + "/im/gethongbaostatus?id=" + id + "&token=" + token
                + "&role_id=" + roleId;
    }

    public static String imOpenHongBao(int id, int feedId, String token) {
        // Two overloads with different parameter types: (int, int, String) sends feed_id, while
        // (int, String, int) sends role_id in its place.
        return Api.hostPp + "/im/openhongbao?id=" + id + "&feed_id=" + feedId
                + "&token=" + token;
    }
    public static String imOpenHongBao(int id, String token, int roleId) {
        return Api.hostPp + "/im/openhongbao?id=" + id + "&token=" + token + "&role_id=" + roleId;
    }

    public static String imAddCheckInFeed(String token) {
        return Api.hostPp + "/im/addcheckinfeed?token=" + token;
    }

    public static String imCheckInToday(String token) {
        return Api.hostPp + "/im/checkintoday?token=" + token;
    }

    public static String appSendVcode(String phone, String token) {
        // Despite the app prefix, this method and the next two build on hostPp under /im/; the
        // phone and code are appended as given.
        return Api.hostPp + "/im/getcheckcode?phone=" + phone + "&token=" + token;
    }

    public static String appCheckVcode(String phone, String vcode, String token) {
        return Api.hostPp + "/im/assertcheckcode?phone=" + phone + "&code=" + vcode + "&token=" + token;
    }

    public static String appResetPassword(String phone, String password, String vcode) {
        // Sends no token; the password is Base64-encoded as in appLogin, and the code goes last,
        // unchanged.
        return Api.hostPp + "/im/resetpass?phone=" + phone + "&password=" + Base64.encode(password) + "&code=" + vcode;
    }

    public static String imCreateGroup(int type, String name, String icon, String token) {
        // Name and icon pass through Fn.urlEncode; type stays numeric, and the token comes last.
        return Api.hostPp + "/im/creategroup?type=" + type + "&name=" + Fn.urlEncode(name)+ "&icon=" + Fn.urlEncode(icon) + "&token=" + token;
    }
    public static String imHotGroup(String token) {
        return Api.hostPp + "/im/gethotgroup?token=" + token;
    }
    public static String imGetGroupInfo(int groupId, String token) {
        return Api.hostPp + "/im/getgroupinfo?group_id=" + groupId + "&token=" + token;
    }
    public static String imGetGroupMembers(int groupId, String token) {
        return Api.hostPp + "/im/getgroupmembers?group_id=" + groupId + "&token=" + token;
    }
    public static String imKickGroupMember(int groupId, int roleId, String token) {
        return Api.hostPp + "/im/kickgroupmember?group_id=" + groupId + "&role_id=" + roleId + "&token=" + token;
    }
    public static String imExitGroup(int groupId, int roleId, String token) {
        return Api.hostPp + "/im/exitgroup?group_id=" + groupId + "&role_id=" + roleId + "&token=" + token;
    }
    public static String imGroupJoin(int groupId, String content, String token) {
        // The request text passes through Fn.urlEncode, and the group id is sent as given.
        return Api.hostPp + "/im/requestjoingroup?group_id=" + groupId + "&content=" + Fn.urlEncode(content) + "&token=" + token;
    }
    public static String imGroupJoinAccept(int requestId, int status, String token) {
        // status is an int decided by the caller and appended as given together with the request
        // id.
        return Api.hostPp + "/im/accpectgroupjoinrequest?request_id=" + requestId + "&status=" + status + "&token=" + token;
    }
    public static String imGetGroupJoin(String token) {
        // Without a group id this asks for requests across all of the token's groups; the overload
        // below adds a group_id filter.
        return Api.hostPp + "/im/getjoingrouprequest?token=" + token;
    }
    public static String imGetGroupJoin(int groupId, String token) {
        return Api.hostPp + "/im/getjoingrouprequest?group_id=" + groupId + "&token=" + token;
    }
    public static String imGetMyGroups(String token) {
        return Api.hostPp + "/im/getmygroups?token=" + token;
    }
    public static String imMyGroupMaster(String token) {
        return Api.hostPp + "/im/mygroupmaster?token=" + token;
    }
    public static String imMyGroupMember(String token) {
        return Api.hostPp + "/im/mygroupmember?token=" + token;
    }
    public static String imGetNewGroupMessage(String token) {
        // The no-argument form sends only the token; the overload below adds group_id and role_id
        // to narrow the query.
        return Api.hostPp + "/im/groupchatgetnew?token=" + token;
    }
    public static String imGetNewGroupMessage(int groupId, int roleId,
            String token) {
        return Api.hostPp + "/im/groupchatgetnew?group_id=" + groupId + "&role_id=" + roleId + "&token=" + token;
    }
    public static String imDisbandGroup(int groupId, String token) {
        return Api.hostPp + "/im/disbandgroup?group_id=" + groupId + "&token=" + token;
    }
    public static String imJoinGameGroup(String gameid, String token) {
        // gameid is a string here, appended as given, as in the appGame methods.
        return Api.hostPp + "/im/joingamegroup?gameid=" + gameid + "&token=" + token;
    }

    public static String imCallUser(String token, int uid) {
        return Api.hostPp + "/im/calluser?token=" + token + "&uid=" + uid;
    }
    public static String imBadReport(String token, int roleId, int badRole, int type)  {
        // Sends the reporter's role_id, the reported bad_role and a numeric report type.
        return Api.hostPp + "/im/badreport?token=" + token + "&role_id=" + roleId
                + "&bad_role=" + badRole + "&type=" + type;
    }
    public static String imIsAdmin(String token) {
        // The calls from here to the end send the token together with a uid or role_id, each
        // appended as given.
        return Api.hostPp + "/im/isadmin?token=" + token;
    }
    public static String imKickRole(String token, int roleId) {
        return Api.hostPp + "/im/kickrole?token=" + token + "&role_id=" + roleId;
    }
    public static String imKickUser(String token, int uid) {
        return Api.hostPp + "/im/kickuser?token=" + token + "&uid=" + uid;
    }
    public static String imKickDeviceByRole(String token, int roleId) {
        return Api.hostPp + "/im/kickdevicebyrole?token=" + token + "&role_id=" + roleId;
    }
    public static String imGetUidByRole(String token, int roleId) {
        return Api.hostPp + "/im/getuidbyrole?token=" + token + "&role_id=" + roleId;
    }

}
