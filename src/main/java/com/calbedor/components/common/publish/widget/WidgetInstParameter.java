/*
 * Persistent record of one parameter value for one widget instance, stored in
 * XWCMWIDGETINSTPARAMETER and linked to the instance through WIDGETINSTID. A value of at most 1000
 * bytes goes in PARAMVALUE, and a longer one goes in the CLOB column PARAMCLOBVALUE with
 * PARAMVALUE emptied. getParamValue reads the short column first and falls back to the CLOB.
 * isValid upper-cases the parameter name, which WidgetInstParameterMgr relies on when it looks
 * names up in upper case.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;

/**
 * <pre>
 * 资源块实例参数表
 * WidgetInstParameter定义
 * 存放资源块实例的参数的属性
 * </pre>
 * 
 */
public class WidgetInstParameter extends CMSObj {
	
    public WidgetInstParameter() {
    }

    public final static int OBJ_TYPE = 1568980485;
    public final static String DB_TABLE_NAME = "XWCMWIDGETINSTPARAMETER";
    public final static String DB_ID_NAME = "WIDGETINSTPARAMETERID";
    
    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }
    
    /**
     * 获得WidgetInstId: 资源块实例标识
     * 
     * @return WidgetInstId
     */
    public int getWidgetInstId() {
        // Returns 0 when no instance id is set.
        return getPropertyAsInt("WIDGETINSTID", 0);
    }
    /**
     * 设置WidgetInstId: 所属资源块实例标识
     * 
     * @param nWidgetInstId
     *            所属资源块实例标识
     */
    public boolean setWidgetInstId(int nWidgetInstId) throws WCMException {
        return setProperty("WIDGETINSTID", nWidgetInstId);
    }
    /**
     * 获得ParamName: 参数名
     * 
     * @return ParamName
     */
    public String getParamName() {
        return getPropertyAsString("PARAMNAME");
    }
    
    /**
     * 设置ParamName: 参数名
     * 
     * @param sParamName
     *            参数名
     */
    public boolean setParamName(String sParamName) throws WCMException {
        return setProperty("PARAMNAME", sParamName);
    }
    
    
    /**
     * 获得ParamValue: 参数值
     * 
     * @return ParamValue
     */
    public String getParamValue() {
        // An empty short column means the value lives in the CLOB, or there is none. In that case
        // the result can be null.
        String sParamValue = getPropertyAsString("PARAMVALUE");
        if(CMyString.isEmpty(sParamValue))
        	return getParamClobValue();
        return sParamValue;
    }
    
    /**
     * The limit is compared with CMyString.getBytesLength, not String.length, so it counts bytes
     * rather than characters.
     */
    public static final int MAX_BYTE_LENGTH_4_STRING = 1000;
    /**
     * 设置ParamValue: 参数值
     * 
     * @param sParamValue
     *            参数值
     */
    public boolean setParamValue(String sParamValue) throws WCMException {
    	// In the long branch, the short column is emptied so that getParamValue falls through to
    	// the CLOB.
    	if (CMyString.getBytesLength(sParamValue) > MAX_BYTE_LENGTH_4_STRING){
    		setProperty("PARAMVALUE", "");
    		return setParamClobValue(sParamValue);
    	}else{
    		// When the stored short column is empty, the previous value may sit in the CLOB, so
    		// the CLOB is reset before the short value is written. For example, a 1500-byte value
    		// followed by "abc" leaves PARAMVALUE="abc" and an empty CLOB. The method returns only
    		// the result of setting PARAMVALUE.
    		if(CMyString.isEmpty(getPropertyAsString("PARAMVALUE")))
    			setParamClobValue("");
    		return setProperty("PARAMVALUE", sParamValue);
    	}
    }
    
    /**
     * 获得长参数值：参数值长度超出1000个字节时存储
     * ParamClobValue: 参数值
     * 
     * @return ParamValue
     */
    private String getParamClobValue() {
    	// Returns null when PARAMCLOBVALUE has no value. A non-null value must be a CDBText or the
    	// cast fails.
    	CDBText dbtext = (CDBText)getProperty("PARAMCLOBVALUE");
    	if (dbtext == null) return null;
        return dbtext.getText();
    }
    
    /**
     * 设置长参数值：参数值长度超出1000个字节使用 ParamClobValue: 参数值
     * 
     * @param sParamValue
     *            参数值
     */
    private boolean setParamClobValue(String sParamValue) throws WCMException {
        // The CLOB wrapper is built with the database type reported by this object's DB manager.
        return setProperty("PARAMCLOBVALUE", new CDBText(getDBManager().getDBTypeAsInt(), sParamValue));
    }

    public boolean isValid() throws WCMException {
        // A new record gets its name upper-cased. An existing record is upper-cased only if the
        // name was changed in this edit, and an unmodified existing record is rejected with error
        // 1107.
        if (isAddMode()) {
        	String sWidgetParamName = getParamName();
        	if(!CMyString.isEmpty(sWidgetParamName)){
        		setParamName(sWidgetParamName.toUpperCase());
        	}
        } else {
            String sTemp = getNewPropertyAsString("PARAMNAME");
            if (!CMyString.isEmpty(sTemp))
            	setParamName(sTemp.toUpperCase());
        	if(!isModified()){
        		throw new WCMException(1107,
                        "对象属性没有更改(WidgetInstParameter.isValid)");
        	}
        }
        return true;
    }

    public void insert(User currUser) throws WCMException {
        // Insertion happens only for a new record with at least one change. Otherwise the call
        // returns silently.
        if (!isAddMode() || !isModified()) {
            return;
        }
        super.insert(currUser);        
    }

    public final static WidgetInstParameter findById(int id) throws WCMException {
        // Returns null for non-positive ids without querying.
        if (id <= 0)
            return null;
        return (WidgetInstParameter) BaseObj.findById(WidgetInstParameter.class, id);
    }

    public final static WidgetInstParameter createNewInstance() throws WCMException {
        return (WidgetInstParameter) BaseObj.createNewInstance(WidgetInstParameter.class);
    }

    public final static WidgetInstParameter findByKey(Object keyval) throws WCMException {
        return (WidgetInstParameter) BaseObj.findByKey(WidgetInstParameter.class, keyval);
    }
    
}
