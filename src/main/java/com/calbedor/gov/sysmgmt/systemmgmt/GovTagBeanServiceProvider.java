/*
 * Exposes tag bean management to the web service layer: saving, listing enabled beans, listing the
 * recycle bin, finding one bean by id, moving beans to the recycle bin, erasing them and restoring
 * them. Each public operation reads the current login user and lets it proceed only for an
 * administrator, a holder of the operation right on the system management module object, or a
 * holder of that right on the bean (or, for queries, the right granted without an object). Listing
 * and deleting go through the ITagBeanMgr created by DreamFactory, which uses the enabled flag to
 * split live beans from recycled ones. Most operations also write an operation log entry.
 */
package com.calbedor.gov.sysmgmt.systemmgmt;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.RightSysMgmtObj;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.template.TagBean;
import com.calbedor.components.common.publish.persistent.template.TagBeans;
import com.calbedor.gov.sysmgmt.systemmgmt.enums.TagBeanStatus;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

public class GovTagBeanServiceProvider implements ISelfDefinedServiceProvider {

    private Logger logger = Logger.getLogger(GovTagBeanServiceProvider.class);

    /**
     * 组件ID
     */
    private static final String PARAM_TAGBEAN_ID = "TAGBEANID";

    /**
     * 组件IDS
     */
    private static final String PARAM_TAGBEAN_IDS = "TAGBEANIDS";

    /**
     * 组件管理功能接口
     */
    private ITagBeanMgr tagBeanMgr = (ITagBeanMgr) DreamFactory.createObjectById("ITagBeanMgr");

    /**
     * 权限接口
     */
    private IAuthServer authServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

    /**
     * 保存组件接口
     */
    public TagBean saveTagBean(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();

        // A missing or non-positive TAGBEANID means a new bean is created; a positive one must
        // match an existing bean or a ParameterError is raised.
        int tagbeanId = methodContext.getValue(PARAM_TAGBEAN_ID, 0);
        TagBean tagBean;
        String sOprKey;
        if (tagbeanId > 0) {
            tagBean = TagBean.findById(tagbeanId);
            if (tagBean == null) {
                throw new ParameterError(I18NMessageProperties.get("GovTagBeanProvider.fail.find.tagbean", tagbeanId));
            }
            sOprKey = "configmgmt.tagbean.modify";
        } else {
            tagBean = TagBean.createNewInstance();
            sOprKey = "configmgmt.tagbean.create";
        }
        // Any one of the three checks is enough; for a new bean the per-object right is checked
        // against the unsaved instance.
        if (!(loginUser.isAdministrator()) && !(authServer.hasRight(loginUser, getModuleRightObj(), sOprKey))
                && !(authServer.hasRight(loginUser, tagBean, sOprKey))) {
            LogAuthUtil.logAuthError(tagBean, sOprKey);
            throw new AuthError(I18NMessageProperties.get("GovTagBeanProvider.no.right.save.TagBean"));
        }
        String[] pLogicFields = new String[] { PARAM_TAGBEAN_ID };
        tagBean = (TagBean) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, tagBean, pLogicFields);
        // Request values are copied onto the bean before it is saved, so the saved row reflects
        // the submitted fields.
        tagBean.save(loginUser);

