package com.calbedor.servlet.acl;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.bookmark.MarkKinds;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.RequestHelper;

/**
 * 个人收藏夹类别删除：MarkKindId 为删除的id串
 */

public class MarkKindDelete extends PersonResourceDelete {

    @Override
    BaseObjs findObjs(User loginUser, RequestHelper request)
            throws WCMException {
        // MarkKindId holds a list of category ids, which is resolved together with the login user.
        // A missing or empty value returns null.
        String idStr = request.getString("MarkKindId");
        if (!CMyString.isEmpty(idStr)) {
            return MarkKinds.findByIds(loginUser, idStr);
        }
        return null;
    }

}
