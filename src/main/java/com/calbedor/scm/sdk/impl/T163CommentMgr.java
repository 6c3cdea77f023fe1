/*
 * Serves one microblog account's comments through the t4j TBlog client: it creates, replies to and
 * deletes comments, and lists the comments of a post, by the account, to the account, and
 * mentioning it. Every listing goes through getCommentsByType, which holds a class-wide lock and
 * calls refreshIfNeed. refreshIfNeed fetches with loadComments and loadCommentsByType, folds new
 * results into the cached list with mergeWrapper, and constructResult then cuts out the requested
 * page. The cache is two static maps shared by all instances, keyed by makeKey on comment type,
 * access token and post id: one holds accumulated comments, the other each entry's refresh time.
 * After a successful remote call, createComment and destroyComment rewrite the refresh time of
 * matching cached entries.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.MicroContent;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.T163ErrorMessage;
import com.calbedor.scm.sdk.util.T163ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import t4j.TBlog;
import t4j.data.Paging;
import t4j.data.Status;

public class T163CommentMgr extends AbstractCommentMgr {

    private static Logger logger = Logger.getLogger(T163CommentMgr.class);

    /**
     * Comment-type codes; each one is the first part of a cache key and selects the TBlog call in
     * loadCommentsByType.
     */
    private final int COMMENTS_OF_MC = 1; /*获取评论列表*/

    private final int COMMENTS_BY_ME = 2; /*获取我的评论列表*/

    private final int COMMENTS_TO_ME = 3; /*获取别人的评论*/

    private final int COMMENTS_MENTIONS = 4; /*获取评论提到我的评论列表*/

    /**
     * Comment lists shared by every instance, keyed by makeKey. refreshIfNeed creates it lazily,
     * so it is null until the first listing. All reads and writes happen inside synchronized
     * (T163CommentMgr.class).
     */
    private static Map<String, CommentWrapper> m_OAuthCommentMap = null;

    /**
     * Time each cache key was last filled, under the same keys and lock as m_OAuthCommentMap;
     * needRefresh compares it against a two-minute limit.
     */
    private static Map<String, CMyDateTime> m_oLastRefreshDate = null;

    private OAuth m_oT163OAuth;

    private TBlog tBlog;

    /**
     * Keeps the OAuth object, because its token is part of every cache key. The client is built
     * once per manager with the token and secret.
     */
    public T163CommentMgr(OAuth _oT163OA) {
        super(_oT163OA);
        m_oT163OAuth = _oT163OA;
        tBlog = new TBlog();
        tBlog.setToken(_oT163OA.getOAuth_token(), _oT163OA.getOAuth_token_secret());
    }

    @Override
    public Comment createComment(String _sContent, String _sMCId, ExtraParams _extraParams)
            throws Exception {
        // An empty or null post id is refused before any remote call; a non-numeric id fails later
        // in Long.parseLong.
        if ((_sMCId == null) || (_sMCId.length() < 1)) {
            throw new NullPointerException("输入的微博ID为空！");
        }
        checkContentLength(_sContent);
        /*回复或转发时判断是否是根微博*/
        Status oStatus = null;
        try {
            // The target post is loaded first only to find out whether it is a root post. SDK
            // failures are converted by T163ErrorMessage, logged, and rethrown.
            oStatus = tBlog.showStatus(Long.parseLong(_sMCId));
        } catch (Exception e) {
            CMyException oCMyException = T163ErrorMessage.getCMyException(e);
            logger.error(oCMyException.getMyMessage());
            throw oCMyException;
        }
        int comment_ori = -1;
        // comment_ori stays -1 for a post that replies to another root; for a root post (root id 0
        // or equal to its own id) it comes from extraParams and defaults to 0.
        if ((oStatus.getRootInReplyToStatusId() == 0)
                || (oStatus.getRootInReplyToStatusId() == oStatus.getId())) {
            comment_ori = _extraParams.getParamAsInt("comment_ori", 0);
        }
        /*调用sdk创建评论*/
        t4j.data.Comment t163Comment = null;
        Status status = null;
        try {
            // Any comment_ori of 0 or more takes the four-argument reply, passing false and the
            // isReplyComment flag. For example, isReplyComment "1" gives true and "0" gives false.
            if (comment_ori >= 0) {
                boolean bIsRepleyComment = false;
                if (_extraParams.getParam("isReplyComment") != null) {
                    bIsRepleyComment = Integer.valueOf(_extraParams.getParamAsString("isReplyComment")) != 0;
                }
                status = tBlog.reply(Long.parseLong(_sMCId), _sContent, false, bIsRepleyComment);
            } else {
                status = tBlog.reply(Long.parseLong(_sMCId), _sContent);
            }
        } catch (Exception e) {
            CMyException oCMyException = T163ErrorMessage.getCMyException(e);
            logger.error(oCMyException.getMyMessage());
            throw oCMyException;
        }
        /*构造Comment对象，并返回*/
        Comment oResult = null;
        try {
            // The result wraps the newly created status, and the post it replies to is fetched
            // again so that it can be attached as the reply content.
            oResult = T163ObjectUtil.constructMicroComment(status, tBlog);
            Long wbid = status.getInReplyToStatusId();
            MicroContent oResult1 = null;
            oResult1 = T163ObjectUtil.constructMicroContent(tBlog.showStatus(wbid), tBlog);
            oResult.setReplyMicroContent(oResult1);
        } catch (Exception _oException) {
            logger.error("创建MicroComment对象抛错！");
            throw new Exception("创建MicroComment对象抛错！", _oException);
        }
        // Runs only after the remote call succeeded. For the by-me entry and the post's entry, if
        // either is cached, its refresh time is stored as now shifted by dateAdd(5, -2), so
        // needRefresh measures the entry's age from that earlier moment.
        synchronized (T163CommentMgr.class) {
            String sKey = makeKey(COMMENTS_BY_ME, m_oT163OAuth.getOAuth_token(), _sMCId);
            if ((m_OAuthCommentMap != null) && (m_OAuthCommentMap.get(sKey) != null)) {
                m_oLastRefreshDate.put(sKey, CMyDateTime.now().dateAdd(5, -2));
            }
            sKey = makeKey(COMMENTS_OF_MC, m_oT163OAuth.getOAuth_token(), _sMCId);
            if ((m_OAuthCommentMap != null) && (m_OAuthCommentMap.get(sKey) != null)) {
                m_oLastRefreshDate.put(sKey, CMyDateTime.now().dateAdd(5, -2));
            }
        }
        return oResult;
    }

    @Override
    public boolean destroyComment(String _sCId) throws Exception {
        // The id is trimmed both here and before parsing, so an id padded with spaces still works.
        if ((_sCId == null) || (_sCId.trim().length() < 1)) {
            throw new NullPointerException("输入的评论ID为空！");
        }
        boolean bool = false;
        Status status = null;
        try {
            status = tBlog.destroy(Long.parseLong(_sCId.trim()));
        } catch (Exception e) {
            CMyException oCMyException = T163ErrorMessage.getCMyException(e);
            logger.error(oCMyException.getMyMessage());
            throw oCMyException;
        }
        // A null status from the SDK returns false and leaves the cache as it was. On success only
        // the by-me entry built with an empty post id is back-dated, the same key getCommentsByMe
        // uses.
        if (status != null) {
            bool = true;
            synchronized (T163CommentMgr.class) {
                String sKey = makeKey(COMMENTS_BY_ME, m_oT163OAuth.getOAuth_token(), null);
                if ((m_OAuthCommentMap != null) && (m_OAuthCommentMap.get(sKey) != null)) {
                    m_oLastRefreshDate.put(sKey, CMyDateTime.now().dateAdd(5, -2));
                }
            }
        }
        return bool;
    }

    @Override
    public CommentWrapper getCommentMentions(int _nPageIndex, int _nPageSize,
            ExtraParams _extraParams) throws Exception {
        return getCommentsByType(COMMENTS_MENTIONS, null, _nPageIndex, _nPageSize, _extraParams);
    }

    public CommentWrapper getCommentsByMCId(String _sMCId, int _nPageIndex, int _nPageSize,
            ExtraParams _extraParams) throws Exception {
        // Unlike createComment, an empty id here raises WCMException, and CMyString.isEmpty
        // decides what counts as empty.
        if (CMyString.isEmpty(_sMCId)) {
            throw new WCMException(
                    "输入的微博ID为空！");
        }
        return getCommentsByType(COMMENTS_OF_MC, _sMCId, _nPageIndex, _nPageSize, _extraParams);
    }

    @Override
    public CommentWrapper getCommentsByMe(int _nPageIndex, int _nPageSize, ExtraParams _extraParams)
            throws Exception {
        return getCommentsByType(COMMENTS_BY_ME, null, _nPageIndex, _nPageSize, _extraParams);
    }

    @Override
    public CommentWrapper getCommentsToMe(int _nPageIndex, int _nPageSize, ExtraParams _extraParams)
            throws Exception {
        return getCommentsByType(COMMENTS_TO_ME, null, _nPageIndex, _nPageSize, _extraParams);
    }

    @Override
    public Comment replyComment(String _sContent, String _sCId, ExtraParams _extraParams)
            throws Exception {
        // _sCId is used directly as the status id to reply to. The reply content is not attached
        // to the result, unlike in createComment.
        if ((_sCId == null) || (_sCId.length() < 1)) {
            throw new NullPointerException("输入的微博ID为空！");
        }
        checkContentLength(_sContent);
        /*调用sdk创建评论*/
        Comment oResult = null;
        Status status = null;
        try {
            status = tBlog.reply(Long.parseLong(_sCId), _sContent);
        } catch (Exception e) {
            CMyException oCMyException = T163ErrorMessage.getCMyException(e);
            logger.error(oCMyException.getMyMessage());
            throw oCMyException;
        }
        try {
            oResult = T163ObjectUtil.constructMicroComment(status, tBlog);
        } catch (Exception _oException) {
            logger.error("创建MicroComment对象抛错！");
            throw new Exception("创建MicroComment对象抛错！", _oException);
        }
        return oResult;
    }

    private CommentWrapper getCommentsByType(int _nCommentType, String _sMicroContentId,
            int _nPageIndex, int _nPageSize, ExtraParams _extraParams) throws Exception {
        // The whole read, refresh and page cut runs under the class lock, so concurrent listings
        // from any account are serialized and the shared maps are never read half-updated.
        synchronized (T163CommentMgr.class) {
            boolean bRefreshed = refreshIfNeed(_nCommentType, _sMicroContentId, _nPageIndex, _nPageSize,
                    _extraParams); //判断是否要进行拉取
            String sAccessToken = m_oT163OAuth.getOAuth_token();
            String sKey = makeKey(_nCommentType, sAccessToken, _sMicroContentId);
            CommentWrapper commentWrapper = m_OAuthCommentMap.get(sKey);
            // When refreshIfNeed has just loaded data, the page is cut directly from the fresh map
            // entry.
            if (bRefreshed) {
                return constructResult(_nPageIndex, _nPageSize, commentWrapper);
            }
            if ((commentWrapper == null) || (commentWrapper.getComments().size() == 0)) {
                return null;
            }
            // nToIndex is the number of comments needed to fill the requested page. For example,
            // page 3 of size 20 needs 60.
            int nToIndex = _nPageIndex * _nPageSize;
            List<Comment> oCommentsList = commentWrapper.getComments();
            int nListSize = oCommentsList.size();
            if (nListSize >= nToIndex) {
                return constructResult(_nPageIndex, _nPageSize, commentWrapper);
            }
            // The result of this load is paged but is not put back into m_OAuthCommentMap here; a
            // non-empty cached wrapper still changes, because mergeWrapper mutates it in place.
            commentWrapper = loadComments(commentWrapper, _nCommentType, _sMicroContentId, _nPageIndex,
                    _nPageSize, _extraParams);
            return constructResult(_nPageIndex, _nPageSize, commentWrapper);
        }
    }

    private boolean refreshIfNeed(int _nCommentType, String _sMCId, int _nPageIndex,
            int _nPageSize, ExtraParams _extraParams) throws Exception {
        String sAccessToken = m_oT163OAuth.getOAuth_token();
        String sKey = makeKey(_nCommentType, sAccessToken, _sMCId);
        boolean bIsSatisfied = false;
        CommentWrapper oCommentWrapper = null;

        if (m_OAuthCommentMap != null) {
            oCommentWrapper = m_OAuthCommentMap.get(sKey);
        }
        if (oCommentWrapper != null) {
            // The cache is satisfied when it already holds pageIndex*pageSize comments. For
            // example, 40 cached comments satisfy page 2 of 20 but not page 3.
            bIsSatisfied = (oCommentWrapper).getComments().size() >= _nPageIndex * _nPageSize;
        }
        boolean bIsOutdated = needRefresh(_nCommentType, _sMCId);
        // A stale entry is reloaded from scratch, discarding old comments. A fresh but too-short
        // entry is extended by merging into it. Either way the result is stored with the current
        // time and true is returned.
        if ((bIsOutdated) || (!bIsSatisfied)) {
            if ((!bIsOutdated) && (!bIsSatisfied) && (oCommentWrapper != null)) {
                oCommentWrapper = loadComments(oCommentWrapper, _nCommentType, _sMCId, _nPageIndex,
                        _nPageSize, _extraParams);
            } else {
                oCommentWrapper = loadComments(null, _nCommentType, _sMCId, _nPageIndex,
                        _nPageSize, _extraParams);
            }
            if (m_OAuthCommentMap == null) {
                m_OAuthCommentMap = new HashMap<String, CommentWrapper>();
            }
            if (m_oLastRefreshDate == null) {
                m_oLastRefreshDate = new HashMap<String, CMyDateTime>();
            }
            m_OAuthCommentMap.put(sKey, oCommentWrapper);
            m_oLastRefreshDate.put(sKey, CMyDateTime.now());
            return true;
        }
        return false;
    }

    private CommentWrapper loadComments(CommentWrapper _oWrapper, int _nCommentType, String _sMCId,
            int _nPageIndex, int _nPageSize, ExtraParams _extraParams) throws Exception {
        // The page size is limited to 1..70 before any request. A page index below 1 is raised to
        // 1, but only inside this method.
        if ((_nPageSize < 1) || (_nPageSize > 70)) {
            throw new Exception(
                    "页面大小必须在1-70之间");
        }
        if (_nPageIndex < 1) {
            _nPageIndex = 1;
        }
        /*全部有用的评论*/
        CommentWrapper oAllCachedWrapper = _oWrapper;
        /*从接口中获得的最新的评论*/
        CommentWrapper oNewestWrapper = null;
        Paging page = null;
        int nRequestNumber = 0;
        // Everything up to the end of the requested page is requested, with or without a cache.
        nRequestNumber = _nPageIndex * _nPageSize;
        // One more item than the requested count is asked for. For example, page 2 of size 30
        // requests 60 and passes 61 to constructPaging.
        page = T163ObjectUtil.constructPaging(nRequestNumber + 1, null);
        oNewestWrapper = loadCommentsByType(_nCommentType, _sMCId, page);
        // With no usable cache, the fresh list is returned as it is; with an empty fresh list, the
        // cache is kept unchanged.
        if ((oAllCachedWrapper == null) || (oAllCachedWrapper.getComments().size() == 0)) {
            return oNewestWrapper;
        }
        if ((oNewestWrapper == null) || (oNewestWrapper.getComments().size() == 0)) {
            return oAllCachedWrapper;
        }
        // mergeWrapper changes oAllCachedWrapper in place, so its return value is not needed.
        mergeWrapper(oAllCachedWrapper, oNewestWrapper);
        int nSize = oAllCachedWrapper.getComments().size();
        // A merged list of at most 100 comments that covers the request reports a total of 100;
        // otherwise the real size is reported. For example, 45 merged for 40 requested gives 100,
        // 30 gives 30, and 120 gives 120.
        if ((nSize <= 100) && (nSize >= nRequestNumber)) {
            oAllCachedWrapper.setTotalNumber(100);
        } else {
            oAllCachedWrapper.setTotalNumber(nSize);
        }
        return oAllCachedWrapper;
    }

    private CommentWrapper loadCommentsByType(int _nCommentType, String _sMCId, Paging page)
            throws Exception {
        List pCommentlist = null;
        try {
            // A type outside the four codes leaves pCommentlist null, and that null is passed on
            // to constructCommentWrapper. COMMENTS_OF_MC needs a numeric post id.
            switch (_nCommentType) {
                case COMMENTS_MENTIONS:
                    pCommentlist = tBlog.getMentions(page);
                    break;
                case COMMENTS_OF_MC:
                    pCommentlist = tBlog.getComments(Long.parseLong(_sMCId), page);
                    break;
                case COMMENTS_BY_ME:
                    pCommentlist = tBlog.getCommentsByMe(page);
                    break;
                case COMMENTS_TO_ME:
                    pCommentlist = tBlog.getCommentsToMe(page);
                    break;
            }
        } catch (Exception e) {
            CMyException oCMyException = T163ErrorMessage.getCMyException(e);
            logger.error(oCMyException.getMyMessage());
            throw oCMyException;
        }
        /*构造Comment对象，并返回*/
        CommentWrapper oResult = null;
        try {
            oResult = T163ObjectUtil.constructCommentWrapper(pCommentlist, tBlog);
        } catch (Exception _oException) {
            logger.error("创建CommentWrapper对象抛错！");
            throw new Exception("创建CommentWrapper对象抛错！", _oException);
        }
        return oResult;
    }

    private CommentWrapper constructResult(int _nPageIndex, int _nPageSize,
            CommentWrapper commentWrapper) {
        if (commentWrapper == null) {
            return null;
        }
        List<Comment> oCommentsList = commentWrapper.getComments();
        int nNum = oCommentsList.size();
        if ((oCommentsList == null) || (nNum == 0)) {
            return null;
        }
        // Page p spans [(p-1)*size, p*size). For example, page 3 of size 20 is items 40 to 59.
        int nFromIndex = _nPageIndex * _nPageSize - _nPageSize;
        int nToIndex = _nPageIndex * _nPageSize;
        // When the page starts past the end, the last partial page is returned instead. For
        // example, 45 comments with page 4 of 20 yields items 40 to 44, and exactly 40 comments
        // yields an empty page. The total is set to the list size.
        if (nNum <= nFromIndex) {
            nToIndex = nNum;
            nFromIndex = nNum / _nPageSize * _nPageSize;
            commentWrapper.setTotalNumber(nNum);
        }
        if (nNum < nToIndex) {
            nToIndex = nNum;
            commentWrapper.setTotalNumber(nNum);
        }

        // The sublist is taken from a copy, so the returned wrapper shares no list with the cached
        // wrapper. A page index below 1 makes nFromIndex negative, and subList rejects it.
        List<Comment> oAllComments = new ArrayList();
        oAllComments.addAll(oCommentsList);
        List<Comment> oResultComments = oAllComments.subList(nFromIndex, nToIndex);
        CommentWrapper oResultCommentWrapper = new CommentWrapper(oResultComments,
                commentWrapper.getTotalNumber());
        return oResultCommentWrapper;
    }

    /**
     * An entry needs reloading when nothing has been refreshed yet, when its key has no time, or
     * when it is older than 120000 ms (two minutes).
     */
    private boolean needRefresh(int _nCommentType, String _sMCId) {
        if (m_oLastRefreshDate == null) {
            return true;
        }
        String sKey = makeKey(_nCommentType, m_oT163OAuth.getOAuth_token(), _sMCId);
        CMyDateTime oLastRefreshTime = m_oLastRefreshDate.get(sKey);
        if (oLastRefreshTime == null) {
            return true;
        }
        CMyDateTime now = CMyDateTime.now();
        if (now.getTimeInMillis() - oLastRefreshTime.getTimeInMillis() > 120000L) {
            return true;
        }
        return false;
    }

    private CommentWrapper mergeWrapper(CommentWrapper _oCachedWrapper, CommentWrapper _oNewWrapper) {
        if ((_oCachedWrapper == null) || (_oCachedWrapper.getComments().size() == 0)) {
            return _oNewWrapper;
        }
        List<Comment> oCachedComments = _oCachedWrapper.getComments();
        List<Comment> oLatestComments = null;
        if (_oNewWrapper != null) {
            oLatestComments = _oNewWrapper.getComments();
        }
        int index;
        if (oLatestComments != null) {
            /*统计比缓存中最新一条评论更新的评论数*/
            for (index = 0; index < oLatestComments.size() && oLatestComments.get(index).getCreateDate().compareTo(
                    oCachedComments.get(0).getCreateDate()) > 0; index++) {
                ;
            }
            if (index > 0) {
                // The newer comments are prepended. Then any tail of the fresh list beyond the
                // cache's new length is appended. For example, a cache of 20 with 41 fresh
                // comments, 3 of them newer, grows to 23 and then gets fresh items 23 to 40,
                // ending at 41.
                oCachedComments.addAll(0, oLatestComments.subList(0, index));
            }
            if (oCachedComments.size() < oLatestComments.size()) {
                oCachedComments.addAll(oLatestComments.subList(oCachedComments.size(),
                        oLatestComments.size()));
            }
        }
        _oCachedWrapper.setComments(oCachedComments);
        return _oCachedWrapper;
    }

    private String makeKey(int _nCommentType, String _sAccessToken, String _sMCId) {
        // A null post id becomes empty, so keys take the form type_token_. For example,
        // COMMENTS_BY_ME gives "2_" followed by the token and "_".
        if (_sMCId == null) {
            _sMCId = "";
        }
        return new StringBuilder(String.valueOf(_nCommentType)).append("_").append(_sAccessToken).append("_").append(_sMCId).toString();
    }

}
