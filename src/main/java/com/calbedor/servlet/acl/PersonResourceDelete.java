/*
 * Base class for delete checks on personal resources. A subclass turns the request into the set of
 * objects to delete. check then allows the delete only when the login user's name equals the
 * cruser property of every non-null object in that set. A null or empty set is allowed, and an
 * anonymous request is refused.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 个人资源删除，只能删除自己创建的资源
 */
public abstract class PersonResourceDelete extends Acl {

    /**
     * 得到资源对象集合
     * @param loginUser 登录用户
     * @param request 页面请求
     * @return 一组需要删除的资源对象集合
     * @throws com.calbedor.infra.common.WCMException
     */
    abstract BaseObjs findObjs(User loginUser, RequestHelper request) throws WCMException;

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        if (null == loginUser) {
            return false;
        }
        RequestHelper rh = new RequestHelper(request, response, request.getSession().getServletContext());
        // The subclass gets the login user so it can scope its lookup; a null result means no ids
        // were sent.
        BaseObjs resourceObjs = findObjs(loginUser, rh);
        if (resourceObjs == null || resourceObjs.isEmpty()) {
            return true;
        }
        String sLoginUserName = loginUser.getName();

        for (int i = 0, nLength = resourceObjs.size(); i < nLength; i++) {
            BaseObj obj = resourceObjs.getAt(i);
            // Null entries are skipped, and a single object created by someone else denies the
            // whole batch, for example ids 3,5 where 5 belongs to another user. The name match is
            // case-sensitive.
            if (obj != null && (!sLoginUserName.equals(obj.getProperty("cruser")))) {
                return false;
            }
        }
        return true;
    }

}