        // Branches on the request id rather than the saved bean, so a new bean is logged as a
        // creation even though it has an id by now.
        if (tagbeanId > 0) {
            SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "修改组件",
                    "修改了组件[" + tagBean.getTagName() + "][组件ID=" + tagBean.getId() + "]", "");
        } else {
            SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "新建组件",
                    "新建了组件[" + tagBean.getTagName() + "][组件ID=" + tagBean.getId() + "]", "");
        }
        return tagBean;
    }

    /**
     * 获取存在的组件列表接口
     */
    public TagBeans queryTagBeans(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();

        String sOprKey = "configmgmt.tagbean";
        // Queries accept a right granted without a target object, unlike save and delete, which
        // check the right on the specific bean.
        if (!loginUser.isAdministrator() && !authServer.hasRight(loginUser, getModuleRightObj(), sOprKey)
                && !authServer.hasRight(loginUser, sOprKey)) {
            // A blank instance is passed only so the auth failure log has an object to record.
            LogAuthUtil.logAuthError(TagBean.createNewInstance(), sOprKey);
            throw new AuthError(I18NMessageProperties.get("GovTagBeanProvider.no.right.query.tagbean"));
        }

        TagBeans tagBeans = this.getTagBeans(methodContext, TagBeanStatus.ENABLED);
        addLog(tagBeans);
        return tagBeans;
    }

    /**
     * Joins the names of all non-null beans with commas and logs them with the id list; for beans
     * named A and B the names become "A,B" after the trailing comma is dropped.
     */
    public void addLog(TagBeans tagBeans) {
        StringBuilder tagNames = new StringBuilder();
        for (int i = 0; i < tagBeans.size(); i++) {
            TagBean tagBean = (TagBean) tagBeans.getAt(i);
            if (tagBean != null) {
                tagNames.append(tagBean.getTagName()).append(",");
            }
        }
        // Guards the trim so an empty result, which appends nothing, does not call deleteCharAt on
        // index -1.
        if (tagNames.length() > 0) {
            tagNames = tagNames.deleteCharAt(tagNames.length() - 1);
        }

        SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "查找发布组件",
                "查找结果[发布组件IDs=" + CMyString.showNull(tagBeans.getIdListAsString()) + "][发布组件名称" + tagNames + "]", "");
    }

    /**
     * 获取被删除的组件列表接口
     */
    public TagBeans queryTagBeansInRecycleBin(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();

        String sOprKey = "configmgmt.tagbean";
        if (!loginUser.isAdministrator() && !authServer.hasRight(loginUser, getModuleRightObj(), sOprKey)
                && !authServer.hasRight(loginUser, sOprKey)) {
            LogAuthUtil.logAuthError(TagBean.createNewInstance(), sOprKey);
            throw new AuthError(I18NMessageProperties.get("GovTagBeanProvider.no.right.query.tagbean"));
        }
        // Recycled beans are the ones with the DISABLED status, and, unlike the enabled listing,
        // this result is not logged.
        return getTagBeans(methodContext, TagBeanStatus.DISABLED);
    }

    /**
     * Builds the request's extra filter for the WCMTAGBEANS table; the manager then adds the
     * status condition on top of it.
     */
    private TagBeans getTagBeans(MethodContext methodContext, TagBeanStatus tagBeanStatus) throws Exception {
        WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(methodContext, "WCMTAGBEANS");
        return tagBeanMgr.queryTagBeans(filter, tagBeanStatus);
    }

    /**
     * 根据ID获取组件接口
     */
    public TagBean findTagBeanById(MethodContext methodContext) throws Exception {
        // A missing TAGBEANID reads as 0 and is passed to findById like any other id; a null
        // result raises ParameterError.
        int tagBeanId = methodContext.getValue(PARAM_TAGBEAN_ID, 0);
        User loginUser = ContextHelper.getLoginUser();
        String sOprKey = "configmgmt.tagbean";
        if (!loginUser.isAdministrator() && !authServer.hasRight(loginUser, getModuleRightObj(), sOprKey)
                && !authServer.hasRight(loginUser, sOprKey)) {
            LogAuthUtil.logAuthError(TagBean.createNewInstance(), sOprKey);
            throw new AuthError(I18NMessageProperties.get("GovTagBeanProvider.no.right.query.tagbean"));
        }
        TagBean tagBean = TagBean.findById(tagBeanId);
        if (tagBean == null) {
            throw new ParameterError(I18NMessageProperties.get("GovTagBeanProvider.fail.find.tagbean", tagBeanId));
        }
        SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "查找发布组件",
                "查找结果[发布组件ID=" + tagBean.getId() + "][发布组件名称=" + tagBean.getTagName() + "]", "");
        return tagBean;
    }

    /**
     * 删除组件到回收站接口
     */
    public Reports removeTagBeans(MethodContext methodContext) throws Exception {
        // Soft delete: the manager only clears the enabled flag, so the bean then shows up in the
        // recycle bin listing and can be restored.
        return deleteTagBeans(methodContext, Boolean.FALSE, "configmgmt.tagbean.remove");
    }

    /**
     * 彻底删除组件接口
     */
    public Reports eraseTagBeans(MethodContext methodContext) throws Exception {
        return deleteTagBeans(methodContext, Boolean.TRUE, "configmgmt.tagbean.erase");
    }

    /**
     * Works through the comma-separated TAGBEANIDS one bean at a time and collects per-bean
     * results in a Reports object instead of throwing, so a missing bean, a denied right or a
     * failed delete marks only that entry as failed and the rest still run.
     */
    private Reports deleteTagBeans(MethodContext methodContext, boolean isErase, String oprKey) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        String tagBeanIds = methodContext.getValue(PARAM_TAGBEAN_IDS);
        TagBeans tagBeans = (TagBeans) TagBeans.findWCMObjsByIds(loginUser, TagBeans.class, tagBeanIds);
        TagBean tagBean = null;
        Reports reports = new Reports(I18NMessageProperties.get("GovTagBeanProvider.deleteTagBeans"));
        for (int i = 0; i < tagBeans.size(); i++) {
            tagBean = (TagBean) tagBeans.getAt(i);
            // A null entry stands for an id that did not resolve to a bean; it is reported and
            // skipped.
            if (tagBean == null) {
                reports.addFailedReport(I18NMessageProperties.get("GovTagBeanProvider.TagBean.not.exist"), null);
                continue;
            }
            // The right is checked per bean, so a user may be allowed to delete some beans in the
            // batch and not others.
            if (!loginUser.isAdministrator() && !authServer.hasRight(loginUser, getModuleRightObj(), oprKey)
                    && !authServer.hasRight(loginUser, tagBean, oprKey)) {
                reports.addFailedReport(I18NMessageProperties.get("GovTagBeanProvider.no.right.remove.TagBean"), null);
                LogAuthUtil.logAuthError(tagBean, oprKey);
                continue;
            }
            try {
                tagBeanMgr.deleteTagBean(tagBean, isErase);
                reports.addSucessedReport(I18NMessageProperties.get("GovTagBeanProvider.success.deleteTagBeans", tagBean.getId()));
            } catch (WCMException e) {
                reports.addFailedReport(I18NMessageProperties.get("GovTagBeanProvider.faild.deleteTagBeans", tagBeans.getIdAt(i)), null);
            }
            // Reached after both success and a caught WCMException, so a delete log entry is
            // written for every bean that passed the right check.
            SimpleLogServer.operation(LogConstant.Module.SYSTEMMANAGEMENT.desc, LogUserUtil.getLogUser(), "删除组件",
                    "删除了组件[" + tagBean.getTagName() + "][组件ID=" + tagBean.getId() + "]", "");
        }
        return reports;
    }

    /**
     * 恢复组件接口
     */
    public Reports restoreTagBeans(MethodContext methodContext) throws Exception {
        User loginUser = ContextHelper.getLoginUser();
        String tagBeanIds = methodContext.getValue(PARAM_TAGBEAN_IDS);
        TagBeans tagBeans = (TagBeans) TagBeans.findWCMObjsByIds(loginUser, TagBeans.class, tagBeanIds);
        TagBean tagBean = null;
        Reports reports = new Reports(I18NMessageProperties.get("GovTagBeanProvider.restoreTagBeans"));
        for (int i = 0; i < tagBeans.size(); i++) {
            tagBean = (TagBean) tagBeans.getAt(i);
            if (tagBean == null) {
                reports.addFailedReport(I18NMessageProperties.get("GovTagBeanProvider.faild.restoreTagBeans", tagBeans.getIdAt(i)), null);
                continue;
            }
            String oprKey = "configmgmt.tagbean.restore";
            // Unlike deletion, a denied right throws AuthError and ends the whole batch, so beans
            // earlier in the list stay restored and no report is returned.
            if (!loginUser.isAdministrator() && !authServer.hasRight(loginUser, getModuleRightObj(), oprKey)
                    && !authServer.hasRight(loginUser, tagBean, oprKey)) {
                LogAuthUtil.logAuthError(tagBean, oprKey);
                throw new AuthError(I18NMessageProperties.get("GovTagBeanProvider.no.right.operation.TagBean"));
            }

            tagBean.setEnabled(true);
            tagBean.update(loginUser);
            reports.addSucessedReport(I18NMessageProperties.get("GovTagBeanProvider.success.restoreTagBeans", tagBean.getId()));
        }
        return reports;
    }

    /**
     * 获取系统管理模块对象接口
     */
    private CMSObj getModuleRightObj() throws WCMException {
        return RightSysMgmtObj.createNewInstance();
    }
}
