/*
 * Wraps the Tencent Weibo SDK to create, delete and reply to comments and to read four kinds of
 * comment lists: comments on one micro content, comments by the user, comments to the user, and
 * mentions. Reads go through getCommentsByType, which keeps a static cache shared by every
 * instance and keyed by comment type, access token and micro content id. An entry is reloaded from
 * the first page when its stored refresh time is more than 120000 ms old. Otherwise only the
 * missing tail is fetched, starting after the last cached comment. Write methods store a new
 * refresh time for the affected keys in a finally block.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class TencentCommentMgr extends
        AbstractCommentMgr {

    /**
     * Each of these values picks the remote call in loadCommentsByType and forms the first part of
     * the cache key built by makeKey.
     */
    private final int COMMENTS_OF_MC = 1;
    private final int COMMENTS_BY_ME = 2;
    private final int COMMENTS_TO_ME = 3;
    private final int COMMENTS_MENTIONS = 4;
    // tencentAPI对象
    private TAPI m_oTAPI;
    private StatusesAPI m_oStatusesAPI;
    // 用户tencent auth认证
    private OAuthV2 m_oTencentOAuth;

    // 分级缓存，Key=(commentType,accessToken,MCId)->commentWrapper
    private static Map<String, CommentWrapper> m_OAuthCommentMap = null;
    // 存放上次刷新缓存的时间 Key=>Date
    private static Map<String, CMyDateTime> m_oLastRefreshDate = null;

    /**
     * The token secret of the given OAuth is stored as the Tencent openid, and the app key as the
     * client id, so every later API call carries those three values.
     */
    public TencentCommentMgr(OAuth _oAuth) {
        super(_oAuth);

        m_oTAPI = new TAPI("2.a");
        m_oStatusesAPI = new StatusesAPI("2.a");
        m_oTencentOAuth = new OAuthV2();
        // 从令牌中获取相关信息
        m_oTencentOAuth.setAccessToken(_oAuth.getOAuth_token());
        m_oTencentOAuth.setOpenid(_oAuth.getOAuth_token_secret());
        m_oTencentOAuth.setClientId(_oAuth.getAppKey());
    }

    /**
     * Rejects an empty micro content id before any remote call is made. The response is parsed
     * only after validResult returns normally.
     */
    @Override
    public Comment createComment(String _sContent, String _sMicroContentId,
            ExtraParams _oExtraParams) throws Exception {
        checkContentLength(_sContent);
        // 如果微博id为空
        if (_sMicroContentId == null || _sMicroContentId.length() == 0) {
            throw new Exception("\u5fae\u535aId\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // These three ExtraParams values are passed straight to the comment call. _oExtraParams
        // itself is dereferenced, so it must not be null.
        String sIp = _oExtraParams.getParamAsString("IP");
        String sLatitude = _oExtraParams.getParamAsString("lat");
        String sLongitude = _oExtraParams.getParamAsString("long");
        // 返回的是微博Id
        String sResponse = m_oTAPI.comment(m_oTencentOAuth, "json",
                _sContent, sIp, sLongitude, sLatitude,
                _sMicroContentId);

        // The finally block runs even when validResult throws, so the refresh times are rewritten
        // whether or not the comment was accepted.
        try {
            TencentObjectUtil.validResult(sResponse,
                    "\u8bc4\u8bba\u5fae\u535a");
        } finally {
            // 让已有缓存过期，下次读取时重新加载
            String sKey = makeKey(COMMENTS_BY_ME,
                    m_oTencentOAuth.getAccessToken(), _sMicroContentId);
            // The refresh time is only rewritten for keys that already hold a cached wrapper.
            // m_oLastRefreshDate is created together with m_OAuthCommentMap in refreshIfNeed, so a
            // non-null entry here means that map exists too.
            if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(sKey) != null) {
                CMyDateTime oNewRefreshTime = CMyDateTime.now().dateAdd(5, -2);
                m_oLastRefreshDate.put(sKey, oNewRefreshTime);
            }
            sKey = makeKey(COMMENTS_OF_MC, m_oTencentOAuth.getAccessToken(),
                    _sMicroContentId);
            if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(sKey) != null) {
                CMyDateTime oNewRefreshTime = CMyDateTime.now().dateAdd(5, -2);
                m_oLastRefreshDate.put(sKey, oNewRefreshTime);
            }
        }

        // The response is expected to hold a data object with an id and a time field.
        JSONObject jsonObject = JSONObject.fromObject(sResponse);
        jsonObject = jsonObject.getJSONObject("data");
        String sId = jsonObject.getString("id");
        long timeStamp = jsonObject.getLong("time");

        Comment comment = new Comment();
        comment.setCommentId(sId);
        comment.setContent(_sContent);
        // The time field is in seconds and is multiplied by 1000 for Date. For example, a value of
        // 1500 becomes 1500000 ms.
        comment.setCreateDate(new Date(timeStamp * 1000));

        MicroContent oMicroContent = new MicroContent();
        oMicroContent.setId(_sMicroContentId);
        comment.setReplyMicroContent(oMicroContent);

        return comment;
    }

    /**
     * Returns true once validResult has passed. Only the comments-by-me cache entry, whose key has
     * an empty micro content id, gets a new refresh time.
     */
    @Override
    public boolean destroyComment(String commentId) throws Exception {
        if (commentId == null || commentId.length() == 0) {
            throw new Exception("\u8bc4\u8bbaId\u4e0d\u80fd\u4e3a\u7a7a");
        }

        String sResponse = m_oTAPI.del(m_oTencentOAuth, "json",
                commentId);

        try {
            TencentObjectUtil.validResult(sResponse,
                    "\u5220\u9664\u8bc4\u8bba");
        } finally {
            // 让已有缓存过期，下次读取时重新加载
            String sKey = makeKey(COMMENTS_BY_ME,
                    m_oTencentOAuth.getAccessToken(), null);
            if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(sKey) != null) {
                CMyDateTime oNewRefreshTime = CMyDateTime.now().dateAdd(5, -2);
                m_oLastRefreshDate.put(sKey, oNewRefreshTime);
            }
        }
        return true;
    }

    /**
     * The public readers differ only in comment type and in the largest batch size passed down to
     * calculatePageParam. That size decides how many items one remote call asks for when many are
     * missing.
     */
    @Override
    public CommentWrapper getCommentMentions(int _nPageIndex, int _nPageSize, ExtraParams extraParams)
            throws Exception {
        int nMaxPageSize = 70;
        int nCommentType = COMMENTS_MENTIONS;
        return getCommentsByType(nCommentType, null, _nPageIndex, _nPageSize, nMaxPageSize);
    }

    @Override
    public CommentWrapper getCommentsByMCId(String _oMicroContentId,
            int _nPageIndex, int _nPageSize, ExtraParams _oExtraParams)
            throws Exception {
        int nMaxPageSize = 100;
        int nCommentType = COMMENTS_OF_MC;
        return getCommentsByType(nCommentType, _oMicroContentId, _nPageIndex,
                _nPageSize, nMaxPageSize);
    }

    @Override
    public CommentWrapper getCommentsByMe(int _nPageIndex, int _nPageSize, ExtraParams extraParams)
            throws Exception {
        int nMaxPageSize = 200;
        int nCommentType = COMMENTS_BY_ME;
        return getCommentsByType(nCommentType, null, _nPageIndex, _nPageSize, nMaxPageSize);
    }

    @Override
    public CommentWrapper getCommentsToMe(int _nPageIndex, int _nPageSize, ExtraParams extraParams)
            throws Exception {
        int nMaxPageSize = 70;
        int nCommentType = COMMENTS_TO_ME;
        return getCommentsByType(nCommentType, null, _nPageIndex, _nPageSize, nMaxPageSize);
    }

    /**
     * Sends the reply through the same comment call that createComment uses, with the comment id
     * in the target position.
     */
    @Override
    public Comment replyComment(String content, String commentId, ExtraParams extraParams)
            throws Exception {
        checkContentLength(content);
        // 如果评论id为空
        if (commentId == null || commentId.length() == 0) {
            throw new Exception("\u8bc4\u8bbaId\u4e0d\u80fd\u4e3a\u7a7a");
        }

        String sIp = extraParams.getParamAsString("IP");
        String sLatitude = extraParams.getParamAsString("lat");
        String sLongitude = extraParams.getParamAsString("long");
        // 返回的是微博Id
        String sResponse = m_oTAPI.comment(m_oTencentOAuth, "json",
                content, sIp, sLongitude, sLatitude,
                commentId);

        // As in createComment, the finally block rewrites the comments-by-me refresh time whether
        // or not validation passes.
        try {
            TencentObjectUtil
                    .validResult(sResponse, "\u56de\u590d\u8bc4\u8bba");
        } finally {
            // 让已有缓存过期，下次读取时重新加载
            String sKey = makeKey(COMMENTS_BY_ME,
                    m_oTencentOAuth.getAccessToken(), null);
            if (m_OAuthCommentMap != null && m_OAuthCommentMap.get(sKey) != null) {
                CMyDateTime oNewRefreshTime = CMyDateTime.now().dateAdd(5, -2);
                m_oLastRefreshDate.put(sKey, oNewRefreshTime);
            }
        }
        JSONObject jsonObject = JSONObject.fromObject(sResponse);
        jsonObject = jsonObject.getJSONObject("data");
        String sId = jsonObject.getString("id");

        // 返回的实际是一条新的微博，需要再次获取
        TencentMicroContentMgr oMicroContentMgr = new TencentMicroContentMgr(m_oOAuth);
        // The id from the response is looked up again through a micro content manager built from
        // m_oOAuth. The returned content and create date fill the result instead of the local
        // arguments.
        MicroContent oMicroContent = oMicroContentMgr.findById(sId);

        Comment oComment = new Comment();
        oComment.setCommentId(sId);
        oComment.setContent(oMicroContent.getContent());
        oComment.setCreateDate(oMicroContent.getCreateDate());

        // 微博转发的情况下
        MicroContent oReplyContent = oMicroContent.getRetweetedMicroContent();
        // When the fetched item carries a retweeted micro content, that item is copied into a
        // nested Comment as the comment being replied to.
        if (oReplyContent != null) {
            // 被回复的微博

            Comment oReplyComment = new Comment();
            oReplyComment.setCommentId(oReplyContent.getId());
            oReplyComment.setContent(oReplyContent.getContent());
            oReplyComment.setCreateDate(oReplyContent.getCreateDate());

            oComment.setReplyComment(oReplyComment);
        }

        return oComment;
    }

    // //////////////////////////////////////////
    // Private Methods
    // //////////////////////////////////////////
    private CommentWrapper getCommentsByType(int _nCommentType,
            String _sMCId, int _nPageIndex, int _nPageSize,
            int _nMaxPageSize) throws Exception {
        // 页面大小必须在1--70之间。
        if (_nPageSize < 1
                || _nPageSize > 70) {
            // Page size is limited to 1 to 70 for every type, even though the batch sizes passed
            // in go up to 200.
            throw new Exception("\u9875\u9762\u5927\u5c0f\u5fc5\u987b\u57281-70\u4e4b\u95f4");
        }
        // A page index below 1 is treated as the first page.
        if (_nPageIndex < 1) {
            _nPageIndex = 1;
        }

        int nMaxPageSize = _nMaxPageSize;
        // 评论类型
        int nCommentType = _nCommentType;

        // 根据需要去执行刷新操作，判断是否刷新了缓存,刷新后，是从第一页开始。
        boolean bRefreshed = refreshIfNeed(nCommentType, _sMCId, _nPageIndex, _nPageSize, nMaxPageSize);

        String sAccessToken = m_oTencentOAuth.getAccessToken();
        String sKey = makeKey(nCommentType, sAccessToken, _sMCId);
        // Every path through refreshIfNeed leaves both static maps created before this lookup. A
        // missing entry means no wrapper was loaded for this key, and null is returned.
        CommentWrapper commentWrapper = m_OAuthCommentMap.get(sKey);

        if (commentWrapper == null) {
            return null;
        }

        // A fresh load already fetched pageIndex * pageSize items, so the page is cut straight
        // from it.
        if (bRefreshed) {
            return constructResult(_nPageIndex, _nPageSize, commentWrapper);
        }

        // Worked example for page 3 of size 20: items 40 up to 60 are wanted. With a reported
        // total of 55 and 40 cached, only 55 - 40 = 15 more are requested. With a total of 40,
        // nothing is left at index 40 and null is returned.
        int nFromIndex = _nPageIndex * _nPageSize - _nPageSize;
        int nToIndex = _nPageIndex * _nPageSize;
        long lTotalNum = commentWrapper.getTotalNumber();
        List<Comment> comments = commentWrapper.getComments();
        int nListSize = comments.size();
        int nRequestNum = 0;

        if (lTotalNum <= nFromIndex) {
            return null;
        } else {
            if (lTotalNum < nToIndex) {
                nRequestNum = (int) lTotalNum - nListSize;
            } else {
                nRequestNum = nToIndex - nListSize;
            }
        }
        // 如果申请的已存在，直接返回结果
        if (nRequestNum <= 0) {
            // The cache already holds the whole requested range, so no remote call is made.
            return constructResult(_nPageIndex, _nPageSize, commentWrapper);
        }

        // 存在更多数据
        commentWrapper = loadComments(commentWrapper, nCommentType, _sMCId, nRequestNum, _nPageSize, nMaxPageSize);
        // 写进缓存
        m_OAuthCommentMap.put(sKey, commentWrapper);
        // The grown wrapper is written back under the same key, but its refresh time is left as it
        // was.
        return constructResult(_nPageIndex, _nPageSize, commentWrapper);
    }

    /**
     * A null micro content id becomes empty. For example, type 2, token abc and no id give the key
     * 2_abc_.
     */
    private String makeKey(int _nCommentType, String _sAccessToken, String _sMCId) {
        if (_sMCId == null) {
            _sMCId = "";
        }
        return _nCommentType + "_" + _sAccessToken + "_" + _sMCId;
    }

    /**
     * 按需刷新。如果无需刷新，直接返回false
     */
    private boolean refreshIfNeed(int _nCommentType, String _sMCId,
            int _nPageIndex, int _nPageSize, int _nMaxPageSize)
            throws Exception {
        // When a reload is due, it always starts from an empty wrapper and asks for every item up
        // to the end of the requested page.
        if (!needRefresh(_nCommentType, _sMCId)) {
            return false;
        }

        // For example, page 3 of size 20 loads 60 items. For mentions, whose batch limit is 70,
        // this is one call asking for 60.
        int nRequestNum = _nPageIndex * _nPageSize;

        CommentWrapper commentWrapper = loadComments(null,
                _nCommentType, _sMCId, nRequestNum, _nPageSize, _nMaxPageSize);

        // Both static maps are created lazily here and nowhere else. The new wrapper replaces any
        // older one, and its key is stamped with the current time.
        if (m_OAuthCommentMap == null) {
            m_OAuthCommentMap = new HashMap<String, CommentWrapper>();
        }
        if (m_oLastRefreshDate == null) {
            m_oLastRefreshDate = new HashMap<String, CMyDateTime>();
        }

        String sAccessToken = m_oTencentOAuth.getAccessToken();
        String sKey = makeKey(_nCommentType, sAccessToken, _sMCId);
        m_OAuthCommentMap.put(sKey, commentWrapper);
        m_oLastRefreshDate.put(sKey, CMyDateTime.now());

        return true;
    }

    /**
     * Returns true when no refresh has ever been recorded, when this key has no stored time, or
     * when the stored time is more than 120000 ms before now.
     */
    private boolean needRefresh(int _nCommentType, String _sMCId) {
        // 还没有任何刷新记录
        if (null == m_oLastRefreshDate) {
            return true;
        }

        String sKey = makeKey(_nCommentType, m_oTencentOAuth.getAccessToken(), _sMCId);
        CMyDateTime oLastRefreshTime = (CMyDateTime) m_oLastRefreshDate
                .get(sKey);
        if (oLastRefreshTime == null) {
            return true;
        }

        CMyDateTime now = CMyDateTime.now();
        // 已经超过了2分钟
        if ((now.getTimeInMillis() - oLastRefreshTime.getTimeInMillis()) > 120000L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches _nRequestNum more comments in batches and appends them to _oCommentWrapper, or
     * builds a new wrapper when it is null. The result can be null when the first batch returns
     * nothing and no wrapper was passed in.
     */
    private CommentWrapper loadComments(CommentWrapper _oCommentWrapper, int _nCommentType, String _sMCId, int _nRequestNum,
            int _nPageSize, int _nMaxPageSize) throws Exception {
        // The result holds the number of calls and the batch size.
        int[] nPageParams = calculatePageParam(_nRequestNum,
                _nPageSize, _nMaxPageSize);
        int nPageNum = nPageParams[0];
        int nPageSize = nPageParams[1];

        String sReqnum = Integer.toString(nPageSize);

        // lastId默认值为0；
        String sLastId = "0";
        String sPageTime = "0";
        // For timeline types, paging continues from the id and the time in seconds of the last
        // cached comment. The first load uses 0 for both.
        if (_nCommentType != COMMENTS_OF_MC) {
            // 其他的评论结果，直接从历史结果中取最后一条作为翻页起点
            if (_oCommentWrapper != null) {
                List<Comment> comments = _oCommentWrapper.getComments();
                int nListSize = comments.size();
                if (nListSize > 0) {
                    Comment lastComment = (Comment) comments
                            .get(nListSize - 1);
                    sLastId = (String) lastComment.getCommentId();
                    sPageTime = Long.toString((lastComment.getCreateDate().getTime() / 1000));
                }
            }
        } else {
            // 微博的评论，需要进行单独的判断
            String sTempMCId = _sMCId;
            // For comments on one micro content, the last id is the id of the commented item, or
            // of its retweeted original. Only the page time comes from the last cached comment,
            // and the first element is read to find the replied item.
            if (_oCommentWrapper != null) {
                // 同一条微博的评论回复的都是同一条微博，任取一条即可判断
                MicroContent oReplyMC = ((Comment) _oCommentWrapper
                        .getComments().get(0)).getReplyMicroContent();
                List<Comment> cachedComments = _oCommentWrapper.getComments();
                Comment lastCachedComment = (Comment) cachedComments
                        .get(cachedComments.size() - 1);
                sPageTime = Long.toString((lastCachedComment.getCreateDate().getTime() / 1000));
                // 如果是转发微博，则取其对应的原微博。
                if (oReplyMC.isRetweeted()) {
                    sLastId = oReplyMC.getRetweetedMicroContent().getId();
                } else {
                    sLastId = sTempMCId;
                }
            } else {
                // 首次查找的时候
                String sResponse = m_oTAPI.show(m_oTencentOAuth, "json", _sMCId);
                // 如果是转发微博，则取其对应的原微博。
                MicroContent oMicroContent = TencentObjectUtil.constructMicroContent(sResponse);
                // On a first load, the micro content is fetched with show to learn whether it is a
                // retweet.
                if (oMicroContent.isRetweeted()) {
                    sLastId = oMicroContent.getRetweetedMicroContent().getId();
                } else {
                    sLastId = sTempMCId;
                }
            }
        }

        // 默认从首页开始查找
        String sPageFlag = "1";
        // 逐页加载，直到没有下一页为止
        // 这个方法可能返回null
        CommentWrapper allCommentWrapper = _oCommentWrapper;
        // Stops early when a batch is null or its hasnext flag reports no next page. A missing
        // flag defaults to 1, which also stops the loop.
        for (int i = 1; i <= nPageNum; i++) {
            CommentWrapper tempCommentWrapper = loadCommentsByType(_nCommentType, _sMCId, sPageFlag, sReqnum, sPageTime, sLastId);
            // 没有返回结果时停止加载
            if (tempCommentWrapper == null) {
                break;
            }
            // 合并评论结果
            if (allCommentWrapper == null) {
                // The first non-null batch becomes the result. Later batches are appended to its
                // comment list, and the total number is overwritten with the latest batch's value.
                allCommentWrapper = tempCommentWrapper;
            } else {
                // 汇总结果
                List<Comment> allComments = allCommentWrapper.getComments();
                List<Comment> tempComments = tempCommentWrapper.getComments();

                allComments.addAll(tempComments);
                allCommentWrapper.setComments(allComments);
                allCommentWrapper.setTotalNumber(tempCommentWrapper.getTotalNumber());
            }
            int nHasNext = tempCommentWrapper.getExtraAttributeAsInt("hasnext", 1);
            allCommentWrapper.setExtraAttribute("hasnext", nHasNext);
            // 更新翻页信息

            sPageTime = tempCommentWrapper.getExtraAttributeAsString("timestamp");
            // The page time is advanced from every batch. The last id is only advanced for
            // timeline types, because comments on one micro content keep the commented item's id.
            if (_nCommentType != COMMENTS_OF_MC) {
                sLastId = tempCommentWrapper.getExtraAttributeAsString("lastId");
            }
            // hasnext是否还有下一页（0-表示有, 1-表示没有）
            if (nHasNext == 1) {
                break;
            }

        }
        // The hasnext attribute on the result reflects the last batch that was read.
        return allCommentWrapper;
    }

    /**
     * COMMENTS_OF_MC requires a non-empty micro content id. Any other unknown type leaves the
     * response empty before it is parsed.
     */
    private CommentWrapper loadCommentsByType(int _nCommentType,
            String _sMCId, String _sPageFlag, String _sReqnum, String _sPageTime, String _sLastId) throws Exception {
        if (_nCommentType == COMMENTS_OF_MC) {
            if (_sMCId == null || _sMCId.length() == 0) {
                throw new Exception("\u83b7\u53d6\u5fae\u535a\u7684\u8bc4\u8bba\u65f6\uff0c\u5fc5\u987b\u4f20\u5165\u5fae\u535aId");
            }
        }
        String sResponse = "";
        String sRequestType = "64";

        // 调用腾讯的API，获取数据
        switch (_nCommentType) {
        case COMMENTS_BY_ME:

            sResponse = m_oStatusesAPI.broadcastTimeline(m_oTencentOAuth, "json",
                    _sPageFlag, _sPageTime, _sReqnum, _sLastId, sRequestType, "0");
            break;
        // Mentions and comments to the user make the same remote call but are cached under
        // different keys.
        case COMMENTS_MENTIONS:
        case COMMENTS_TO_ME:
            sResponse = m_oStatusesAPI.mentionsTimeline(m_oTencentOAuth, "json",
                    _sPageFlag, _sPageTime, _sReqnum, _sLastId, sRequestType, "0");
            break;
        case COMMENTS_OF_MC:
            // 获取一条微博的所有评论
            String sFlag = "1";
            sResponse = m_oTAPI.reList(m_oTencentOAuth, "json",
                    sFlag, _sLastId, _sPageFlag, _sPageTime, _sReqnum, _sMCId);
            break;
        }

        CommentWrapper commentWrapper = TencentObjectUtil.constructComments(sResponse);
        return commentWrapper;
    }

    /**
     * 注意，返回的应该是一个数组，第一个参数是页数，第二个参数是页面大小。
     */
    private int[] calculatePageParam(int _nRequestNum, int _nPageSize, int _nMaxPageSize) {
        // When the request fits in one batch, one call asks for exactly that many.
        int nPageNum = 0;
        int nPageSize = _nPageSize;
        int nRequestNum = _nRequestNum;

        // 计算
        if (nRequestNum <= _nMaxPageSize) {
            nPageNum = 1;
            nPageSize = nRequestNum;
        } else {
            // Otherwise calls are made at the full batch size, plus one more for any remainder.
            // For example, 150 items with a batch size of 70 give 150 / 70 = 2 calls, and the
            // remainder of 10 adds a third call of size 70.
            nPageNum = nRequestNum / _nMaxPageSize;
            nPageSize = _nMaxPageSize;

            // 多余的一页
            int nLastPageNum = nRequestNum % _nMaxPageSize;
            if (nLastPageNum > 0) {
                nPageNum++;
            }
        }

        int[] pageParam = { nPageNum, nPageSize };
        return pageParam;
    }

    /**
     * Returns null for a null wrapper, an empty list, or a page that starts at or beyond the list
     * size.
     */
    private CommentWrapper constructResult(int _nPageIndex, int _nPageSize, CommentWrapper _oCommentWrapper) {
        if (_oCommentWrapper == null) {
            return null;
        }
        List<Comment> oComments = _oCommentWrapper.getComments();
        // 通过第nPageIndex页的位置，判断是否查的到。
        int nNum = oComments.size();
        // For example, with 45 cached items, page 3 of size 20 gives indices 40 to 60. That is
        // clipped to 45, so 5 items are returned, while page 4 starts at 60 and returns null.
        int nFromIndex = _nPageIndex * _nPageSize - _nPageSize;
        if (oComments == null || nNum == 0 || nNum <= nFromIndex) {
            return null;
        }

        int nToIndex = _nPageIndex * _nPageSize;
        if (nNum < nToIndex) {
            nToIndex = nNum;
        }

        // 复制并截取一份结果
        List<Comment> oNewComments = new ArrayList<Comment>();
        // The page is cut from a new ArrayList, so later appends to the cached list do not change
        // the returned view.
        oNewComments.addAll(oComments);
        oNewComments = oNewComments.subList(nFromIndex, nToIndex);

        // The result keeps the cached total number and the cached extra attributes, such as
        // hasnext, rather than values for this page only.
        CommentWrapper oResultCommentWrapper = new CommentWrapper(oNewComments, _oCommentWrapper.getTotalNumber());

        oResultCommentWrapper.setExtraAttributes(_oCommentWrapper.getExtraAttributes());
        return oResultCommentWrapper;
    }
}
