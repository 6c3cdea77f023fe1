/*
 * Accepts a self-registration only when the ObjectXML request parameter converts to a User whose
 * ISDELETED property is 0 (a missing property defaults to 0) and whose status is 0. A failed
 * conversion throws error 20, and the other two cases throw 1105.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NewUserReg extends Acl {

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response) throws WCMException {
        User oUser = User.createNewInstance();
        RequestHelper reqHelper = new RequestHelper(request, response, request.getSession().getServletContext());
        String sObjectXML = reqHelper.getString("ObjectXML");
        User resUser = (User) WCMObjHelper.toWCMObj(sObjectXML, oUser);
        if (resUser == null) {
            throw new WCMException(20, "从ObjectXML转化User对象失败!");
        }
        if (resUser.getPropertyAsInt("ISDELETED", 0) != 0) {
            throw new WCMException(1105, "非法的注册用户!");
        }
        if (resUser.getStatus() != 0) {
            throw new WCMException(1105, "非法的注册用户!");
        }
        return true;
    }

}
