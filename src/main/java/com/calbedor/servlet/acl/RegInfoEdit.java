/*
 * Lets users save only their own registration details. The submitted ObjectXML is parsed into a
 * User. The request must name the login user both through the UserId parameter and through the
 * user name inside the XML. Email and nickname must also be non-empty, and each failure throws a
 * WCMException rather than returning false.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用户编辑自身注册信息的权限验证
 */
public class RegInfoEdit extends Acl
{

    @Override
    protected boolean check( HttpServletRequest request,
            HttpServletResponse response ) throws WCMException
    {
        User loginUser = ContextHelper.getLoginUser();
        RequestHelper rh = new RequestHelper( request, response,request.getSession().getServletContext() );
        String sObjectXML = rh.getString( "ObjectXML" );
        User user = (User) WCMObjHelper.toWCMObj( sObjectXML, loginUser,
                0, User.class );
        int nUserId = rh.getInt( "UserId", 0 );
        // Both the numeric id and the name, compared ignoring case, must match, so changing either
        // one to another account's value fails with code 1002.
        if(loginUser.getId( ) != nUserId || 
                !loginUser.getName().equalsIgnoreCase(user.getName())){
            throw new WCMException(1002,
                    "不允许修改其它用户的信息!");
        }
        String sEmail = user.getEmail();
        // The required-field checks run only after ownership is confirmed, and each throws code
        // 10.
        if(CMyString.isEmpty(sEmail)){
            throw new WCMException( 10,
                    "email为空!" );
        }
        String sNickName = user.getNickName();
        if(CMyString.isEmpty(sNickName)){
            throw new WCMException( 10,
                    "昵称为空!" );
        }
        return true;
    }

}
