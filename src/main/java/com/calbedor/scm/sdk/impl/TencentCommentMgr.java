/*
 * Serves comment operations for one Tencent Weibo access token. Posting, replying and deleting go
 * straight to TAPI, while the four listing methods share getCommentsByType, which keeps a
 * per-token, per-type cache of accumulated comments in two static maps shared by all instances. An
 * entry is reloaded from the first page when needRefresh finds it missing or older than
 * REFRESH_INTERVAL; otherwise only the records still missing for the requested page are fetched
 * and appended by loadComments, and constructResult cuts the page out. The write methods overwrite
 * the stored refresh time of affected cached entries with a time shifted by dateAdd, which
 * needRefresh then compares against REFRESH_INTERVAL.
 */
package com.calbedor.scm.sdk.impl;

import com.tencent.weibo.api.StatusesAPI;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.util.TencentObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class TencentCommentMgr extends AbstractCommentMgr {
    /**
     * The four type codes choose the remote call in loadCommentsByType and also form the first
     * part of every cache key built by makeKey.
     */
    private final int COMMENTS_OF_MC = 1; // 某条微博的评论
    private final int COMMENTS_BY_ME = 2; // 我发布的评论
    private final int COMMENTS_TO_ME = 3; // 别人发给我的评论
    private final int COMMENTS_MENTIONS = 4; // “@”`我`的评论

    /**
     * Shared by every instance and every token; makeKey keys keep one token's entries for
     * different types or microcontent ids apart. Both maps are created together under the class
     * lock in refreshIfNeed, the comment map first, so a non-null refresh-time map implies a
     * non-null comment map.
     */
    private static volatile Map<String, CommentWrapper> m_OAuthCommentMap = null; // 评论缓存
    private static volatile Map<String, CMyDateTime> m_oLastRefreshDate = null; // 上次刷新时间

    private TAPI m_oTAPI;
    private StatusesAPI m_oStatusesAPI;
    private OAuthV2 m_oTencentOAuth;

    /**
     * @param p_oOAuth
     *            OAUTH授权信息
     */
    public TencentCommentMgr(OAuth p_oOAuth) {
        super(p_oOAuth);
        m_oTAPI = new TAPI("2.a");
        m_oStatusesAPI = new StatusesAPI("2.a");
        m_oTencentOAuth = new OAuthV2();
        m_oTencentOAuth.setAccessToken(p_oOAuth.getOAuth_token());
        // The token-secret field of the OAuth model carries the openid here.
        m_oTencentOAuth.setOpenid(p_oOAuth.getOAuth_token_secret());
        m_oTencentOAuth.setClientId(p_oOAuth.getAppKey());
    }

    public Comment createComment(String p_szContent, String p_szMicroContentId, ExtraParams p_oParams) throws Exception {
        checkContentLength(p_szContent);
        
        if (null == p_szMicroContentId || p_szMicroContentId.length() == 0)
            throw new Exception("微博Id不能为空");

        // The IP and coordinates are read from the extra params and passed on as given, so
        // p_oParams must not be null.
        String szIP = p_oParams.getParamAsString("IP");
        String szLatitude = p_oParams.getParamAsString("lat");
        String szLongtitude = p_oParams.getParamAsString("long");

        // The target microcontent id goes in the last argument; replyComment makes the same call
        // with a comment id in that place.
        String szCommentResult = m_oTAPI.comment(m_oTencentOAuth, TencentConstant.FORMAT_JSON, p_szContent, szIP, szLongtitude, szLatitude,
                p_szMicroContentId);
        // Cache marking sits in finally so it runs even when validResult throws, leaving the
        // author's own comment list and this microcontent's comment list flagged after any
        // attempt.
        try {
            TencentObjectUtil.validResult(szCommentResult, "评论微博");
        } finally {
            String szKey = makeKey(COMMENTS_BY_ME, m_oTencentOAuth.getAccessToken(), null);
            // Only entries already cached are touched; a missing entry already makes needRefresh
            // report a reload.
            if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(szKey) != null) {
                m_oLastRefreshDate.put(szKey, CMyDateTime.now().dateAdd(5, -2));
            }
            szKey = makeKey(COMMENTS_OF_MC, m_oTencentOAuth.getAccessToken(), p_szMicroContentId);
            if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(szKey) != null) {
                m_oLastRefreshDate.put(szKey, CMyDateTime.now().dateAdd(5, -2));
            }
        }

        // 构建评论对象
        JSONObject json = JSONObject.fromObject(szCommentResult);
        JSONObject data = json.getJSONObject(TencentConstant.DATA_FLAG);
        String szCommentId = data.getString("id");
        // The response time is in seconds and is multiplied by 1000 for Date, so 1300000000
        // becomes 1300000000000 ms.
        long szCommentTime = data.getLong("time");

        Comment comment = new Comment();
        comment.setCommentId(szCommentId);
        comment.setContent(p_szContent);
        comment.setCreateDate(new Date(szCommentTime * 1000));

        // 被回复的微博
        MicroContent microContent = new MicroContent();
        microContent.setId(p_szMicroContentId);
        comment.setReplyMicroContent(microContent);
        return comment;
    }

    public boolean destroyComment(String p_szCommentId) throws Exception {
        if (null == p_szCommentId || p_szCommentId.length() == 0)
            throw new Exception("评论Id不能为空");
        String szResult = m_oTAPI.del(m_oTencentOAuth, TencentConstant.FORMAT_JSON, p_szCommentId);
        try {
            TencentObjectUtil.validResult(szResult, "删除评论");
        } finally {
            // Only the author's own comment list is marked, since the microcontent the deleted
            // comment belonged to is not known from the comment id alone.
            String szKey = makeKey(COMMENTS_BY_ME, m_oTencentOAuth.getAccessToken(), null);
            if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(szKey) != null) {
                m_oLastRefreshDate.put(szKey, CMyDateTime.now().dateAdd(5, -2));
            }
        }
        // A failed deletion surfaces as the exception from validResult, so the method never
        // returns false.
        return true;
    }

    /**
     * Mentions and comments-to-me allow 70 records per request, comments on a microcontent 100 and
     * own comments 200; the page size itself is capped at 70 in getCommentsByType.
     */
    public CommentWrapper getCommentMentions(int p_iPageIndex, int p_iCount, ExtraParams p_oParams) throws Exception {
        return getCommentsByType(COMMENTS_MENTIONS, null, p_iPageIndex, p_iCount, 70);
    }

    public CommentWrapper getCommentsByMCId(String p_szMicroContentId, int p_iPageIndex, int p_iCount, ExtraParams p_oParams) throws Exception {
        return getCommentsByType(COMMENTS_OF_MC, p_szMicroContentId, p_iPageIndex, p_iCount, 100);
    }

    public CommentWrapper getCommentsByMe(int p_iPageIndex, int p_iCount, ExtraParams p_oParams) throws Exception {
        return this.getCommentsByType(COMMENTS_BY_ME, null, p_iPageIndex, p_iCount, 200);
    }

    public CommentWrapper getCommentsToMe(int p_iPageIndex, int p_iCount, ExtraParams p_oParams) throws Exception {
        return this.getCommentsByType(COMMENTS_TO_ME, null, p_iPageIndex, p_iCount, 70);
    }

    public Comment replyComment(String p_szContent, String p_szCommentId, ExtraParams p_oParams) throws Exception {
        checkContentLength(p_szContent);
        if (null == p_szCommentId || p_szCommentId.length() == 0)
            throw new Exception("评论Id不能为空");

        String szIP = p_oParams.getParamAsString("IP");
        String szLatitude = p_oParams.getParamAsString("lat");
        String szLongtitude = p_oParams.getParamAsString("long");

        String szCommentResult = m_oTAPI.comment(m_oTencentOAuth, TencentConstant.FORMAT_JSON, p_szContent, szIP, szLongtitude, szLatitude,
                p_szCommentId);
        try {
            TencentObjectUtil.validResult(szCommentResult, "回复评论");
        } finally {
            // Only the author's own comment list is marked; the microcontent list the replied
            // comment sits in is not known here, so that entry waits for its interval to pass.
            String szKey = makeKey(COMMENTS_BY_ME, m_oTencentOAuth.getAccessToken(), null);
            if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(szKey) != null) {
                m_oLastRefreshDate.put(szKey, CMyDateTime.now().dateAdd(5, -2));
            }
        }

        // 构建评论对象
        JSONObject json = JSONObject.fromObject(szCommentResult);
        JSONObject data = json.getJSONObject(TencentConstant.DATA_FLAG);
        String szCommentId = data.getString("id");
        // The response supplies only the new id, so content and date come from a second lookup
        // that reads the new comment as a microcontent through findById.
        MicroContent microContent = new TencentMicroContentMgr(m_oOAuth).findById(szCommentId);
        Comment comment = new Comment();

        // 回复的评论
        comment.setCommentId(szCommentId);
        comment.setContent(microContent.getContent());
        comment.setCreateDate(microContent.getCreateDate());

        // 被回复评论
        MicroContent repliedMicroContent = microContent.getRetweetedMicroContent();
        if (null != repliedMicroContent) {
            Comment repliedComment = new Comment();
            repliedComment.setCommentId(repliedMicroContent.getId());
            repliedComment.setContent(repliedMicroContent.getContent());
            repliedComment.setCreateDate(repliedMicroContent.getCreateDate());
            comment.setReplyComment(repliedComment);
        }
        return comment;
    }

    /**
     * 获取各类评论
     * 
     * @param p_iType
     *            评论类型
     * @param p_szMicroContentId
     *            微博Id
     * @param p_iPageIndex
     *            起始页
     * @param p_iCount
     *            要获取的记录数
     * @param p_iMaxPerRequest
     *            单次请求最大记录数
     * @return 指定的评论记录集
     * @throws Exception
     */
    private CommentWrapper getCommentsByType(int p_iType, String p_szMicroContentId, int p_iPageIndex, int p_iCount, int p_iMaxPerRequest)
            throws Exception {
        // 1.检查参数
        if (p_iCount < 1 || p_iCount > 70)
            throw new Exception("页面大小必须在1-70之间");
        // Page indexes below 1 are clamped to 1 rather than rejected.
        if (p_iPageIndex < 1)
            p_iPageIndex = 1;

        // 2.如果有必要，进行刷新
        int iMaxPerRequest = p_iMaxPerRequest;
        int iType = p_iType;
        // A refresh reloads pageIndex * count records from the start, so its result already covers
        // the requested page.
        boolean bRefresh = refreshIfNeed(iType, p_szMicroContentId, p_iPageIndex, p_iCount, iMaxPerRequest);

        // 3.返回读取结果
        String szKey = makeKey(iType, m_oTencentOAuth.getAccessToken(), p_szMicroContentId);
        // Either outcome of refreshIfNeed leaves the comment map created: true means it was just
        // created, false means the refresh-time map existed, which is only created after it.
        CommentWrapper result = m_OAuthCommentMap.get(szKey);
        if (null == result)
            return null;
        // A fresh load is sliced directly; the gap calculation below applies only to entries
        // served from the cache.
        if (bRefresh)
            return constructResult(p_iPageIndex, p_iCount, result);

        // Example: page 3 of size 20 gives iFirst 40 and iLast 60; with a total of 55 and 40
        // cached, 15 more are loaded, while with a total of 80 and 60 cached nothing is loaded and
        // the cached slice is returned.
        int iFirst = p_iPageIndex * p_iCount - p_iCount;
        int iLast = p_iPageIndex * p_iCount;
        long lTotal = result.getTotalNumber();
        int iSize = result.getComments().size();
        // The server-reported total bounds paging, so a page starting at or past it returns null
        // without any request.
        if (lTotal <= iFirst)
            return null;

        int iCount2Load = 0;
        if (lTotal < iLast)
            iCount2Load = (int) lTotal - iSize;
        else
            iCount2Load = iLast - iSize;

        if (iCount2Load <= 0)
            return constructResult(p_iPageIndex, p_iCount, result);

        // loadComments appends into the cached wrapper's own list, continuing from its last
        // comment, so the stored entry grows across calls until a full refresh replaces it.
        result = loadComments(result, iType, p_szMicroContentId, iCount2Load, p_iCount, iMaxPerRequest);
        m_OAuthCommentMap.put(szKey, result);
        return constructResult(p_iPageIndex, p_iCount, result);
    }

    /**
     * 构建唯一标识
     * 
     * @param p_iType
     *            主键1
     * @param p_szOAuthToken
     *            主键2
     * @param p_szMicroContent
     *            主键3
     * @return 唯一标识
     */
    private String makeKey(int p_iType, String p_szOAuthToken, String p_szMicroContent) {
        // A null id becomes empty, so list types without a microcontent get keys such as 2_token_
        // while one microcontent's comments get 1_token_id.
        if (null == p_szMicroContent)
            p_szMicroContent = "";
        return p_iType + "_" + p_szOAuthToken + "_" + p_szMicroContent;
    }

    /**
     * 刷新缓存
     * 
     * @param p_iType
     *            评论类型
     * @param p_szMicroContentId
     *            微博Id
     * @param p_iPageIndex
     *            起始页
     * @param p_iCount
     *            要获取的记录数
     * @param p_iMaxPerRequest
     *            单次请求的最大记录数
     * @return 是否刷新
     * @throws Exception
     */
    private boolean refreshIfNeed(int p_iType, String p_szMicroContentId, int p_iPageIndex, int p_iCount, int p_iMaxPerRequest) throws Exception {
        if (!needRefresh(p_iType, p_szMicroContentId))
            return false;

        // The network load runs before the lock is taken; the class lock guards only map creation,
        // not the fetch.
        CommentWrapper result = loadComments(null, p_iType, p_szMicroContentId, p_iPageIndex * p_iCount, p_iCount, p_iMaxPerRequest);

        synchronized (TencentCommentMgr.class) {
            if (null == m_OAuthCommentMap) {
                m_OAuthCommentMap = Collections.synchronizedMap(new HashMap<String, CommentWrapper>());
            }
            if (m_oLastRefreshDate == null) {
                m_oLastRefreshDate = Collections.synchronizedMap(new HashMap<String, CMyDateTime>());
            }
        }
        // Storing the current time restarts the REFRESH_INTERVAL window for this key.
        String szKey = makeKey(p_iType, m_oTencentOAuth.getAccessToken(), p_szMicroContentId);
        m_OAuthCommentMap.put(szKey, result);
        m_oLastRefreshDate.put(szKey, CMyDateTime.now());
        return true;
    }

    /**
     * 判断是否需要刷新
     * 
     * @param p_iType
     *            评论类型
     * @param p_szMicroContentId
     *            微博Id
     * @return 判断是否需要刷新
     */
    private boolean needRefresh(int p_iType, String p_szMicroContentId) {
        // 1.上次刷新时间为空，肯定要刷新
        if (m_oLastRefreshDate == null)
            return true;
        String szKey = makeKey(p_iType, m_oTencentOAuth.getAccessToken(), p_szMicroContentId);
        CMyDateTime oLastRefreshDate = m_oLastRefreshDate.get(szKey);
        if (null == oLastRefreshDate)
            return true;

        // 2.当前时间 - 上次刷新时间如果大于时间间隔，就要刷新
        long iNow = CMyDateTime.now().getTimeInMillis();
        long iBefore = oLastRefreshDate.getTimeInMillis();
        // Refresh is due only when strictly more than REFRESH_INTERVAL milliseconds have passed,
        // so an entry stored exactly 120000 ms ago is still served from the cache.
        if (iNow - iBefore > TencentConstant.REFRESH_INTERVAL)
            return true;
        return false;
    }

    /**
     * 从网络加载
     * 
     * @param p_oOldResult
     *            以前结果
     * @param p_iType
     *            评论类型
     * @param p_szMicroContentId
     *            微博Id
     * @param p_iCount
     *            要获取的数量
     * @param p_iPageSize
     *            每页大小
     * @param p_iMaxPerRequest
     *            单次请求最大记录数
     * @return 评论记录集
     * @throws Exception
     */
    private CommentWrapper loadComments(CommentWrapper p_oOldResult, int p_iType, String p_szMicroContentId, int p_iCount, int p_iPageSize,
            int p_iMaxPerRequest) throws Exception {
        // Example: 150 records with at most 70 per request give 3 requests of 70; 50 records give
        // a single request of 50.
        int[] piParams = calculatePageParam(p_iCount, p_iPageSize, p_iMaxPerRequest);
        int iLoop = piParams[0];
        String szCount = Integer.toString(piParams[1]);

        // Both cursors start at 0 for a load from the top and are replaced only when a previous
        // result is being continued.
        String szId = "0";
        String szTime = "0";

        if (p_iType != COMMENTS_OF_MC) { // 除“某条微博的评论”以外的情况，以已有的最后一条评论作为参考
            if (null != p_oOldResult) {
                List<Comment> oComments = p_oOldResult.getComments();
                int iSize = oComments.size();
                if (iSize > 0) { // 刷新下一页
                    Comment oLastComment = oComments.get(iSize - 1);
                    szId = oLastComment.getCommentId();
                    // The creation time is converted back to seconds for the timestamp cursor.
                    szTime = Long.toString(oLastComment.getCreateDate().getTime() / 1000);
                }
            }
        } else { // 某条微博的评论
            if (null != p_oOldResult) {
                // This branch expects at least one cached comment, as it reads the first and last
                // entries; the id cursor stays on the root microcontent, the original when the
                // commented post is a retweet, and only the time follows the last cached comment.
                MicroContent repliedMC = p_oOldResult.getComments().get(0).getReplyMicroContent();
                List<Comment> oComments = p_oOldResult.getComments();
                szTime = Long.toString(oComments.get(oComments.size() - 1).getCreateDate().getTime() / 1000);
                if (repliedMC.isRetweeted())
                    szId = repliedMC.getRetweetedMicroContent().getId();
                else
                    szId = p_szMicroContentId;
            } else {
                // Without a cached result the microcontent is fetched with show to decide which id
                // its comment list hangs on.
                String szShowResult = m_oTAPI.show(m_oTencentOAuth, TencentConstant.FORMAT_JSON, p_szMicroContentId);
                MicroContent oMicroContent = TencentObjectUtil.constructMicroContent(szShowResult);
                if (oMicroContent.isRetweeted())
                    szId = oMicroContent.getRetweetedMicroContent().getId();
                else
                    szId = p_szMicroContentId;
            }
        }

        String szPageFlag = TencentConstant.NEXT_PAGE_FLAG;
        CommentWrapper oResult = p_oOldResult;
        // Each pass requests one page with the current cursor and ends early when a page comes
        // back null, returning whatever was gathered so far.
        for (int i = 1; i <= iLoop; i++) {
            CommentWrapper temp = loadCommentsByType(p_iType, p_szMicroContentId, szPageFlag, szCount, szTime, szId);
            if (temp == null) {
                return oResult;
            }
            if (oResult == null)
                oResult = temp;
            else {
                List<Comment> oComments = oResult.getComments();
                // For an incremental load this appends into the list held in the cache itself; the
                // total is taken from the newest page.
                oComments.addAll(temp.getComments());
                oResult.setComments(oComments);
                oResult.setTotalNumber(temp.getTotalNumber());
            }
            int iHadNextPage = temp.getExtraAttributeAsInt("hasnext", TencentConstant.HAS_NO_MORE_RECORD);
            oResult.setExtraAttribute("hasnext", iHadNextPage);
            // The next request continues from this page's timestamp; the id cursor moves too,
            // except for one microcontent's comments, where it must remain the root id.
            szTime = temp.getExtraAttributeAsString("timestamp");
            if (p_iType != COMMENTS_OF_MC)
                szId = temp.getExtraAttributeAsString("lastId");
            // HAS_NO_MORE_RECORD is also the default when a page lacks hasnext, so a missing flag
            // ends the loop.
            if (iHadNextPage == TencentConstant.HAS_NO_MORE_RECORD)
                break;
        }
        return oResult;
    }

    /**
     * 根据评论类型读取相应评论
     * 
     * @param p_iType
     *            评论类型
     * @param p_szMicroContentId
     *            微博Id
     * @param p_szPageFlag
     *            页码标记
     * @param p_szCount
     *            本页记录数
     * @param p_szTimestamp
     *            时间戳
     * @param p_szReferId
     *            参考Id
     * @return 评论记录集
     * @throws Exception
     */
    private CommentWrapper loadCommentsByType(int p_iType, String p_szMicroContentId, String p_szPageFlag, String p_szCount, String p_szTimestamp,
            String p_szReferId) throws Exception {
        if (p_iType == COMMENTS_OF_MC && (null == p_szMicroContentId || p_szMicroContentId.length() == 0))
            throw new Exception("获取微博的评论时，必须传入微博Id");

        String szResult = "";
        String szQueryType = "64"; // 查询的微博类型
        switch (p_iType) {
        case COMMENTS_OF_MC:
            szResult = m_oTAPI.reList(m_oTencentOAuth, TencentConstant.FORMAT_JSON, "1", p_szReferId,
                    p_szPageFlag, p_szTimestamp, p_szCount, p_szMicroContentId);
            break;
        case COMMENTS_BY_ME:
            szResult = m_oStatusesAPI.broadcastTimeline(m_oTencentOAuth, TencentConstant.FORMAT_JSON, p_szPageFlag, p_szTimestamp, p_szCount,
                    p_szReferId, szQueryType, "0");
            break;
        // Comments to me and mentions send the same mentionsTimeline request, but their results
        // are cached under different keys.
        case COMMENTS_TO_ME:
        case COMMENTS_MENTIONS:
            szResult = m_oStatusesAPI.mentionsTimeline(m_oTencentOAuth, TencentConstant.FORMAT_JSON, p_szPageFlag, p_szTimestamp, p_szCount,
                    p_szReferId, szQueryType, "0");
            break;
        default:
            break;
        }
        return TencentObjectUtil.constructComments(szResult);
    }

    /**
     * 重新计算读取的页码和每页数量
     * 
     * @param p_iCount
     *            记录总数
     * @param p_iPageSize
     *            每页大小
     * @param p_iMaxPerRequest
     *            单次请求最大记录数
     * @return 请求次数和每页大小
     */
    private int[] calculatePageParam(int p_iCount, int p_iPageSize, int p_iMaxPerRequest) {
        // 1.初始化
        int iLoop = 0;
        int iCount = p_iCount;
        int iPageSize = p_iPageSize;

        // 2.如果单页能容下，直接请求当前页大小数据
        if (iCount <= p_iMaxPerRequest) {
            iLoop = 1;
            iPageSize = iCount;
        } else { // 需要分页
            iLoop = iCount / p_iMaxPerRequest;
            iPageSize = p_iMaxPerRequest;
            if (iCount % p_iMaxPerRequest > 0)
                iLoop++;
        }
        return new int[] { iLoop, iPageSize };
    }

    /**
     * 构建结果
     * 
     * @param p_iPageIndex
     *            当前页码
     * @param p_iCount
     *            当前每页大小
     * @param p_oRealResult
     *            原始的全部结果
     * @return 当前页的结果
     */
    private CommentWrapper constructResult(int p_iPageIndex, int p_iCount, CommentWrapper p_oRealResult) {
        if (null == p_oRealResult)
            return null;
        List<Comment> oComments = p_oRealResult.getComments();
        int iTotalSize = oComments.size();
        // Example: 45 cached comments with page 3 of size 20 give indexes 40 to 45, so five
        // comments; page 4 would start at 60 and returns null.
        int iFirstIndex = p_iPageIndex * p_iCount - p_iCount;
        if (oComments == null || iTotalSize == 0 || iTotalSize <= iFirstIndex)
            return null;

        // 获取页面尺寸
        int iLastIndex = p_iPageIndex * p_iCount;
        if (iTotalSize < iLastIndex)
            iLastIndex = iTotalSize;
        // The page is a subList of a fresh copy, so later appends to the cached list do not
        // disturb the returned view.
        List<Comment> oOutterComments = new ArrayList<Comment>();
        oOutterComments.addAll(oComments);
        oOutterComments = oOutterComments.subList(iFirstIndex, iLastIndex);

        // The total stays the server-reported count rather than the page or cache size, and extra
        // attributes such as hasnext are carried over.
        CommentWrapper pageResult = new CommentWrapper(oOutterComments, p_oRealResult.getTotalNumber());
        pageResult.setExtraAttributes(p_oRealResult.getExtraAttributes());
        return pageResult;
    }
}
