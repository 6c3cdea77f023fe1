/*
 * Looks up the contact group being edited from ContactGrpId so the inherited edit check can
 * compare its creator with the login user.
 */
package com.calbedor.servlet.acl;

import com.calbedor.components.common.address.ContactGrp;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.presentation.util.RequestHelper;

/**
 * 个人联系人组添加/修改服务的权限控制类
 * 参数：ContactGrpId为修改的联系人组id
 */
public class ContactGrpEdit extends PersonResourceEdit {

    @Override
    BaseObj findObj(RequestHelper request) throws WCMException {
        int nExistID = request.getInt("ContactGrpId", 0);
        // An id of 0 or below, including a missing parameter, means a new group, and returning
        // null lets the check pass.
        if (nExistID > 0) {
           return ContactGrp.findById(nExistID);
        }
        return null;
    }

}
