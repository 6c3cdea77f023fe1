/*
 * Allows an event type add or edit only for a logged-in administrator. A submission whose parsed
 * event type has an empty name is rejected by throwing, not by returning false.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.components.common.calendar.EventType;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 日程事件类型表添加、编辑 Servlet 的权限控制
 */

public class EventTypeAddedit extends Acl
{

    @Override
    protected boolean check( HttpServletRequest request,
            HttpServletResponse response ) throws WCMException
    {
        User loginUser = ContextHelper.getLoginUser();
        // Anonymous requests and non-administrators are refused before the request body is parsed.
        if ( loginUser == null || !loginUser.isAdministrator() ) {
            return false;
        }
        RequestHelper rh = new RequestHelper( request, response,request.getSession().getServletContext() );
        String sObjectXML = rh.getString( "ObjectXML" );
        // The ObjectXML parameter is turned into an EventType object so that its name can be
        // validated before the servlet saves it.
        EventType eventType = (EventType)WCMObjHelper.toWCMObj(
                sObjectXML, loginUser, 0, EventType.class );
        String name = eventType.getName();
        // An empty name throws a WCMException with code 10, so the caller gets an error message
        // instead of a plain denial.
        if ( CMyString.isEmpty( name ) )
        {
            throw new WCMException( 10, "名称为空!" );
        }
        return true;
    }

}
