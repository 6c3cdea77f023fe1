package com.calbedor.servlet.acl;

import com.calbedor.components.common.bookmark.MarkKind;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.presentation.util.RequestHelper;

/**
 * 个人收藏夹类别添加/修改：MarkKindId 为修改的类别id
 */
public class MarkKindEdit extends PersonResourceEdit {

    @Override
    BaseObj findObj(RequestHelper request) throws WCMException {
        // A missing or non-positive MarkKindId means an add, so null is returned and
        // PersonResourceEdit allows it.
        int nExistID = request.getInt("MarkKindId", 0);
        if (nExistID > 0) {
            return MarkKind.findById(nExistID);
        }
        return null;
    }

}
