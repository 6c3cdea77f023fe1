/*
 * Decides whether the login user may add or edit a content source. Administrators pass and
 * anonymous requests are refused. Other users need right 1 on the site named by the siteid
 * property of the source parsed from ObjectXML.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.infra.common.WCMException;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 内容来源添加、编辑  Servlet 的权限控制
 * 管理员有权限
 * 当前用户在内容来源所属站点上拥有相应权限
 *
 */

public class SourceAddEdit extends Acl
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
        String sObjectXML = rh.getString( "ObjectXML" );
        Source source = (Source) WCMObjHelper.toWCMObj(
                sObjectXML, loginUser,0, Source.class );
        // The site is read from the submitted object, not from a stored source, so the check
        // applies to the site the save targets; a missing siteid defaults to 0.
        int nSiteId = source.getPropertyAsInt( "siteid", 0 );
        WebSite site = WebSite.findById( nSiteId );
        // A site id that finds no site is refused.
        if ( site == null ) {
            return false;
        }
        return AuthServer.hasRight( loginUser, site,
                1 );
    }
}
