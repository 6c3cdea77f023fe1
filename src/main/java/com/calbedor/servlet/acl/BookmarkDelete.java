/*
 * Supplies the bookmarks named in the BookMarkIds request parameter to the inherited delete check,
 * which then requires the login user to be the creator of each one.
 */
package com.calbedor.servlet.acl;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.bookmark.BookMarks;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.RequestHelper;

/**
 * 个人收藏夹删除：BookMarkIds 为删除的id串
 */

public class BookmarkDelete extends PersonResourceDelete {

    @Override
    BaseObjs findObjs(User loginUser, RequestHelper request)
            throws WCMException {
        String idStr = request.getString("BookMarkIds");
        // An absent or empty id string yields null, which the inherited check treats as nothing to
        // guard and allows.
        if (!CMyString.isEmpty(idStr)) {
            return BookMarks.findByIds(loginUser, idStr);
        }
        return null;
    }

}
