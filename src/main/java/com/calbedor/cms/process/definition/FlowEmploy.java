/*
 * Stores one binding of a flow to an employer, which is any object identified by its type number
 * and id. The binding keeps the employer type, employer id and flow id as properties, and the
 * getters resolve them to live objects through the generic and Flow lookups. Validation and insert
 * follow the new-versus-modified rules shared with FlowCondition, and the static helpers cast the
 * generic lookups to this type.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 将Flow关联到一个Employer中
 */

public class FlowEmploy extends CMSObj {

    public static final int OBJ_TYPE = 30001;
    public static final String DB_TABLE_NAME = "WCMFLOWEMPLOY";
    public static final String DB_ID_NAME = "FLOWEMPLOYID";

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }

    public int getEmployerType() {
        return getPropertyAsInt("EMPLOYERTYPE", 0);
    }

    public int getEmployerId() {
        return getPropertyAsInt("EMPLOYERID", 0);
    }

    public BaseObj getEmployer() throws Exception {
        // Resolves the employer generically from the stored type and id; both default to 0 when
        // unset.
        return BaseObj.findById(getEmployerType(), getEmployerId());
    }

    public boolean setEmployer(int nEmployerType, int nEmployerId) throws WCMException {
        // The && stops after the first setter when it returns false, so EMPLOYERID is then left
        // unchanged.
        return setProperty("EMPLOYERTYPE", nEmployerType) && setProperty("EMPLOYERID", nEmployerId);
    }

    public boolean setEmployer(BaseObj aEmployer) throws WCMException {
        if (aEmployer == null) {
            throw new WCMException(10, "Valid employer required!");
        }

        // Copies the employer's type and id; the object itself is not kept.
        return setEmployer(aEmployer.getWCMType(), aEmployer.getId());
    }

    public int getFlowId() {
        return getPropertyAsInt("FLOWID", 0);
    }

    public Flow getFlow() throws WCMException {
        return Flow.findById(getFlowId());
    }

    public boolean setFlow(int nFlowId) throws WCMException {
        return setProperty("FLOWID", nFlowId);
    }

    public boolean setFlow(Flow aFlow) throws WCMException {
        if (aFlow == null) {
            throw new WCMException(10, "Valid flow required!");
        }

        return setFlow(aFlow.getId());
    }

    public int getFlowType() {
        // FLOWTYPE is only read here, since no setter in this class writes it; when unset it reads
        // 0.
        return getPropertyAsInt("FLOWTYPE", 0);
    }

    public boolean isValid() throws WCMException {
        // A new binding needs employer type, employer id and flow id, and each missing one raises
        // 1106; an existing binding must have changed, or 1107 is raised.
        if (isAddMode()) {
            if (getProperty("EMPLOYERTYPE") == null) {
                throw new WCMException(1106, I18NMessage.get(
                        FlowEmploy.class, "FlowEmploy.label1", "属性EmployerType没有设置"));
            }
            if (getProperty("EMPLOYERID") == null) {
                throw new WCMException(1106,
                        I18NMessage.get(FlowEmploy.class, "FlowEmploy.label2", "属性FolderId没有设置"));
            }
            if (getProperty("FLOWID") == null) {
                throw new WCMException(1106,
                        I18NMessage.get(FlowEmploy.class, "FlowEmploy.label3", "属性FlowId没有设置"));
            }
        } else {
            if (!isModified()) {
                throw new WCMException(1107, I18NMessage.get(
                        FlowEmploy.class, "FlowEmploy.label4", "对象属性没有更改"));
            }
        }
        return true;
    }

    public void insert(User loginUser) throws WCMException {
        // A new object with no changes is skipped without error.
        if (isAddMode() && isModified())
            super.insert(loginUser);
    }

    public static final FlowEmploy findById(int nObjId) throws WCMException {
        // Non-positive ids return null without querying.
        if (nObjId <= 0) {
            return null;
        }

        return (FlowEmploy) findById(FlowEmploy.class, nObjId);
    }

    public static final FlowEmploy createNewInstance() throws WCMException {
        return (FlowEmploy) createNewInstance(FlowEmploy.class);
    }

    public static final FlowEmploy findByKey(Object key) throws WCMException {
        return (FlowEmploy) BaseObj.findByKey(FlowEmploy.class, key);
    }
}
