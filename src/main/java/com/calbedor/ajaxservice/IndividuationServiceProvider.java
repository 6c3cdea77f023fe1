/*
 * Serves AJAX calls on Individuation settings for the logged-in user, who is taken from
 * ContextHelper. It queries settings with a filter, deletes the caller's own entries, and saves
 * new or existing ones. After a save, it keeps CustomSiteCheckedInfo records in line with the
 * checked flag of settings whose ParamName is customSite. save copies request properties onto the
 * entity and persists it, then calls synchronizeCustomSiteCheckInfo, which may drop other users'
 * check records and then adds or removes the caller's own. setIsChecked clears and sets check
 * records from ID lists and can refresh the customSite session attribute. getPageInfo returns the
 * default document page filters as a JSON string.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.individuation.CustomSiteCheckedInfo;
import com.calbedor.components.wcm.individuation.CustomSiteCheckedInfos;
import com.calbedor.components.wcm.individuation.Individuation;
import com.calbedor.components.wcm.individuation.IndividuationMgr;
import com.calbedor.components.wcm.individuation.Individuations;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * 个性化设置的后台服务提供类，提供个性化设置的查询、保存、删除以及自定义站点选中状态的维护
 * 
 */
public class IndividuationServiceProvider implements ISelfDefinedServiceProvider,
        IGlueServiceProvider
{

    /**
     * 查询个人设置数据
     * 
     * @param context
     * @return
     * @throws WCMException
     */
    public Object query(MethodContext context) throws WCMException
    {
        User loginUser = getLoginUser();

        // 业务扩展的过滤器
        WCMFilter filter = new WCMFilter();
        // The query runs with whatever extra filter the calling context carries, so the set of
        // settings returned depends entirely on that filter.
        filter = context.getExtraWCMFilter();

        // 取得所有该用户和系统的设置
        return Individuations.openWCMObjs(loginUser, filter);
    }

    /**
     * 查询个人设置数据
     * 
     * @param context
     * @return
     * @throws WCMException
     */
    public Object queryCustomSite(MethodContext context) throws WCMException
    {
        User loginUser = getLoginUser();

        // 业务扩展的过滤器
        WCMFilter filter = new WCMFilter();

        int userId = -1;
        // The filter is built here from userId only when ParamName is customSite; any other
        // request uses the context's extra filter instead.
        if ("customSite".equals(context.getValue("ParamName")))
        {
            // userId must be present and numeric, or Integer.parseInt throws
            // NumberFormatException; zero or a negative value makes the filter fall back to the
            // logged-in user.
            userId = Integer.parseInt(context.getValue("userId"));
            filter = makeQueryCustomeSiteFillter(userId, loginUser);
        }
        else
            filter = context.getExtraWCMFilter();

        // 取得所有该用户和系统的设置
        return Individuations.openWCMObjs(loginUser, filter);
    }

    /**
     * 获取当前登录用户
     * 
     * @return 当前登录用户对象
     */
    private User getLoginUser()
    {
        return ContextHelper.getLoginUser();
    }

    /**
     * 使用参数过滤器，批量取数据
     * 
     * @param context
     * @return
     * @throws Throwable
     */
    public Object findByIds(MethodContext context) throws Throwable
    {
        return null;
    }

    /**
     * 根据ID取数据
     * 
     * @param context
     * @return
     * @throws Throwable
     */
    public Object findById(MethodContext context) throws Throwable
    {
        return null;
    }

    /**
     * 删除操作
     * 
     * @param context
     * @throws Throwable
     */
    public void delete(MethodContext context) throws Throwable
    {
        // 取得当前登录用户
        User loginUser = getLoginUser();

        // 按照ID取得实体
        Individuations insArray = Individuations.findByIds(loginUser,
                context.getObjectIds());

        // 删除批量的对象
        Individuation ins = null;
        for (int i = 0, size = insArray.size(); i < size; i++)
        {
            // Null entries are skipped, and so is any entry whose UserId differs from the caller's
            // ID. System settings saved with UserId -1 are therefore skipped too, so only the
            // caller's own settings are deleted, silently and without an error for the rest.
            ins = (Individuation) insArray.getAt(i);
            // 判断ID是否有效
            if (ins == null || ins.getUserId() != loginUser.getId())
                continue;
            // 删除个人设置
            ins.delete();
        }
    }

    /**
     * 按照传入的Id和值对实体进行保存操作，并且返回保存对象的ID
     * 
     * @param context
     * @return
     * @throws Throwable
     */
    public int save(MethodContext context) throws Throwable
    {
        // 取得当前登录用户
        User loginUser = getLoginUser();

        // 传入的对象ID
        int objId = context.getObjectId();

        // Defaults to the caller's ID, and a system save overrides it with -1 below. This value is
        // written to the entity even when an existing one is edited, so the entity's owner is
        // reset on every save.
        int userId = loginUser.getId();

        // 系统标识
        boolean isSystem = false;
        Individuation ins = null;

        // 判断是否共享个人设置项，只有管理员才能将其设置为共享

        if (context.getValue("isShared") != null
                && "1".equals(context.getValue("isShared")))
        {
            // Sharing only requires the administrator check; it changes neither userId nor
            // isSystem.
            if (!loginUser.isAdministrator())
                throw new WCMException(
                        I18NMessage
                                .get(
                                        IndividuationServiceProvider.class,
                                        "IndividuationServiceProvider.label4",
                                        "您没有权限共享个性化站点"));
        }
        if (context.getValue("isSystem") != null
                && "1".equals(context.getValue("isSystem")))
        {
            isSystem = true;
            // System settings are stored under UserId -1 rather than the administrator's own ID.
            // If the caller is not an administrator, the exception below stops the save before
            // these values are used.
            userId = -1;
            if (!loginUser.isAdministrator())
                throw new WCMException(
                        I18NMessage
                                .get(
                                        IndividuationServiceProvider.class,
                                        "IndividuationServiceProvider.label4",
                                        "您没有权限设置系统级的个性化配置"));
        }

        // -----------从Context中取得数据
        // 根据指定的对象ID取得现有对象引用,注意这里要先判断用户在这个对象上是否有操作权限
        if (objId == 0)
            // 新建个人设置实体
            ins = new Individuation();
        else
        {
            // 按照ID取得实体引用
            ins = Individuation.findById(objId);
            // A nonzero ObjectId that matches no row is an error, not a create. For a non-system
            // save, an existing entity must belong to the caller. For a system save, that
            // ownership test is skipped because the administrator test above has already passed.
            if (ins == null)
                throw new WCMException(
                        I18NMessage
                                .get(
                                        IndividuationServiceProvider.class,
                                        "IndividuationServiceProvider.label1",
                                        "指定的个性化设置字段不存在![ObjectId=")
                                + context.getObjectId() + "]");
            // 判断用户是否有权限修改该设置，系统的设置只能由管理员来修改
            if (!isSystem && ins.getUserId() != loginUser.getId())
                throw new WCMException(
                        I18NMessage
                                .get(
                                        IndividuationServiceProvider.class,
                                        "IndividuationServiceProvider.label2",
                                        "您没有权限修改这个自定义设置[ParamName=")
                                + ins.getParamName() + ",Id=" + ins.getId()
                                + "]！");
        }

        // 设置样式的用户ID
        ins.setUserId(userId);

        // 操作排除属性
        String[] exceptProperties =
        {
        "ObjectId"
        };

        Individuation wcmObj;
        // A system save also excludes isSystem from the generic property copy, so the request
        // cannot set it that way; a normal save excludes only ObjectId. The cast assumes the
        // helper returns the same Individuation it was given.
        if (isSystem)
        {
            // 不可以设置该实体的用户ID属性
            wcmObj = (Individuation) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,
                    context, ins, new String[]
                    {
                            "ObjectId", "isSystem"
                    });
        }
        else
            // 设置相关的属性值,排除ObjectId属性(需要单独处理)
            wcmObj = (Individuation) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,
                    context, ins, exceptProperties);
        // 保存到数据库
        wcmObj.save(loginUser);

        // 如果参数名等于customSite，则保存该用户已检查的customSite参数
        if (wcmObj.getParamName().equals("customSite"))
            synchronizeCustomSiteCheckInfo(wcmObj, loginUser);

        // 返回保存对象的ID
        return wcmObj.getId();
    }

    /**
     * 返回文档页面的过滤器选项（JSON格式）
     * 
     * @param context
     * @return
     * @throws Throwable
     */
    public String getPageInfo(MethodContext context) throws Throwable
    {
        // objType defaults to Document.OBJ_TYPE when absent; any other type reaches the default
        // branch and throws.
        int objType = context.getValue("objType", Document.OBJ_TYPE);
        {
            switch (objType)
            {
                case Document.OBJ_TYPE:
                    String[][] FILTERS_DOCUMENTS_DEFAULT = ServiceConstants.FILTERS_DOCUMENTS_DEFAULT;
                    // 所有文档过滤器
                    StringBuffer json = new StringBuffer(
                            "{PageFilters : [");
                    // Each row of FILTERS_DOCUMENTS_DEFAULT gives a description in column 0,
                    // written inside quotes, and a value in column 1, written raw. For example,
                    // rows {a,1} and {b,2} produce {PageFilters : [{desc : 'a', value : 1},{desc :
                    // 'b', value : 2}]}.
                    for (int i = 0; i < FILTERS_DOCUMENTS_DEFAULT.length; i++)
                    {
                        json.append("{desc : '" + FILTERS_DOCUMENTS_DEFAULT[i][0]
                                + "', value : " + FILTERS_DOCUMENTS_DEFAULT[i][1]
                                + "}");
                        // A comma is written between items only, never after the last one.
                        if (i + 1 < FILTERS_DOCUMENTS_DEFAULT.length)
                            json.append(",");
                    }
                    // Flags the return value as JSON for the framework; the closing brackets are
                    // appended after the flag is set.
                    context.setReturnJSON(true);
                    json.append("]}");
                    return json.toString();
                default:
                    throw new Exception(
                            I18NMessage
                                    .get(
                                            IndividuationServiceProvider.class,
                                            "IndividuationServiceProvider.label3",
                                            "尚未实现此过滤器"));
            }
        }

    }

    /**
     * 用于操作当前登录用户的个人设置，设置和清除选中标志等。
     * 
     * @param context
     * @return
     * @throws Throwable
     */
    public boolean setIsChecked(MethodContext context) throws Throwable
    {
        // 取得当前登录用户
        User oLoginUser = getLoginUser();

        // 取得要操作的个人、系统设置ID
        String strExcludeIds = context.getValue("excludeIds");
        String strIncludeIds = context.getValue("includeIds");

        // Exclusions run before inclusions, so an ID given in both lists has its record deleted
        // and then re-added, and ends up checked.
        if (strExcludeIds != null)
        {
            Individuations oInds = Individuations.findByIds(oLoginUser,
                    strExcludeIds);
            for (int i = 0; i < oInds.size(); i++)
            {
                Individuation oInd = (Individuation) oInds.getAt(i);
                // Null entries in the result are skipped.
                if (oInd == null)
                    continue;

                // The record found for this setting and the caller is deleted if one exists; a
                // missing record is not an error.
                CustomSiteCheckedInfo oCheckInfo = CustomSiteCheckedInfo
                        .getCustomSiteCheckInfo(oInd.getId(), oLoginUser);
                if (oCheckInfo != null)
                    oCheckInfo.delete(oLoginUser);
            }
        }

        if(strIncludeIds != null){
            Individuations oInds = Individuations.findByIds(oLoginUser,
                    strIncludeIds);
            for (int i = 0; i < oInds.size(); i++)
            {
                Individuation oInd = (Individuation) oInds.getAt(i);
                if (oInd == null)
                    continue;

                // Unlike synchronizeCustomSiteCheckInfo, nothing here checks for an existing
                // record before adding one.
                addCustomSiteCheckedData(oInd.getId(), oLoginUser);
            }
        }

        // When requested, the session attribute customSite is replaced with the IndividuationMgr's
        // object-ID table for WebSite objects.
        if (context.getValue("refreshCustomSiteSession", false))
        {
            context.getServiceContext().getRequest().getSession()
                    .setAttribute("customSite",
                            new IndividuationMgr().getObjectIdsHashtable(WebSite.OBJ_TYPE));
        }

        // Always returns true; failures surface only as exceptions.
        return true;
    }

    /**
     * 批量设置个人设置项的选中状态
     * 
     * @param oInds
     * @param bChecked
     * @param oLoginUser
     * @throws Throwable
     */
    private void setIsChecked(Individuations oInds, boolean bChecked,
            User oLoginUser) throws Throwable
    {
        Individuation oInd;
        // Only entries owned by the caller get the new flag, yet every non-null entry is saved,
        // including entries left unchanged.
        for (int i = 0, size = oInds.size(); i < size; i++)
        {
            oInd = (Individuation) oInds.getAt(i);
            if (oInd == null)
                continue;
            // 设置所有选中项均为bChecked参数指定的状态
            if (oInd.getUserId() == oLoginUser.getId())
                oInd.setIsChecked(bChecked);
            oInd.save();
        }
    }

    private void synchronizeCustomSiteCheckInfo(Individuation oInd,
            User oLoginUser) throws WCMException
    {
        if (oInd == null)
            return;

        // Returns early for null or for any other ParamName, so callers may pass any setting.
        if (!oInd.getParamName().equals("customSite"))
            return;

        int indId = oInd.getId();

        // The caller's record is read before other users' records may be deleted, and this earlier
        // result decides the branch below.
        CustomSiteCheckedInfo oCheckInfo = CustomSiteCheckedInfo
                .getCustomSiteCheckInfo(indId, oLoginUser);
        // An unshared setting has the records returned for its ID removed on every save.
        if (!oInd.isIsShared()) // 如果站点设置为非共享，则清除其他用户已经选择的
            removeCustomSiteCheckedDataOfOtherUsers(indId, oLoginUser);

        // There are four cases. Checked with a record present, or unchecked with no record,
        // returns with no change. Checked with no record adds one, and unchecked with a record
        // deletes it.
        if (oInd.isIsChecked())
        {
            if (oCheckInfo != null) // 已经存在
                return;

            addCustomSiteCheckedData(indId, oLoginUser);
        }
        else
        {
            if (oCheckInfo == null) // 不存在
                return;

            oCheckInfo.delete(oLoginUser);
        }
    }

    private void addCustomSiteCheckedData(int indId, User oLoginUser)
            throws WCMException
    {
        // Links a new record to the setting ID and the caller's user ID and saves it; callers
        // decide beforehand whether one already exists.
        CustomSiteCheckedInfo oCheckInfo = new CustomSiteCheckedInfo();
        oCheckInfo.setIndividuationId(indId);
        oCheckInfo.setCheckedUser(oLoginUser.getId());
        oCheckInfo.save();
    }

    private void removeCustomSiteCheckedDataOfOtherUsers(int indId,
            User oLoginUser) throws WCMException
    {
        CustomSiteCheckedInfos oCheckInfos = CustomSiteCheckedInfo
                .getCustomSiteCheckInfoByIndividuationId(indId, oLoginUser);

        // Each record the lookup returns for this setting ID is deleted, acting as the caller.
        for (int i = 0; i < oCheckInfos.size(); i++)
        {
            ((CustomSiteCheckedInfo) oCheckInfos.getAt(i)).delete(oLoginUser);
        }
    }

    /**
     * 当查看其他用户的站点时，传入用户Id<br/>
     * 返回指定用户（未指定时为当前登录用户）的个性化站点，以及所有共享站点
     * 
     * @param userId
     * @param loginUser
     * @return
     */
    private WCMFilter makeQueryCustomeSiteFillter(int userId, User loginUser)
    {
        WCMFilter filter = new WCMFilter();
        StringBuffer where = new StringBuffer();
        where.append("ParamName ='customSite' and");
        // A positive userId selects another user's sites; zero or a negative value uses the
        // caller. For example, userId 7 gives ParamName ='customSite' and (UserId =7 or isShared =
        // 1), so shared settings are always included.
        if (userId > 0)
            where.append(" (UserId =" + userId);
        else
            where.append(" (UserId =" + loginUser.getId());
        where.append(" or isShared = 1)");
        filter.setWhere(where.toString());
        return filter;
    }
}
