package com.calbedor.scm.sdk.util;

import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.scm.sdk.model.Favorite;
import com.calbedor.scm.sdk.model.FavoriteWrapper;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.MicroContentWrapper;
import com.calbedor.scm.sdk.model.MicroMessage;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.scm.sdk.model.TencentErrorMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 微博对象与JSON对象的转换
 */

public class TencentObjectUtil {

    private static Logger log = Logger.getLogger(TencentObjectUtil.class);

    public static MicroContent constructMicroContent(String json)
        throws Exception {

        validResult(json, "获取微博");

        JSONObject jsonObject = JSONObject.fromObject(json);
        return constructMicroContent(jsonObject.getJSONObject("data"));
    }

    public static MicroContentWrapper constructMicroContents(String json)
        throws Exception {

        validResult(json, "获取微博");

        JSONObject jsonObject = JSONObject.fromObject(json);
        jsonObject = jsonObject.getJSONObject("data");
        if (jsonObject.isNullObject()) {
            log.warn("获取到的data对象为null。完成的返回值为：" + json);
            return null;
        }

        // 先检查info的返回情况
        String statusesContent = "";
        long totalnumber = -1;
        try {
            // A missing "info" key is treated as a server-side fault and reported as error code 8
            // rather than as an empty page.
            statusesContent = jsonObject.getString("info");
        }
        catch (JSONException e) {
            throw new TencentException(
                8,
                "腾讯服务器内部错误！返回数据出现异常，请您稍后刷新重试！");
        }
        // 再尝试判断totalnumber
        try {
            String totalnum = jsonObject.getString("totalnum");
            if (totalnum != null) {
                totalnumber = Long.parseLong(totalnum);
            }
        }
        catch (Exception e) {
        }

        List<MicroContent> statuses = new ArrayList<MicroContent>();
        MicroContentWrapper wrapper = new MicroContentWrapper(statuses, totalnumber);
        wrapper.setExtraAttribute("hasnext", jsonObject.getInt("hasnext"));
        // getString never yields null for a present key in json-lib; an "info" that is JSON null
        // comes back as the text "null" and yields the empty wrapper.
        if (statusesContent == null || "null".equals(statusesContent)) {
            return wrapper;
        }
        JSONArray jsonArray = jsonObject.getJSONArray("info");
        int index = 0;
        int size = jsonArray.size();
        while (index < size) {
            MicroContent cs = constructMicroContent(jsonArray.getJSONObject(index));
            statuses.add(cs);
            // The last item's id and creation time in seconds become the paging cursor for the
            // next request, e.g. a createDate of 1700000000000 ms yields timestamp "1700000000".
            if (size == index + 1) {
                String lastId = cs.getId();
                String timestamp = Long.toString(cs.getCreateDate().getTime() / 1000);
                wrapper.setExtraAttribute("lastId", lastId);
                wrapper.setExtraAttribute("timestamp", timestamp);
            }
            index++;
        }

        wrapper.setMicroContents(statuses);
        return wrapper;
    }

    /**
     * 对腾讯的请求结果进行统一的错误判断
     * 
     * @param json
     * @param action 行为描述
     * @throws TencentException
     */
    public static void validResult(String json, String action)
        throws TencentException {

        JSONObject jsonObj = JSONObject.fromObject(json);
        // Any nonzero "ret" throws the mapped exception; "action" is not used in the check or the
        // message.
        int statusCode = jsonObj.getInt("ret");
        if (statusCode != 0) {
            int errcode = jsonObj.getInt("errcode");
            String msg = jsonObj.getString("msg");
            throw TencentErrorMessage.getCMyException(statusCode, errcode, msg);
        }
    }

