/*
 * Looks up the contact being edited from ContactId so the inherited edit check can compare its
 * creator with the login user.
 */
package com.calbedor.servlet.acl;

import com.calbedor.components.common.address.Contact;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.presentation.util.RequestHelper;

/**
 * 个人联系人添加/修改服务的权限控制类
 * 参数：ContactId为修改的联系人id
 */
public class ContactEdit extends PersonResourceEdit {


    @Override
    BaseObj findObj(RequestHelper request) throws WCMException {
        int nExistID = request.getInt("ContactId", 0);
        // An id of 0 or below, including a missing parameter, means a new contact, and returning
        // null lets the check pass.
        if (nExistID > 0) {
           return Contact.findById(nExistID);
        }
        return null;
    }

}
