/*
 * Adapts an ApplyForm to the workflow content interface, so the flow engine can read status,
 * creator, descriptions and page links from it and write its flow status back. The form is held
 * both as an object and as an id. The constructors and makeFrom fill both, while
 * setSubinstance(int) sets only the id, and getApplyForm then loads the object lazily by that id.
 * A failed load sets a flag so later calls return null without another lookup, and most accessors
 * turn that null into a fallback value. FlowDoc, start time, serial number and an explicit flow
 * are plain holders set by the caller.
 */
package com.calbedor.components.gkml.sqgk.process.element;

import com.calbedor.ajaxservice.WCMApplyFormProcessServiceHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.components.gkml.sqgk.persistent.ApplyForm;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;

public class FlowContentApplyFormImpl implements IFlowContent {

    /**
     * 为true表示没有找到指定的对象，不再重复加载
     */
    private boolean m_zLostApplyForm = false;

    private ApplyForm m_oApplyForm = null;

    private int m_nApplyFormId = 0;

    private FlowDoc m_oFlowDoc = null;

    private Flow m_oFlow = null;

    private CMyDateTime m_dtStartTime = null;

    /**
     * Stays -1 until setSerialNum is called.
     */
    private long m_lSerialNum = -1;

    /**
     * 由指定的ApplyForm对象构造
     */
    public FlowContentApplyFormImpl(ApplyForm applyForm) {
        this.makeFrom(applyForm);
    }

    /**
     * @param nObjType
     *            对象类型
     * @param nApplyFormDocId
     *            ApplyFormId
     */
    public FlowContentApplyFormImpl(int nObjType, int nApplyFormDocId) {
        try {
            // loadById throws when the id is not found, so this constructor turns both a missing
            // form and a lookup error into a RuntimeException that names the type and id.
            this.loadById(nApplyFormDocId);
        } catch (Exception ex) {
            throw new RuntimeException("实例化工作流对象失败！" + "类型为" + nObjType + "，CMSObjId="
                    + nApplyFormDocId, ex);
        }
    }

    public FlowContentApplyFormImpl() {
    }

    /**
     * 在以这里为核心的工作流处理机制中，这个 ApplyForm 就代表 FlowContent本身
     *
     * @return
     */
    public ApplyForm getApplyForm() {
        // A missing form makes loadById throw a WCMException, which is printed and swallowed here;
        // the object is still null, so the lost flag is set.
        if (m_oApplyForm == null && (m_zLostApplyForm == false)) {
            try {
                this.loadById(m_nApplyFormId);
            } catch (WCMException ex) {
                ex.printStackTrace();
            }
            if (m_oApplyForm == null) {
                m_zLostApplyForm = true;
            }
        }
        return m_oApplyForm;
    }

    /**
     * 检测当前的上下文中的用户是否能够编辑该文档
     *
     * @return
     */
    public boolean canEdit(User loginUser) throws WCMException {
        if (this.getApplyForm() == null)
            return false;
        // getApplyForm is called twice, but the second call returns the cached object without
        // another lookup.
        return getApplyForm().canEdit(loginUser);
    }

    /**
     * 返回当前内容的描述性的的一些信息
     *
     * @return
     */
    public String getDesc() throws WCMException {
        if (this.getApplyForm() == null)
            return "没有找到指定的文档[ID=" + this.m_nApplyFormId + "]";
        else
            return this.getApplyForm().toString();
    }

    public int getContentType() {
        return 961799218;
    }

    public int getSubinstanceId() {
        if (this.getApplyForm() == null)
            return 0;
        return this.getApplyForm().getId();
    }

    public void setSubinstance(int lApplyFormDocId) {
        this.m_nApplyFormId = lApplyFormDocId;
    }

    public void cancelUpdate(User loginUser) throws WCMException {
        // Needs a loaded form: there is no null check here, so a missing form ends in a
        // NullPointerException, as in getCrUser.
        getApplyForm().cancelUpdate(loginUser);
    }

    public User getCrUser() throws WCMException {
        return getApplyForm().getCrUser();
    }

    public CMSObj getSubinstance() throws WCMException {
        return getApplyForm();
    }

    public void setSubinstance(ApplyForm applyForm) {
        this.m_oApplyForm = applyForm;
        // Keeps the id in step with the object; applyForm must not be null.
        setSubinstance(applyForm.getId());
    }

    public int getId() {
        return this.m_nApplyFormId;
    }

    public String getInfo() {
        try {
            return getDesc();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "获取描述出现异常！！！";
        }
    }

    public CMSObj getSubstance() {
        return getApplyForm();
    }

    public int getType() {
        return getContentType();
    }

    /**
     * Returns true on success; a missing form is reported only through the exception, never by
     * returning false.
     */
    public boolean loadById(int lId) throws WCMException {
        ApplyForm oApplyForm = ApplyForm.findById(lId);
        if (oApplyForm == null)
            throw new WCMException("指定的依申请没有找到！[ObjId=" + lId + "]");
        else
            this.makeFrom(oApplyForm);
        return true;
    }