    private static MicroContent constructMicroContent(JSONObject jsonObject) {

        if (jsonObject.isNullObject()) {
            log.warn("要转换的json对象为null");
            return null;
        }

        MicroContent mcontent = new MicroContent();
        mcontent.setId(jsonObject.getString("id"));
        mcontent.setRepostCount(jsonObject.getInt("count"));
        mcontent.setSource(jsonObject.getString("from"));
        mcontent.setCommentCount(jsonObject.getInt("mcount"));
        mcontent.setContent(jsonObject.getString("text"));
        // 处理图片
        // thumbnail_pic/160
        // middle_pic/460
        // original_pic/2000
        String img = jsonObject.getString("image");
        // json-lib renders a JSON null as the text "null", so that string is treated the same as
        // an absent or empty image list and all picture fields are set to "".
        if (img == null || img.length() == 0 || "null".equalsIgnoreCase(img)) {
            mcontent.setBmiddlePic("");
            mcontent.setOriginalPic("");
            mcontent.setThumbnailPic("");
        }
        else {
            JSONArray imageArray = jsonObject.getJSONArray("image");
            int index = 0, size = imageArray.size();
            while (index < size) {
                // Each image entry is a base URL; the suffix picks a size variant: 460 for middle,
                // 2000 for original, 160 for thumbnail.
                String image = imageArray.getString(index);
                mcontent.addBmiddlePic(image + "/460");
                mcontent.addOriginalPic(image + "/2000");
                mcontent.addThumbnailPic(image + "/160");
                index++;
            }
        }

        // 处理时间秒数
        long timestamp = jsonObject.getLong("timestamp");
        mcontent.setExtraAttribute("timestamp", timestamp);
        // The timestamp is in seconds; Date needs milliseconds, e.g. 1700000000 becomes
        // 1700000000000.
        mcontent.setCreateDate(new Date(timestamp * 1000));

        // 处理是否转播或者评论的内容
        int type = jsonObject.getInt("type");

        boolean isRetweeted = false; // 2 为转播
        if (type == 2) {
            isRetweeted = true;
        }
        // 添加被转播或者被回复的微博内容
        MicroContent sourceWeibo = null;
        JSONObject s = jsonObject.getJSONObject("source");
        // The source object is parsed recursively; it is kept only when it has non-empty content,
        // otherwise the retweeted content is cleared to null.
        if (!s.isNullObject()) {
            sourceWeibo = constructMicroContent(jsonObject.getJSONObject("source"));
        }
        mcontent.setRetweeted(isRetweeted); // 表示是否是转播
        if (sourceWeibo != null && !CMyString.isEmpty(sourceWeibo.getContent())) {
            mcontent.setRetweetedMicroContent(sourceWeibo);
        }
        else {
            mcontent.setRetweetedMicroContent(null);
        }

        // 处理作者信息
        MicroUser user = new MicroUser();
        user.setId(jsonObject.getString("openid"));
        user.setName(jsonObject.getString("nick"));
        String head = jsonObject.getString("head");
        // The head is a base URL; "/50" selects the 50-pixel avatar. With no head the user keeps
        // its default head value.
        if (head != null && head.length() > 0) {
            user.setHead(head + "/50");
        }
        mcontent.setUser(user);

        return mcontent;
    }

    public static MicroMessage constructMessage(String json)
        throws Exception {
        validResult(json, "获取未读消息");
        JSONObject jsonObject = JSONObject.fromObject(json);
        JSONObject data = jsonObject.getJSONObject("data");
        if (data.isNullObject()) {
            log.warn("获取到的data对象为null。完成的返回值为：" + json);
            return null;
        }
        MicroMessage mm = new MicroMessage();
        long at = data.getLong("mentions");
        long dm = 0;
        long comment = data.getLong("home");
        // Unread counts are keyed 3 for mentions, 2 for direct messages and 1 for home; direct
        // messages are always reported as 0.
        mm.setUnreadCount(3, at);
        mm.setUnreadCount(2, dm);
        mm.setUnreadCount(1, comment);
        return mm;
    }

    public static FavoriteWrapper constructFavorites(String json, int limit)
        throws Exception {

        // A response reporting a deleted tweet is returned as null before validResult, so it never
        // raises an error.
        if (json.contains("tweet has  been deleted")) {
            return null;
        }

        validResult(json, "获取收藏信息");
        JSONObject jsonObject = JSONObject.fromObject(json);
        JSONObject data = jsonObject.getJSONObject("data");
        return constructFavorites(data, limit);
    }

