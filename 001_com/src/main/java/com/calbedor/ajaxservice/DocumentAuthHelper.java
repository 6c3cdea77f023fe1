/*
 * Builds a WCMFilter that limits a document query to the documents a login user may browse across
 * a list of sites and channels. makeFilterWithRight checks the user's right with index 34 through
 * AuthServer. When the WITH_DEPT_FILTER setting is on and the CRDEPT column exists, it can also
 * add conditions on WCMChnlDoc.CrDept. It returns null for administrators, an empty filter when
 * nothing needs restricting, or a filter whose where clause placeholders and search values are
 * appended in matching order. The three private helpers each scan the same list, skipping null
 * entries and sites, to decide whether the user has the right on every channel, whether any
 * channel asks for department filtering, and which filter mode applies.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IDepartmentMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

public class DocumentAuthHelper {
    private static Logger logger = Logger.getLogger(DocumentAuthHelper.class);

    public static WCMFilter makeFilterWithRight(User _loginUser,
            BaseObjs _oSitesOrChannels) throws WCMException {
        // Administrators get null instead of a filter, so no condition is built for them at all.
        if (_loginUser.isAdministrator()) {
            return null;
        }
        WCMFilter filterBrowser = new WCMFilter();
        int nRightIndexBrowser = 34;
        // Department filtering is opt-in: only the value "true" of WITH_DEPT_FILTER, in any case,
        // enables it, and the default read is "false".
        boolean bWithDeptFilter = ("true".equalsIgnoreCase(ConfigServer
                .getServer().getSysConfigValue("WITH_DEPT_FILTER", "false")));
        if (DBManager.getDBManager().getFieldInfo("WCMCHNLDOC", "CRDEPT") == null) {
            bWithDeptFilter = false; // 表中没有CRDEPT字段时不做部门过滤
        }
        boolean bIsDepartmentAdmin = false;
        String sLoginUserDeptInfo = null;
        if (bWithDeptFilter) {
            IDepartmentMgr departmentMgr = (IDepartmentMgr) DreamFactory
                    .createObjectById("IDepartmentMgr");
            // The department info string is later bound as the CrDept value, and admin status
            // decides whether the exact-department condition is OR-ed in.
            sLoginUserDeptInfo = departmentMgr.getDepartmentInfo(_loginUser);
            bIsDepartmentAdmin = departmentMgr.isDepartmentAdmin(_loginUser);
        }
        String sQueryDeptDocuments = null;
        String sQueryCurrDeptDocuments = null;
        // When the user has no department info, either because filtering is off or because it came
        // back empty, both query strings stay null.
        if (!CMyString.isEmpty(sLoginUserDeptInfo)) {
            sQueryCurrDeptDocuments = "WCMChnlDoc.CrDept = ?";
            sQueryDeptDocuments = "WCMChnlDoc.CrDept like ?";

            // 部门管理员还可浏览本部门的文档
            if (bIsDepartmentAdmin) {
                // For a department admin the clause becomes "(CrDept = ? or CrDept like ?)", which
                // needs two values bound in that order. For example, department "A01" binds "A01"
                // and then "A01\%".
                sQueryDeptDocuments = "(" + sQueryCurrDeptDocuments + " or "
                        + sQueryDeptDocuments + ")";
            }
        }
        // With a single site or channel, that one object alone decides between "own documents
        // only" and a department limit.
        if (_oSitesOrChannels.size() == 1) {
            BaseChannel oChannelOrSite = (BaseChannel) _oSitesOrChannels
                    .getAt(0);
            // 没有浏览文档的权限时，只能浏览自己的文档。
            if (!AuthServer.hasRight(_loginUser, oChannelOrSite,
                    nRightIndexBrowser)) {
                if (bIsDepartmentAdmin) {
                    // Without the browse right, a department admin also sees documents of the
                    // exact department. Values are bound as user name then department info,
                    // matching the two placeholders.
                    filterBrowser.setWhere("(WCMCHNLDOC.cruser=? or "
                            + sQueryCurrDeptDocuments + ")");
                    filterBrowser.addSearchValues(_loginUser.getName());
                    filterBrowser.addSearchValues(sLoginUserDeptInfo);
                }
                else {
                    filterBrowser.setWhere("WCMCHNLDOC.cruser=?");
                    filterBrowser.addSearchValues(_loginUser.getName());
                }
            } else {
                // With the right, only a department limit can apply, and only when filtering is on
                // and the user has a department. Otherwise the filter stays empty and every
                // document of the object passes.
                if (bWithDeptFilter && !CMyString.isEmpty(sLoginUserDeptInfo)) {
                    filterBrowser.setWhere(sQueryDeptDocuments);

                    // 此处每个部门为一个树节点，且每个部门中有不同级别的多个部门，所以添加一个 LIKE %
                    if (bIsDepartmentAdmin) {
                        filterBrowser.addSearchValues(sLoginUserDeptInfo);
                    }
                    filterBrowser.addSearchValues(sLoginUserDeptInfo + "\\%");
                }
            }
        } else if (_oSitesOrChannels.size() > 1) {
            _oSitesOrChannels.setMaxBufferSize(_oSitesOrChannels.size());
            boolean bHasRightOnAllChannels = hasRightOnAllChannels(_loginUser,
                    _oSitesOrChannels, nRightIndexBrowser);
            boolean bExistsDoDeptFilterChannel = existsDoDeptFilterChannel(_oSitesOrChannels);
            if (bHasRightOnAllChannels && !bExistsDoDeptFilterChannel) { // 如果所有栏目都有权限且都不做部门过滤，就不进行栏目的权限过滤，直接返回
                return filterBrowser;
            }
            // Returns -1 when the list holds no channel, 0 or 1 when it holds exactly one channel
            // without or with department filtering, and 2 as soon as a second channel is seen.
            int nChannelDeptFilterMode = makeChannelFilterMode(_oSitesOrChannels); // 为2时逐个栏目拼接过滤条件
            // One OR term per channel is built when the user lacks the right somewhere or the mode
            // is 2. Each term and its search values are added in the same pass, so placeholders
            // and values stay aligned.
            if (!bHasRightOnAllChannels || nChannelDeptFilterMode == 2) {
                StringBuffer sbBrowserWhere = new StringBuffer();
                // Walks the list from last to first, so the terms and values come out in reverse
                // list order.
                for (int i = _oSitesOrChannels.size() - 1; i >= 0; i--) {
                    BaseChannel oChannelOrSite = (BaseChannel) _oSitesOrChannels
                            .getAt(i);
                    if (oChannelOrSite == null || oChannelOrSite.isSite())
                        continue;
                    Channel channel = (Channel) oChannelOrSite;
                    if (sbBrowserWhere.length() > 0) {
                        sbBrowserWhere.append(" or ");
                    }
                    // A channel with the right yields "(docchannel=? [and department clause])".
                    // For example, channel 5 with department filtering, a non-admin user and
                    // department "A01" adds the LIKE clause with values 5 and "A01\%".
                    if (bHasRightOnAllChannels
                            || AuthServer.hasRight(_loginUser, oChannelOrSite,
                                    nRightIndexBrowser)) {
                        sbBrowserWhere.append("(");
                        sbBrowserWhere.append("WCMCHNLDOC.docchannel=?");
                        filterBrowser.addSearchValues(oChannelOrSite.getId());
                        if (channel.isDoDeptFilter()) {
                            sbBrowserWhere.append(" and ");
                            sbBrowserWhere.append(sQueryDeptDocuments);
                            // 此处每个部门为一个树节点，且每个部门中有不同级别的多个部门，所以添加一个 LIKE
                            // %
                            if (bIsDepartmentAdmin) {
                                filterBrowser
                                        .addSearchValues(sLoginUserDeptInfo);
                            }
                            filterBrowser.addSearchValues(sLoginUserDeptInfo
                                    + "\\%");
                        }
                        sbBrowserWhere.append(")");
                        // Skips the own-documents term built below for channels without the right.
                        continue;
                    }
                    // A channel without the right shows only the user's own documents. For a
                    // department admin on a department-filtered channel, it also shows documents
                    // of the exact department, binding channel id, user name and department info
                    // in that order.
                    sbBrowserWhere.append("(");
                    if (channel.isDoDeptFilter() && bIsDepartmentAdmin) {
                        sbBrowserWhere
                                .append("(WCMCHNLDOC.docchannel=? and (WCMCHNLDOC.cruser=? or "
                                        + sQueryCurrDeptDocuments + "))");
                    }
                    else {
                        sbBrowserWhere
                                .append("(WCMCHNLDOC.docchannel=? and WCMCHNLDOC.cruser=?)");
                    }
                    // 没有浏览文档的权限时，只能浏览自己创建的文档。
                    filterBrowser.addSearchValues(oChannelOrSite.getId());
                    filterBrowser.addSearchValues(_loginUser.getName());
                    if (channel.isDoDeptFilter() && bIsDepartmentAdmin) {
                        filterBrowser.addSearchValues(sLoginUserDeptInfo);
                    }
                    sbBrowserWhere.append(")");
                }
                // If every entry was a site or null, no where clause is set and the returned
                // filter is empty.
                if (sbBrowserWhere.length() > 0) {
                    filterBrowser.setWhere(sbBrowserWhere.toString());
                }
            } else if (nChannelDeptFilterMode == 1) {
                filterBrowser.setWhere(sQueryDeptDocuments);
                // 此处每个部门为一个树节点，且每个部门中有不同级别的多个部门，所以添加一个 LIKE %
                if (bIsDepartmentAdmin) {
                    filterBrowser.addSearchValues(sLoginUserDeptInfo);
                }
                filterBrowser.addSearchValues(sLoginUserDeptInfo + "\\%");
            }
        }
        // 调试时输出调用栈及生成的过滤条件
        if (logger.isDebugEnabled()) {
			// Logs a freshly created Exception at error level so the caller's stack trace is
			// recorded, but only while debug logging is enabled.
			logger.error("who call me!", new Exception());
	    	logger.debug("Filter with auth of ["+_loginUser.getName()+"]\n"+filterBrowser);
	    }
        return filterBrowser;
    }

    /**
     * Stops at the first channel lacking the right. A list holding only sites or nulls yields
     * true.
     */
    private static boolean hasRightOnAllChannels(User _loginUser,
            BaseObjs _oSitesOrChannels, int _nRightIndexBrowser)
            throws WCMException {
        boolean bHasRightOnAllChannels = true;
        for (int i = _oSitesOrChannels.size() - 1; i >= 0; i--) {
            BaseChannel oChannelOrSite = (BaseChannel) _oSitesOrChannels
                    .getAt(i);
            if (oChannelOrSite == null || oChannelOrSite.isSite())
                continue;
            if (!AuthServer.hasRight(_loginUser, oChannelOrSite,
                    _nRightIndexBrowser)) {
                bHasRightOnAllChannels = false;
                break;
            }
        }
        return bHasRightOnAllChannels;
    }

    /**
     * Returns true at the first channel with department filtering; sites and nulls are ignored.
     */
    private static boolean existsDoDeptFilterChannel(BaseObjs _oSitesOrChannels) {
        for (int i = _oSitesOrChannels.size() - 1; i >= 0; i--) {
            BaseChannel oChannelOrSite = (BaseChannel) _oSitesOrChannels
                    .getAt(i);
            if (oChannelOrSite == null || oChannelOrSite.isSite())
                continue;
            Channel channel = (Channel) oChannelOrSite;
            if (channel.isDoDeptFilter()) return true;
        }
        return false;
    }

    private static int makeChannelFilterMode(BaseObjs _oSitesOrChannels) {
        int nChannelFilterMode = -1; // 0为不需要部门过滤;1为需要部门过滤;2为同一列表需要做不同的部门过滤模式;
        for (int i = _oSitesOrChannels.size() - 1; i >= 0; i--) {
            BaseChannel oChannelOrSite = (BaseChannel) _oSitesOrChannels
                    .getAt(i);
            if (oChannelOrSite == null || oChannelOrSite.isSite())
                continue;
            Channel channel = (Channel) oChannelOrSite;
            if (channel.isDoDeptFilter()) {
                // Either branch returns 2 on the second channel found, whatever that channel's
                // flag, so 0 or 1 only survive a list with one channel.
                if (nChannelFilterMode != -1) return 2;
                nChannelFilterMode = 1;
            } else {
                if (nChannelFilterMode != -1) return 2;
                nChannelFilterMode = 0;
            }
        }
        return nChannelFilterMode;
    }
}
