/*
 * Stores one flow condition record: the handler class that evaluates it, the parameter it tests, a
 * value, a relation operator, a unit, whether it joins with AND, the owning rule id and its
 * position. Setters write named properties into the inherited property store. The handler setters
 * first load and instantiate the class to check its type, then keep only its name. isValid
 * enforces the required fields for new objects, insert writes only new objects that have changes,
 * and the static finders cast the generic lookups to this type.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.engine.IConditionHandler;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * WCM POJO实现类，WCM对象FlowCondition,对应表XWCMFlowCondition
 */

public class FlowCondition extends CMSObj {

    /**
     * Type number returned by getWCMType; together with the table and key-column names it ties
     * this class to its stored rows.
     */
    public static final int OBJ_TYPE = 2142183261;

    public static final String DB_TABLE_NAME = "XWCMFLOWCONDITION";

    /**
     * 说明：主键ID名称
     */
    public static final String DB_ID_NAME = "FLOWCONDITIONID";

    /**
     * 说明：取对象对应的表名
     */
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    /**
     * 说明：取对象ID的字段名
     */
    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    /**
     * 说明：取对象类别ID
     */
    public int getWCMType() {
        return OBJ_TYPE;
    }

    public String getHandler() {
        return getPropertyAsString("HANDLER");
    }

    public boolean setHandler(String strHandler) throws WCMException {
        // Null and empty names fail with code 1106 before any class loading is attempted.
        if (strHandler == null || strHandler.length() == 0)
            throw new WCMException(1106, I18NMessage.get(
                    FlowCondition.class, "FlowCondition.label1", "没有指定ClassName！"));

        Class handlerClass = null;
        try {
            // Class.forName loads and initialises the class; any failure, such as a name not on
            // the classpath, is rethrown as code 13 with the name in the message.
            handlerClass = Class.forName(strHandler);
        } catch (Exception error) {
            throw new WCMException(13, strHandler
                    + I18NMessage.get(FlowCondition.class, "FlowCondition.label2",
                            "-->Class有误！"), error);
        }
        return setHandler(handlerClass);
    }

    public boolean setHandler(Class handlerClass) throws WCMException {
        try {
            // Checking the type needs a real instance, so the class must be concrete and have an
            // accessible no-argument constructor; the instance is discarded after the check.
            if (!(handlerClass.newInstance() instanceof IConditionHandler)) {
                throw new WCMException(2, handlerClass
                        + I18NMessage.get(FlowCondition.class, "FlowCondition.label3", "不是")
                        + IConditionHandler.class.getName()
                        + I18NMessage.get(FlowCondition.class, "FlowCondition.label4", "的实现！"));
            }
        } catch (Exception e) {
            throw new WCMException(12, handlerClass
                    + I18NMessage.get(FlowCondition.class, "FlowCondition.label5", ".newInstance有误！"),
                    e);
        }
        // Only the fully qualified class name is kept, so a handler given by either overload is
        // stored the same way.
        return setProperty("HANDLER", handlerClass.getName());
    }

    public String getParamName() {
        return getPropertyAsString("PARAMNAME");
    }

    public boolean setParamName(String strParamName) throws WCMException {
        return setProperty("PARAMNAME", strParamName);
    }

    public String getParamValue() {
        return getPropertyAsString("PARAMVALUE");
    }

    public boolean setParamValue(String strParamValue) throws WCMException {
        return setProperty("PARAMVALUE", strParamValue);
    }

    public String getRelationOperator() {
        return getPropertyAsString("RELATIONOPERATOR");
    }

    public boolean setRelationOperator(String strRelationOperator) throws WCMException {
        return setProperty("RELATIONOPERATOR", strRelationOperator);
    }

    // 保存条件值的单位
    public String getUnitValue() {
        return getPropertyAsString("UnitValue");
    }

    public boolean setUnitValue(String value) throws WCMException {
        return setProperty("UnitValue", value);
    }

    public boolean isAndOperator() {
        // With no stored ISANDOPERATOR value this reports true, so a condition defaults to AND
        // joining.
        return getPropertyAsBoolean("ISANDOPERATOR", true);
    }

    public boolean setIsAndOperator(boolean bLogicOperator) throws WCMException {
        return setProperty("ISANDOPERATOR", bLogicOperator);
    }

    public int getRuleId() {
        // An unset rule id reads as 0, and so does an unset order below.
        return getPropertyAsInt("RULEID", 0);
    }

    public boolean setRuleId(int nRuleId) throws WCMException {
        return setProperty("RULEID", nRuleId);
    }

    public int getOrder() {
        return getPropertyAsInt("CONDITIONORDER", 0);
    }

    public boolean setOrder(int nOrder) throws WCMException {
        return setProperty("CONDITIONORDER", nOrder);
    }

    public boolean isValid() throws WCMException {
        // A new object must carry handler, parameter name, logic flag, rule id and order;
        // parameter value, relation operator and unit are not checked. Each missing property
        // raises code 1106 naming it.
        if (isAddMode()) {
            if (getProperty("HANDLER") == null) {
                throw new WCMException(1106, I18NMessage.get(
                        FlowCondition.class, "FlowCondition.label6",
                        "属性Handler没有设置(FlowCondition.isValid)"));
            }
            if (getProperty("PARAMNAME") == null) {
                throw new WCMException(1106, I18NMessage.get(
                        FlowCondition.class, "FlowCondition.label7",
                        "属性ParamName没有设置(FlowCondition.isValid)"));
            }
            if (getProperty("ISANDOPERATOR") == null) {
                throw new WCMException(1106, I18NMessage.get(
                        FlowCondition.class, "FlowCondition.label8",
                        "属性LogicOperator没有设置(FlowCondition.isValid)"));
            }
            if (getProperty("RULEID") == null) {
                throw new WCMException(1106, I18NMessage.get(
                        FlowCondition.class, "FlowCondition.label9",
                        "属性RuleId没有设置(FlowCondition.isValid)"));
            }
            if (getProperty("CONDITIONORDER") == null) {
                throw new WCMException(1106, I18NMessage.get(
                        FlowCondition.class, "FlowCondition.label10",
                        "属性Order没有设置(FlowCondition.isValid)"));
            }
        } else {
            // For an existing object, validation passes only when some property has changed;
            // otherwise it raises code 1107.
            if (!isModified()) {
                throw new WCMException(1107, I18NMessage.get(FlowCondition.class,
                        "FlowCondition.label11", "对象属性没有更改(FlowCondition.isValid)"));
            }
        }
        return true;
    }

    public void insert(User loginUser) throws WCMException {
        // A new object with nothing set is skipped without error, and an object already stored is
        // never inserted here.
        if (isAddMode() && isModified())
            super.insert(loginUser);
    }

    public static final FlowCondition findById(int nObjId) throws WCMException {
        // Ids of zero or below return null without a lookup.
        if (nObjId <= 0) {
            return null;
        }

        return (FlowCondition) findById(FlowCondition.class, nObjId);
    }

    public static final FlowCondition createNewInstance() throws WCMException {
        return (FlowCondition) createNewInstance(FlowCondition.class);
    }

    public static final FlowCondition findByKey(Object key) throws WCMException {
        return (FlowCondition) BaseObj.findByKey(FlowCondition.class, key);
    }
};
