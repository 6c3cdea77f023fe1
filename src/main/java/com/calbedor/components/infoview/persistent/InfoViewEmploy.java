/*
 * Persists one link between an InfoView and an employer, stored as an employer type and id in the
 * WCMINFOVIEWEMPLOY table. Every value is kept as an uppercase-named property, and on insert
 * isValid requires both employer properties to be set. The InfoViewEmploys container in the same
 * package reads rows of the same table by these constants.
 */
package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public class InfoViewEmploy extends CMSObj {

    public InfoViewEmploy() {
        super();
    }

    /**
     * @return int 对象类型
     */
    public int getWCMType() {
        return OBJ_TYPE;
    }

    /**
     * @return String 数据库表名
     */
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    /**
     * @return String ID字段名
     */
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    /**
     * 新增时必须设置EmployerType和EmployerId
     */
    public boolean isValid() throws WCMException {
        // The check applies only in add mode. On insert it throws code 1106, which equals
        // OBJ_TYPE, when EMPLOYERTYPE or EMPLOYERID is absent.
        if (this.isAddMode()) {
            if (getProperty("EMPLOYERTYPE") == null) {
                throw new WCMException(
                        1106,
                        I18NMessage.get(
                                            InfoViewEmploy.class,
                                            "InfoViewEmploy.label1",
                                            "属性EmployerType没有设置"));
            }
            if (getProperty("EMPLOYERID") == null) {
                throw new WCMException(
                        1106,
                        I18NMessage.get(
                                            InfoViewEmploy.class,
                                            "InfoViewEmploy.label2",
                                            "属性EmployerId没有设置"));
            }
        }
        return true;
    }

    /**
     * @return InfoView ID
     * 
     * @throws WCMException
     */
    public int getInfoViewId() throws WCMException {
        // Returns 0 when the property is not set.
        return getPropertyAsInt("INFOVIEWID", 0);
    }

    /**
     * @param infoViewId
     * 
     * @return boolean
     * 
     * @throws WCMException
     */
    public boolean setInfoViewId(int infoViewId) throws WCMException {
        return setProperty("INFOVIEWID", infoViewId);
    }

    /**
     * @return InfoView
     * 
     * @throws WCMException 
     */
    public InfoView getInfoView() throws WCMException {
        return InfoView.findById(getInfoViewId());
    }

    /**
     * @param infoView
     * 
     * @return boolean
     * 
     * @throws WCMException
     */
    public boolean setInfoView(InfoView infoView) throws WCMException {
        // Only the InfoView's id is stored; getInfoView looks it up again by that id.
        return setInfoViewId(infoView.getId());
    }

    /**
     * @return CMSObj
     * 
     * @throws WCMException
     */
    public CMSObj getEmployer() throws WCMException {
        // The stored employer id is looked up as a Channel id; the employer type is not read here.
        return Channel.findById(getEmployerId());
    }

    /**
     * @param employer
     * 
     * @return boolean
     * 
     * @throws WCMException
     */
    public boolean setEmployer(CMSObj employer) throws WCMException {
        // Takes the stored type from the object's getWCMType, so the pair matches the object
        // passed in.
        return setEmployer(employer.getWCMType(), employer.getId());
    }

    /**
     * @return receiver Type
     */
    public int getEmployerType() {
        return getPropertyAsInt("EMPLOYERTYPE", 0);
    }

    /**
     * @return receiver Id
     */
    public int getEmployerId() {
        return getPropertyAsInt("EMPLOYERID", 0);
    }

    /**
     * @param employerType
     * @param employerId
     * 
     * @return boolean
     * 
     * @throws WCMException
     */
    public boolean setEmployer(int employerType, int employerId)
            throws WCMException {
        // Because of &&, EMPLOYERID is not set when setting EMPLOYERTYPE returns false.
        return setProperty("EMPLOYERTYPE", employerType)
                && setProperty("EMPLOYERID", employerId);
    }

    public static final int OBJ_TYPE = 1106;

    public static final String DB_TABLE_NAME = "WCMINFOVIEWEMPLOY";

    public static final String DB_ID_NAME = "INFOVIEWEMPLOYID";
}
