/*
 * Builds the list of page operations a user may see, either for one content object or for a set of
 * them. Each method loads the operators for a page key from a customize manager created through
 * the factory. Administrators get that list unfiltered. For anyone else, every operator with a
 * non-negative right index is dropped unless the user holds that right. The two methods differ
 * only in the permission check used.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.wcm.config.PageOperator;
import com.calbedor.wcm.config.PageOperators;
import com.calbedor.wcm.customize.ICustomizeMgr;

public class PageOperatorsForServiceHelper {

    /**
     * 生成指定CMSObj需要显示的操作集
     *
     * @param loginUser 当前登录用户
     * @param strOprKey 当前页面标识
     * @param cmsObj    当前操作对象
     */
    public static PageOperators makeCMSObjOpertators(User loginUser, String strOprKey, CMSObj cmsObj) throws WCMException {
        // The fetched columns include RightIndex, which the filtering loop reads.
        String fetchColumn = "RightIndex, OprName, OprDesc, OprType, OprKey, ISDISPLAY";

        ICustomizeMgr customizeMgr = (ICustomizeMgr) DreamFactory.createObjectById("ICustomizeMgr");
        PageOperators pos = customizeMgr.getPageOpertators(loginUser, strOprKey, new WCMFilter("", "", "", fetchColumn));

        // 管理员用户不需要过滤，直接返回
        if (loginUser.isAdministrator()) {
            // Administrators keep every operator, whatever its right index.
            return pos;
        }

        // Walks backward so removing entry i never shifts entries not yet visited: with three
        // entries, removing index 2 leaves indexes 0 and 1 where they were.
        for (int i = pos.size() - 1; i >= 0; i--) {
            PageOperator po = (PageOperator) pos.getAt(i);
            // Null entries are skipped and stay in the returned list.
            if (po == null) {
                continue;
            }

            // 按照权限过滤和条件逻辑过滤
            int nNeedRight = po.getRightIndex();
            // A negative right index means no right is needed, so the operator is kept without a
            // permission check.
            if (nNeedRight >= 0 && !AuthServer.hasRight(loginUser, cmsObj, nNeedRight)) {
                pos.removeAt(i, false);// 无权限，该操作不显示
            }
        }
        return pos;
    }

    /**
     * 生成指定CMSBaseObjs需要显示的操作集
     *
     * @param loginUser   当前登录用户
     * @param strOprKey   当前页面标识
     * @param cmsBaseObjs 当前操作对象集合
     */
    public static PageOperators makeCMSBaseObjsOpertators(User loginUser, String strOprKey,
                                                          CMSBaseObjs cmsBaseObjs) throws WCMException {
        String fetchColumn = "RightIndex, OprName, OprDesc, OprType, OprKey, ISDISPLAY";

        ICustomizeMgr customizeMgr = (ICustomizeMgr) DreamFactory.createObjectById("ICustomizeMgr");
        PageOperators pos = customizeMgr.getPageOpertators(loginUser, strOprKey, new WCMFilter("", "", "", fetchColumn));

        // 管理员用户不需要过滤，直接返回
        if (loginUser.isAdministrator()) {
            return pos;
        }

        // Iterates backward for the same reason as the single-object version.
        for (int i = pos.size() - 1; i >= 0; i--) {
            PageOperator po = (PageOperator) pos.getAt(i);
            if (po == null) {
                continue;
            }

            // 按照权限过滤和条件逻辑过滤
            int nNeedRight = po.getRightIndex();
            // The right is checked against the whole object set rather than a single object.
            if (nNeedRight >= 0 && !AuthServer.hasRightInObjects(loginUser, cmsBaseObjs, nNeedRight)) {
                pos.removeAt(i, false);// 无权限，该操作不显示
            }
        }
        return pos;
    }
}
