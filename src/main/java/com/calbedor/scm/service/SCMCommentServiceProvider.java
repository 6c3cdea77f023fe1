/*
 * Exposes account comment operations as service methods that read their inputs from a
 * MethodContext: create, delete, and four paged queries (by micro-content, received, sent,
 * mentions). Each public method runs the same guard first. It fetches the login user, reads
 * AccountId (default 0), loads the Account, and throws WCMException if the account is absent or
 * the user lacks right 44 on it. It then reads the operation's own parameters and delegates to the
 * one ISCMCommentMgr held in a field set by the constructor.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.domain.ISCMCommentMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.Comment;
import com.calbedor.scm.sdk.model.CommentWrapper;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * 
 * 类功能描述：点评功能Service
 */
public class SCMCommentServiceProvider implements ISelfDefinedServiceProvider{
    /**
     * Shared by every public method; assigned once in the constructor and never reassigned here.
     */
    ISCMCommentMgr m_oSCMCommentMgr = null;

    public SCMCommentServiceProvider(){
        // Looked up by the id string "ISCMCommentMgr"; whatever the factory registers under that
        // id must implement ISCMCommentMgr, or this cast fails when the provider is constructed.
        m_oSCMCommentMgr = (ISCMCommentMgr)DreamFactory.createObjectById("ISCMCommentMgr");
    }

    public Comment createComment(MethodContext _oContext)
            throws Throwable {
        // The user is read first because it is needed only for the permission check that follows
        // the account lookup.
        User oCurrUser = getLoginUser();
        //账号Id
        int nAccountId = _oContext.getValue("AccountId", 0);
        // A request without AccountId reaches this lookup with id 0; if that finds no account, the
        // null branch below rejects it.
        Account oCommentAccount = Account.findById(nAccountId);
        // Existence is checked before rights, so hasRight is never given a null account. A missing
        // account reports "账号不存在" rather than a permission error.
        if(oCommentAccount == null){
            throw new WCMException(new StringBuilder("账号不存在！[ID=").append(nAccountId).append("]").toString());
        }else if(!SCMAuthServer.hasRight(oCurrUser, oCommentAccount, 44)){
            throw new WCMException(new StringBuilder("您对此账号没有操作权限！[ID=").append(nAccountId).append("]").toString());
        }
        /*
         * 微内容Id
         */
        String sMicroContentId = _oContext.getValue("MicroContentId");
        /*
         * 评论Id
         */
        String sCommentId = _oContext.getValue("CommentId");
        /*
         * 内容
         */
        String sContent = _oContext.getValue("Content");
        /*
         * 是否是回复评论，默认为false
         */
        boolean bIsReplyComment = _oContext.getValue("isReplyComment",false);
        // isReplyComment defaults to false when absent. The whole parameter map is passed too, so
        // the manager can read inputs beyond the four named here.
        return m_oSCMCommentMgr.createComment(oCommentAccount, sContent, sMicroContentId, sCommentId, bIsReplyComment,_oContext.getParams());
    }

    /**
     * Returns the manager's boolean result unchanged, after the same account-existence and
     * right-44 guard as createComment.
     */
    public boolean destroyComment(MethodContext _oContext) throws Throwable {
        User oCurrUser = getLoginUser();
        //账号Id
        int nAccountId = _oContext.getValue("AccountId", 0);
        Account oDeleteAccount = Account.findById(nAccountId);
        if(oDeleteAccount == null){
            throw new WCMException(new StringBuilder("账号不存在！[ID=").append(nAccountId).append("]").toString());
        }else if(!SCMAuthServer.hasRight(oCurrUser, oDeleteAccount, 44)){
            throw new WCMException(new StringBuilder("您对此账号没有操作权限！[ID=").append(nAccountId).append("]").toString());
        }
        // CommentId is the only input besides the account; it is passed as read, with no check
        // here.
        String sCommentId = _oContext.getValue("CommentId");
        return m_oSCMCommentMgr.destroyComment(oDeleteAccount, sCommentId);
    }

    
    
