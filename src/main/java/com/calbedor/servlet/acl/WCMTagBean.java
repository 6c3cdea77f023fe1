/*
 * Allows a tag object save only for an administrator, and only when the creator name in the
 * submitted ObjectXML matches the login user's name, ignoring case. Both failures throw a
 * WCMException instead of returning false.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.WCMObjHelper;
import com.calbedor.components.common.publish.persistent.template.TagBean;
import com.calbedor.infra.common.WCMException;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 标签对象的权限控制：仅管理员可操作，且创建者须为当前用户
 */
public class WCMTagBean extends Acl {
    @Override
    protected boolean check(HttpServletRequest request,
                            HttpServletResponse response) throws WCMException {

        User loginUser = ContextHelper.getLoginUser();
        RequestHelper rh = new RequestHelper(request, response,request.getSession().getServletContext());

        String sObjectXML = rh.getString("ObjectXML");
        TagBean tagBean = (TagBean) WCMObjHelper.toWCMObj(sObjectXML, loginUser, 0, TagBean.class);
        if (!loginUser.isAdministrator()) {
            throw new WCMException(1002, "当前用户没有操作权限");
        }
        // This stops an administrator from saving a tag whose creator is set to another user's
        // name; it throws code 10, while the non-administrator case throws 1002.
        if (!loginUser.getName().equalsIgnoreCase(tagBean.getCrUserName())) {
            throw new WCMException(10, "不允许篡改当前用户的用户名!");
        }
        return true;
    }
}
