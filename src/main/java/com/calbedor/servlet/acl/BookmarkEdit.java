/*
 * Looks up the bookmark being edited from BookMarkId so the inherited edit check can compare its
 * creator with the login user.
 */
package com.calbedor.servlet.acl;

import com.calbedor.components.common.bookmark.BookMark;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.presentation.util.RequestHelper;

/**
 * 个人收藏夹添加/修改：BookMarkId 为修改的收藏id
 */
public class BookmarkEdit extends PersonResourceEdit {

    @Override
    BaseObj findObj(RequestHelper request) throws WCMException {
        int nExistID = request.getInt("BookMarkId", 0);
        // An id of 0 or below, including a missing parameter, means a new bookmark, and returning
        // null lets the check pass.
        if (nExistID > 0) {
            return BookMark.findById(nExistID);
        }
        return null;
    }

}
