/*
 * Decides whether the login user may delete the batch of content sources given by SourceIds.
 * Administrators pass and anonymous requests are refused. Other users need right 1 on the site of
 * every source found.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.resource.Source;
import com.calbedor.components.wcm.resource.Sources;
import com.calbedor.infra.common.WCMException;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 内容来源删除 Servlet 的权限控制
 * 管理员有权限
 * 当前用户在内容来源所属站点上拥有相应权限
 *
 */

public class SourceDelete extends Acl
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

        String sSourceIds = rh.getString( "SourceIds" );
        Sources sources = Sources.findByIds( loginUser,sSourceIds );
        // When no sources match, there is nothing to guard and the request is allowed.
        if ( sources == null || sources.isEmpty() ) {
            return true;
        }
        int nLength=sources.size();
        for(int i=0;i<nLength;i++)
        {
            Source source = (Source) sources.getAt(i);
            // Null entries are skipped. Any source whose site is missing, or on whose site the
            // user lacks right 1, denies the whole batch; for example, one allowed and one refused
            // source gives false.
            if(source != null ){
            WebSite site = WebSite.findById( source.getPropertyAsInt( "siteid", 0 ) );
            if ( site == null ) {
                return false;
            }
            if( !AuthServer.hasRight( loginUser, site,
                    1 )){
                return false;
            }
            }
        }
        return true;
    }

}