    public void makeFrom(CMSObj applyForm) {
        // Any substance that is not an ApplyForm, including null, is rejected with
        // IllegalArgumentException before any field changes.
        if ((applyForm instanceof ApplyForm) == false)
            throw new IllegalArgumentException("类型不匹配！");

        this.makeFrom((ApplyForm) applyForm);
    }

    public void makeFrom(ApplyForm applyForm) {
        this.m_oApplyForm = applyForm;
        m_nApplyFormId = applyForm.getId();
    }

    /**
     * Any exception from makeFrom is printed and swallowed, so the caller gets no signal that the
     * substance was not set.
     */
    public void setSubstance(ApplyForm oApplyForm) {
        try {
            this.makeFrom(oApplyForm);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return the m_oFlowDoc
     */
    public FlowDoc getFlowDoc() {
        return m_oFlowDoc;
    }

    /**
     * @param flowDoc
     *            the m_oFlowDoc to set
     */
    public void setFlowDoc(FlowDoc flowDoc) {
        this.m_oFlowDoc = flowDoc;
    }

    public String getProperty(String sPropertyName) {
        // Reads the held object directly instead of through getApplyForm, so no lazy load happens
        // here.
        return this.m_oApplyForm.getPropertyAsString(sPropertyName);
    }

    /**
     * @return the m_dtStartTime
     */
    public CMyDateTime getStartTime() {
        return m_dtStartTime;
    }

    /**
     * @param startTime
     *            the m_dtStartTime to set
     */
    public void setStartTime(CMyDateTime startTime) {
        this.m_dtStartTime = startTime;
    }

    /**
     * Each page link carries the form id as ApplyFormId; without a form, a JavaScript alert URL is
     * returned instead.
     */
    public String getContentAddEditPage() throws WCMException {
        if (this.getApplyForm() == null)
            return "javascript:alert('指定的内容不存在！');";
        return "../../WCMV6/gkml/sqgk/applyform_add_manager.jsp?ApplyFormId="
                + getApplyForm().getId();
    }

    public String getContentShowPage() throws WCMException {
        if (this.getApplyForm() == null)
            return "javascript:alert('指定的内容不存在！');";
        return "../../WCMV6/gkml/sqgk/applyform_show.jsp?ApplyFormId="
                + getApplyForm().getId();
    }

    public String getDeletePage() throws WCMException {
        if (this.getApplyForm() == null)
            return "javascript:alert('指定的内容不存在！');";

        return "../../WCMV6/gkml/sqgk/applyform_delete.jsp?ApplyFormId="
                + getApplyForm().getId();
    }

    public static ConfigServer getConfigServer() {
        return WCMApplyFormProcessServiceHelper.getConfigServer();
    }

    /**
     * 已指定流程时返回该流程，否则返回依申请的默认流程
     */
    public Flow getOwnerFlow() throws WCMException {
        // A flow set through setFlow takes precedence; otherwise the helper's flow is returned on
        // every call.
        if (this.m_oFlow != null)
            return this.m_oFlow;

        return WCMApplyFormProcessServiceHelper.getFlow();
    }

    public String getPublishPage() throws WCMException {
        return null;
    }

    /**
     * @return the m_lSerialNum
     */
    public long getSerialNum() {
        return m_lSerialNum;
    }

    /**
     * @param SerialNum
     *            the m_lSerialNum to set
     */
    public void setSerialNum(long SerialNum) {
        this.m_lSerialNum = SerialNum;
    }


    public String getStatusDesc() throws WCMException {
        if (this.getApplyForm() == null)
            return null;
        return getApplyForm().getStatusName();
    }

    public int getStatusId() throws WCMException {
        if (this.getApplyForm() == null)
            return 0;
        return getApplyForm().getStatusId();
    }

    public boolean isDeleted() {
        try {
            // Checks the store again by id and ignores the cached object; a lookup error is
            // printed and reported as not deleted.
            return ApplyForm.findById(this.m_nApplyFormId) == null;
        } catch (WCMException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void setSubinstance(CMSObj applyForm) throws WCMException {
        // The cast throws ClassCastException for other CMSObj types, whereas makeFrom throws
        // IllegalArgumentException.
        this.m_oApplyForm = (ApplyForm) applyForm;
        setSubinstance(applyForm.getId());
    }


    public void updateStatus(User loginUser, int nStatus) throws WCMException {
        // The new status is set on the form and saved at once; a missing form ends in a
        // NullPointerException.
        ApplyForm applyForm = this.getApplyForm();
        applyForm.setFlowStatus(nStatus);
        applyForm.save();
    }

    public void setSubstance(CMSObj oSubstance) {
        try {
            this.makeFrom(oSubstance);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setFlow(Flow oFlow) {
        this.m_oFlow = oFlow;
    }

}
