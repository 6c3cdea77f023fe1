/*
 * Decides whether the login user may add or edit a keyword. Administrators always pass, and
 * anonymous requests are refused. Other users need right 1 on the site that owns the keyword. For
 * an edit, that site comes from the stored keyword named by KeywordId; for an add, it comes from
 * the siteId parameter.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.resource.Keyword;
import com.calbedor.infra.common.WCMException;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 关键词添加/编辑 Servlet 的权限控制
 * 管理员有权限
 * 当前用户在关键词所属站点上拥有相应权限
 *
 */

public class KeywordAddEdit extends Acl
{

    @Override
    protected boolean check( HttpServletRequest request,
            HttpServletResponse response ) throws WCMException
    {
        User loginUser = ContextHelper.getLoginUser();
        if ( loginUser == null ) {
            return false;
        }
        if ( loginUser.isAdministrator() ) {
            return true;
        }
        RequestHelper rh = new RequestHelper( request, response,request.getSession().getServletContext() );

        WebSite site = null;
        int nKeywordId = rh.getInt( "KeywordId", 0 );
        int nSiteId = 0;

        if ( nKeywordId > 0 )
        {
            Keyword keyword = Keyword.findById( nKeywordId );
            // A KeywordId that matches no stored keyword is allowed here.
            if ( keyword == null ) {
                return true;
            }
            nSiteId = keyword.getSITEID();
        } else {
            nSiteId = rh.getInt( "siteId", 0 );
        }
        // A site id of 0, from a missing siteId or from a keyword without a site, leaves site
        // null, so the request is denied.
        if(nSiteId != 0){
            site =WebSite.findById( nSiteId );
        }
        if ( site == null ) {
            return false;
        }
        return AuthServer.hasRight( loginUser, site,
                1 );
    }
}