    private static FavoriteWrapper constructFavorites(JSONObject data,
                                                      int limit)
        throws Exception {

        // data.toString() is "null" when the "data" field is JSON null; such a response yields
        // null rather than an empty wrapper.
        if (data != null && !data.toString().equals("null")) {

            String statusesContent = "";
            FavoriteWrapper fc = null;
            List<Favorite> favorites = new ArrayList<Favorite>();
            long total = 0;

            fc = new FavoriteWrapper(favorites, total);

            // A missing or JSON-null "info" returns an empty wrapper whose total is 0 and which
            // has no hasnext, lastId or timestamp attributes.
            try {
                statusesContent = data.getString("info");
                if (statusesContent == null || statusesContent.equals("null")) {
                    return fc;
                }
            }
            catch (Exception e) {
                return fc;
            }

            statusesContent = data.getString("info");
            total = data.getLong("totalnum");
            fc.setTotalNumber(total);
            int hasnext = data.getInt("hasnext");
            fc.setExtraAttribute("hasnext", hasnext);

            if (statusesContent == null) {
                return fc;
            }

            // "0" is the cursor reported when the list is empty.
            String lastId = "0";
            String timestamp = "0";

            JSONArray jsonArray = data.getJSONArray("info");
            int index = 0;
            int size = jsonArray.size();
            int len = size;
            // hasnext other than 1 marks the last page; the list is then padded to limit, e.g. 3
            // items with limit 20 give a 20-element list whose last 17 entries are null.
            if (hasnext != 1) { // 说明当前已经是最后一页
                len = limit;
            }

            favorites = initFavoriteList(favorites, len);

            while (index < size) {
                Favorite f = constructFavorite(jsonArray.getJSONObject(index));
                // Only indexes 0..size-1 are filled; when len (limit) exceeds size, the trailing
                // slots stay null, so the list length is the page limit, not the item count, on
                // the last page. If limit is smaller than size, set() throws
                // IndexOutOfBoundsException.
                favorites.set(index, f);
                if (size == index + 1) {
                    lastId = f.getMicroContent().getId();
                    timestamp = Long.toString(f.getFavoriteTime().getTime() / 1000);
                }
                index++;
            }

            fc.setFavorites(favorites);
            fc.setExtraAttribute("lastId", lastId);
            fc.setExtraAttribute("timestamp", timestamp);
            return fc;
        }

        return null;
    }

    /**
     * 初始化Favorite列表
     * 
     * @param favorites
     * @param len
     * @return
     */
    private static List<Favorite> initFavoriteList(List<Favorite> favorites,
                                                   int len) {
        if (favorites == null)
            favorites = new ArrayList<Favorite>();
        int i = 0;
        while (i < len) {
            favorites.add(null);
            i++;
        }
        return favorites;
    }

    private static Favorite constructFavorite(JSONObject data) {

        // If data is JSON null this returns null, but getLong below then throws, so a null
        // favorite item is never produced.
        MicroContent mcontent = constructMicroContent(data);

        Favorite f = new Favorite();
        f.setMicroContent(mcontent);
        // The item's own timestamp is used as the favorite time and also as the content's creation
        // date.
        long timestamp = data.getLong("timestamp");
        f.setFavoriteTime(new Date(timestamp * 1000));

        return f;
    }

    /**
     * 构建MicroUser对象
     * 
     * @param json
     * @return
     * @throws Exception
     */
    public static MicroUser constructMicroUser(String json)
        throws Exception {
        // Brief mode skips the ismyidol and ismyfans fields, leaving following and follow-me at
        // MicroUser defaults.
        return constructMicroUser(json, true);
    }

