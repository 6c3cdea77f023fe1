/*
 * Rejects a password change whose NewPassword is shorter than eight characters by throwing a
 * WCMException with code 10. It does not look at who is logged in.
 */
package com.calbedor.servlet.acl;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 系统用户密码修改 Servlet 的权限控制
 * 安全策略:密码长度不小于8
 */


public class PasswordReset extends Acl
{

    @Override
    protected boolean check( HttpServletRequest request,
            HttpServletResponse response ) throws WCMException
    {

        RequestHelper rh = new RequestHelper( request, response,request.getSession().getServletContext() );
        String sNewPassword = rh.getString("NewPassword");
        sNewPassword = CMyString.showNull(sNewPassword);
        // Length counts Java chars, so a seven-character value such as abcdefg throws while
        // abcdefgh passes.
        if ( sNewPassword.length() < 8  ) {
            throw new WCMException( 10, "密码长度小于规定值");
        }
        return true;
    }
}