    /**
     * 按微内容Id分页查询评论
     * @param _oContext : AccountId, MicroContentId, PageIndex, PageSize
     */
    public CommentWrapper queryCommentsByMCId(MethodContext _oContext)
            throws Throwable {
        User oCurrUser = getLoginUser();
        //账号Id
        int nAccountId = _oContext.getValue("AccountId", 0);
        Account oAccountToGetComments = Account.findById(nAccountId);
        if(oAccountToGetComments == null){
            throw new WCMException(new StringBuilder("账号不存在！[ID=").append(nAccountId).append("]").toString());
        }else if(!SCMAuthServer.hasRight(oCurrUser, oAccountToGetComments, 44)){
            throw new WCMException(new StringBuilder("您对此账号没有操作权限！[ID=").append(nAccountId).append("]").toString());
        }
        // PageIndex defaults to 1 and PageSize to 10. A request with only AccountId and
        // MicroContentId therefore asks for the first ten comments. Neither value is range-checked
        // here.
        int nPageIndex = _oContext.getValue("PageIndex", 1);
        int nPageSize = _oContext.getValue("PageSize", 10);
        String sMicroContentId = _oContext.getValue("MicroContentId");
        // The raw parameter map goes along with the explicit arguments, as in every query method.
        return  m_oSCMCommentMgr.queryCommentsByMCId(oAccountToGetComments, sMicroContentId, nPageIndex, nPageSize, _oContext.getParams());
    }

    /**
     * 分页查询账号收到的评论
     * @param _oContext : AccountId, PageIndex, PageSize
     */
    public CommentWrapper queryCommentsToMe(MethodContext _oContext)
            throws Throwable {
        // Same guard as queryCommentsByMCId; only the final manager call differs.
        User oCurrUser = getLoginUser();
        //账号Id
        int nAccountId = _oContext.getValue("AccountId", 0);
        Account oAccountToGetComments = Account.findById(nAccountId);
        if(oAccountToGetComments == null){
            throw new WCMException(new StringBuilder("账号不存在！[ID=").append(nAccountId).append("]").toString());
        }else if(!SCMAuthServer.hasRight(oCurrUser, oAccountToGetComments, 44)){
            throw new WCMException(new StringBuilder("您对此账号没有操作权限！[ID=").append(nAccountId).append("]").toString());
        }
        // Same paging defaults as the micro-content query, page 1 of size 10.
        int nPageIndex = _oContext.getValue("PageIndex", 1);
        int nPageSize = _oContext.getValue("PageSize", 10);
        return m_oSCMCommentMgr.queryCommentsToMe(oAccountToGetComments, nPageIndex, nPageSize, _oContext.getParams());
    }

    /**
     * 分页查询账号发出的评论
     * @param _oContext : AccountId, PageIndex, PageSize
     */
    public CommentWrapper queryCommentsByMe(MethodContext _oContext)
            throws Throwable {
        // Same guard and paging defaults as queryCommentsToMe; this asks the manager for comments
        // the account sent.
        User oCurrUser = getLoginUser();
        //账号Id
        int nAccountId = _oContext.getValue("AccountId", 0);
        Account oAccountToGetComments = Account.findById(nAccountId);
        if(oAccountToGetComments == null){
            throw new WCMException(new StringBuilder("账号不存在！[ID=").append(nAccountId).append("]").toString());
        }else if(!SCMAuthServer.hasRight(oCurrUser, oAccountToGetComments, 44)){
            throw new WCMException(new StringBuilder("您对此账号没有操作权限！[ID=").append(nAccountId).append("]").toString());
        }
        int nPageIndex = _oContext.getValue("PageIndex", 1);
        int nPageSize = _oContext.getValue("PageSize", 10);
        // The manager receives the account, page index, page size and full parameter map in that
        // order.
        return m_oSCMCommentMgr.queryCommentsByMe(oAccountToGetComments, nPageIndex, nPageSize, _oContext.getParams());
    }

    /**
     * 分页查询提到账号的评论
     * @param _oContext : AccountId, PageIndex, PageSize
     */
    public CommentWrapper queryCommentMentions(MethodContext _oContext)
            throws Throwable {
        // Same guard and defaults; this asks for comments that mention the account.
        User oCurrUser = getLoginUser();
        //账号Id
        int nAccountId = _oContext.getValue("AccountId", 0);
        Account oAccountToGetComments = Account.findById(nAccountId);
        if(oAccountToGetComments == null){
            throw new WCMException(new StringBuilder("账号不存在！[ID=").append(nAccountId).append("]").toString());
        }else if(!SCMAuthServer.hasRight(oCurrUser, oAccountToGetComments, 44)){
            throw new WCMException(new StringBuilder("您对此账号没有操作权限！[ID=").append(nAccountId).append("]").toString());
        }
        int nPageIndex = _oContext.getValue("PageIndex", 1);
        int nPageSize = _oContext.getValue("PageSize", 10);
        return m_oSCMCommentMgr.queryCommentMentions(oAccountToGetComments, nPageIndex, nPageSize, _oContext.getParams());
    }
    //获取当前登录用户
    private User getLoginUser(){
        // Each public method calls this before anything else; the returned user is used only in
        // SCMAuthServer.hasRight.
        return ContextHelper.getLoginUser();
    } 
}
