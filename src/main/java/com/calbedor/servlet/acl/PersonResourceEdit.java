/*
 * Base class for add/edit checks on personal resources. The subclass looks up the existing object
 * from the request, and anonymous requests are refused. check allows the request when there is no
 * existing object, as for an add, or when the login user's name equals that object's cruser
 * property.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.presentation.util.RequestHelper;
import com.calbedor.servlet.Acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 个人资源添加/修改，只有创建者本人才可以修改
 */
public abstract class PersonResourceEdit extends Acl {

    /**
     * 得到资源对象
     * @param request 页面请求
     * @return 需要编辑的资源对象
     * @throws com.calbedor.infra.common.WCMException
     */
    abstract BaseObj findObj(RequestHelper request) throws WCMException;
    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();
        if (null == loginUser) {
            return false;
        }
        RequestHelper rh = new RequestHelper(request, response, request.getSession().getServletContext());
        BaseObj resourceObj = findObj(rh);
        // A null object covers both a new resource and an id that finds nothing, and both are
        // allowed.
        if (resourceObj == null) {
            return true;
        }
        // The user name must match the creator recorded on the object exactly, including case.
        if (loginUser.getName().equals(resourceObj.getProperty("cruser"))) {
            return true;
        }
        return false;
    }

}