    /**
     * 构建MicroUser对象
     * 
     * @param json
     * @param isbrief 是否只设计了用户的基本信息
     * @return
     * @throws Exception
     */
    public static MicroUser constructMicroUser(String json, boolean isbrief)
        throws Exception {

        validResult(json, "获取用户信息");

        JSONObject jsonObject = JSONObject.fromObject(json);
        jsonObject = jsonObject.getJSONObject("data");
        if (jsonObject.isNullObject()) {
            return null;
        }

        String id = jsonObject.getString("openid");
        String screenName = jsonObject.getString("nick");
        String name = jsonObject.getString("name");
        String head = jsonObject.getString("head");
        String description = jsonObject.getString("introduction");
        int sex = jsonObject.getInt("sex");
        long followersCount = jsonObject.getLong("fansnum");
        long friendsCount = jsonObject.getLong("idolnum");
        long statusesCount = jsonObject.getLong("tweetnum");
        int cityCode = 0;
        String cityCodeStr = jsonObject.getString("city_code");
        // An empty city or province code maps to 0; a non-numeric value throws
        // NumberFormatException.
        if (cityCodeStr != null && cityCodeStr.length() > 0) {
            cityCode = Integer.parseInt(cityCodeStr);
        }
        int provinceCode = 0;
        String provinceCodeStr = jsonObject.getString("province_code");
        if (provinceCodeStr != null && provinceCodeStr.length() > 0) {
            provinceCode = Integer.parseInt(provinceCodeStr);
        }
        String location = jsonObject.getString("location");
        // Either the vip flag or the enterprise flag being non-zero marks the user as VIP.
        boolean isVip = (jsonObject.getInt("isvip") + jsonObject.getInt("isent")) != 0;

        MicroUser mu = new MicroUser();

        mu.setId(id);
        mu.setName(screenName);
        mu.setExtraAttribute("AccountName", name);
        if (head != null && head.length() > 0) {
            mu.setHead(head + "/50");
        }
        mu.setDescription(description);
        // sex 1 means male; every other value, including unknown, is stored as not male.
        mu.setMale(sex == 1);
        mu.setFollowersCount(followersCount);
        mu.setFriendsCount(friendsCount);
        mu.setMicroContentCount(statusesCount);
        mu.setCityCode(cityCode);
        mu.setProvinceCode(provinceCode);
        mu.setLocation(location);
        mu.setVip(isVip);
        // Only full responses are read for these relation flags; getInt throws if they are
        // missing.
        if (!isbrief) {
            int ismyidol = jsonObject.getInt("ismyidol");
            int ismyfans = jsonObject.getInt("ismyfans");
            mu.setFollowing(ismyidol == 1);
            mu.setFollowMe(ismyfans == 1);
        }

        return mu;
    }

    public static CommentWrapper constructComments(String json)
        throws Exception {

        validResult(json, "获取评论");

        // Unlike the content list, comments return an empty wrapper with total 0 rather than null
        // when data is null.
        long totalnum = 0;
        List<Comment> comments = new ArrayList<Comment>();
        CommentWrapper cw = new CommentWrapper(comments, totalnum);
        JSONObject jsonObject = JSONObject.fromObject(json);

        jsonObject = jsonObject.getJSONObject("data");
        if (jsonObject.isNullObject()) {
            log.warn("获取到的data对象为null。完成的返回值为：" + json);
            return cw;
        }

        totalnum = jsonObject.getLong("totalnum");
        cw.setTotalNumber(totalnum);
        int hasnext = jsonObject.getInt("hasnext");
        cw.setExtraAttribute("hasnext", hasnext);

        String statusesContent = null;
        try {
            statusesContent = jsonObject.getString("info");
        }
        catch (NullPointerException e) {
            return cw;
        }
        catch (JSONException e) {
            return cw;
        }
        if (statusesContent == null || "null".equals(statusesContent)) {
            return cw;
        }

        JSONArray jsonArray = jsonObject.getJSONArray("info");
        int index = 0, size = jsonArray.size();
        while (index < size) {
            Comment c = constructComment(jsonArray.getJSONObject(index));
            comments.add(c);
            if (size == index + 1) {
                String lastId = c.getCommentId();
                String timestamp = Long.toString(c.getCreateDate().getTime() / 1000);
                cw.setExtraAttribute("lastId", lastId);
                cw.setExtraAttribute("timestamp", timestamp);
            }
            index++;
        }

        cw.setComments(comments);
        return cw;
    }

    private static Comment constructComment(JSONObject jsonObject) {

        // A comment shares the tweet layout, so it is parsed as content and the source tweet
        // becomes the replied-to content.
        MicroContent mc = constructMicroContent(jsonObject);
        if (mc == null) {
            return null;
        }

        Comment c = new Comment();

        c.setCommentId(mc.getId());
        c.setContent(mc.getContent());
        c.setCreateDate(mc.getCreateDate());

        c.setReplyMicroContent(mc.getRetweetedMicroContent());
        c.setSource(mc.getSource());
        c.setUser(mc.getUser()); // 设置用户

        return c;
    }
}
