/*
 * Maps one widget parameter row of table XWCMWIDGETPARAMETER onto the CMSObj property store, with
 * typed getters and setters that read and write named columns. isValid checks the required fields
 * and stores the parameter name in upper case. It then calls changeOrder, which renumbers other
 * rows with a direct SQL UPDATE so this object can take its new WIDGETPARAMORDER slot. insert goes
 * ahead only for new, modified objects, and the static finders pass this class to BaseObj as the
 * element type.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

/**
 * 资源变量
 */
public class WidgetParameter extends CMSObj {

	/**
	 * Type code returned by getWCMType, which identifies this object kind to the persistence
	 * layer.
	 */
	public final static int OBJ_TYPE = 680634027;

	final public static String DB_TABLE_NAME = "XWCMWIDGETPARAMETER";

	final public static String DB_ID_NAME = "WIDGETPARAMETERID";

	/**
	 * Bracket characters that mark the start and end of a parameter reference; PARAMETER_FLAG
	 * holds the pair in start, end order.
	 */
	final public static char PARAMETER_START_FLAG = '[';

	final public static char PARAMETER_END_FLAG = ']';

	final public static char[] PARAMETER_FLAG = new char[] {
			PARAMETER_START_FLAG, PARAMETER_END_FLAG };

	/**
	 * Step added to WIDGETPARAMORDER by the UPDATE in changeOrder: +1 opens a gap by pushing rows
	 * up, and -1 closes one by pulling rows down.
	 */
	private final static int DIRECTION_MOVE_FORWARD = 1;
	private final static int DIRECTION_MOVE_BACK = -1;
	private final static int DIRECTION_MOVE_NO = 0;



	//////////////////////////////////////////////////////////////////////
	// / 继承抽象方法 
	//////////////////////////////////////////////////////////////////////

	@Override
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	@Override
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	//////////////////////////////////////////////////////////////////////
	// / 接口和方法
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * 取得资源Id
	 * 
	 * @return
	 */
	public int getWidgetId() {
		// A missing value reads as 0 through the default argument; the other int getters here do
		// the same.
		return getPropertyAsInt("WIDGETID", 0);
	}

	/**
	 * 设置资源Id
	 * 
	 * @param nObID
	 * @throws WCMException
	 * @return
	 */
	public boolean setWidgetId(int nObID) throws WCMException {
		return setProperty("WIDGETID", nObID);
	}

	/**
	 * 取得参数变量名
	 * 
	 * @return
	 */
	public String getWidgetParamName() {
		return getPropertyAsString("WIDGETPARAMNAME");
	}

	/**
	 * 设置参数变量名
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setWidgetParamName(String sParamName) throws WCMException {
		return setProperty("WIDGETPARAMNAME", sParamName);
	}

	/**
	 * 取得参数描述
	 * 
	 * @return
	 */
	public String getWidgetParamDesc() {
		return getPropertyAsString("WIDGETPARAMDESC");
	}

	/**
	 * 设置参数描述
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setWidgetParamDesc(String sParamDesc) throws WCMException {
		return setProperty("WIDGETPARAMDESC", sParamDesc);
	}

	/**
	 * 取得参数类型
	 * 
	 * @return
	 */
	public int getWidgetParamType() {
		return getPropertyAsInt("WIDGETPARAMTYPE", 0);
	}

	/**
	 * 设置参数类型
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setWidgetParamType(int value) throws WCMException {
		return setProperty("WIDGETPARAMTYPE", value);
	}

	/**
	 * 取得默认值
	 * 
	 * @return
	 */
	public String getDefaultValue() {
		return getPropertyAsString("DEFAULTVALUE");
	}

	/**
	 * 设置默认值
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setDefaultValue(String sDefaultValue) throws WCMException {
		return setProperty("DEFAULTVALUE", sDefaultValue);
	}

	/**
	 * 取得枚举值
	 * 
	 * @return
	 */
	public String getEnmvalue() {
		return getPropertyAsString("ENMVALUE");
	}

	/**
	 * 设置枚举值
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setEnmvalue(String sEnmValue) throws WCMException {
		return setProperty("ENMVALUE", sEnmValue);
	}

	/**
	 * 取得非空标志
	 * 
	 * @return
	 */
	public int getNotnull() {
		return getPropertyAsInt("NOTNULL", 0);
	}

	/**
	 * 设置非空标志
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setNotnull(int value) throws WCMException {
		return setProperty("NOTNULL", value);
	}

	/**
	 * 取得参数类型标识Id
	 * 
	 * @return
	 */
	public int getClassId() {
		return getPropertyAsInt("CLASSID", 0);
	}

	/**
	 * 设置参数类型标识Id
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setClassId(int value) throws WCMException {
		return setProperty("CLASSID", value);
	}

	/**
	 * 取得验证方法
	 * 
	 * @return
	 */
	public String getValidator() {
		return getPropertyAsString("VALIDATOR");
	}

	/**
	 * 设置验证方法
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setValidator(String sValidator) throws WCMException {
		return setProperty("VALIDATOR", sValidator);
	}

	/**
	 * 取得不可编辑标志
	 * 
	 * @return
	 */
	public int getNotEdit() {
		return getPropertyAsInt("NOTEDIT", 0);
	}

	/**
	 * 设置不可编辑标志
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setNotEdit(int value) throws WCMException {
		return setProperty("NOTEDIT", value);
	}

	/**
	 * 取得排序
	 * 
	 * @return
	 */
	public int getOrder() {
		// The order as currently held; during an edit, changeOrder compares it with the pending
		// new value from getNewPropertyAsInt.
		return getPropertyAsInt("WIDGETPARAMORDER", 0);
	}

	/**
	 * 设置排序
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setOrder(int nOrder) throws WCMException {
		return setProperty("WIDGETPARAMORDER", nOrder);
	}

	/**
	 * 排序
	 * 
	 * 1。添加--排序值为 -1,将记录放到MAX+1上
	 * 2.修改--排序值为 -1,将记录放到MAX上
	 * 3.修改--排序值不为-1，放到相应的位置，中间的节点相应移动
	 */
	private void changeOrder() throws WCMException
	{
		// from, to and offset stay 0 on paths that need no shift, so the UPDATE below then adds 0
		// to rows with order 0 and leaves every value as it was.
		int from=0,to=0,offset=0;
		int max = 0;
		int nNewOrder;
		if(isAddMode()){
			// 排序
			nNewOrder = getOrder();
			max = getMaxOrder();
			// Adding at the end: with an existing max of 5 the new row gets 6 and no rows move.
			// Otherwise rows from the requested slot up to max are pushed up one, so inserting at
			// 3 among 1..5 turns 3..5 into 4..6 and frees slot 3.
			if (nNewOrder == -1) { // 加在最后
				nNewOrder = max+1;
			} else {
				offset = DIRECTION_MOVE_FORWARD;
				from = nNewOrder;
				to = max;
			}
		}else{
			// Edits that leave the order untouched skip renumbering entirely.
			if(!isChangeProperty("WIDGETPARAMORDER")) return ;
			nNewOrder = getNewPropertyAsInt("WIDGETPARAMORDER", -1);		
			//将记录放到MAX上
			if(nNewOrder == -1 ){
				max = getMaxOrder();
				if(max == getOrder())
					nNewOrder = getOrder() ;
				else{
					offset = DIRECTION_MOVE_BACK;
					from = getOrder()+1;
					to = max;
					nNewOrder = max;
				}
			//从前向后移动，中间数降序
			}else if(nNewOrder > getOrder()){
				nNewOrder--;
				offset = DIRECTION_MOVE_BACK;
				from = getOrder() + 1;
				to = nNewOrder;
			//从后向前移动，中间数升序
			}else{ 
				// Moving earlier: going from 5 to target 2 pushes rows 2..4 to 3..5, and this row
				// takes 2. An unchanged value also lands here, giving from n and to n-1, an empty
				// range.
				offset = DIRECTION_MOVE_FORWARD;
				from = nNewOrder;
				to = getOrder() -1;
			}
		}
		// 排序值的范围
		String sWherePart = "WIDGETPARAMORDER" + ">=" + from + " AND "
				+ "WIDGETPARAMORDER" + " <= " + to;
		
		// The WHERE clause limits only the order range, not WIDGETID, so matching rows of every
		// widget in that range are shifted.
		String csqlUpdateFormat = "UPDATE " + DB_TABLE_NAME
				+ " SET " + "WIDGETPARAMORDER" + " = "
				+ "WIDGETPARAMORDER" + "+(" + offset + ") WHERE "
				+ sWherePart;
		DBManager.getDBManager().sqlExecuteUpdate(csqlUpdateFormat);
		// Writes the computed slot back as the pending order, so the object is saved into the gap
		// just made.
		setOrder(nNewOrder);
	}

	/**
	 * 取得所有 排序序号的最大值
	 * 
	 * @return
	 */
	synchronized private int getMaxOrder() throws WCMException {

		// The maximum is taken over the whole table, not per widget.
		StringBuffer csql = new StringBuffer();
		csql.append("SELECT max(").append("WIDGETPARAMORDER").append(")");
		csql.append(" FROM ").append(DB_TABLE_NAME);
		return DBManager.getDBManager().sqlExecuteIntQuery(csql.toString());
	}

	/**
	 * 取得 表示字段是单选还是多选
	 * 
	 * @return
	 */
	public int getRadorchk() {
		return getPropertyAsInt("RADORCHK", 0);
	}

	/**
	 * 设置 表示字段是单选还是多选
	 * 
	 * @throws WCMException
	 * @return
	 */
	public boolean setRadorchk(int nRadorchk) throws WCMException {
		return setProperty("RADORCHK", nRadorchk);
	}

	//////////////////////////////////////////////////////////////////////
	// // 重载父类方法
	//////////////////////////////////////////////////////////////////////

	/**
	 * 检查对象属性是否有效
	 */
	@Override
	public boolean isValid() throws WCMException {
		// A new object must carry a name and a type, and a missing one raises error 1106. The name
		// is stored upper-cased, which is the form existWidgetParameter searches for.
		if (isAddMode()) {
			if (getProperty("WIDGETPARAMNAME") == null)
				throw new WCMException(1106,
						"属性WidgetParamName没有设置(WidgetParameter.isValid)");
			String sWidgetParamName = getPropertyAsString("WIDGETPARAMNAME");
			if(!CMyString.isEmpty(sWidgetParamName)){
				setWidgetParamName(sWidgetParamName.toUpperCase());
			}
			if (getProperty("WIDGETPARAMTYPE") == null)
				throw new WCMException(1106,
						"属性WidgetParamType没有设置(WidgetParameter.isValid)");
		} else {
			// On edit only a newly set name is upper-cased, and an edit with no changed property
			// fails with 1107 before any renumbering.
			String sWidgetParamName = getNewPropertyAsString("WIDGETPARAMNAME");
			if(!CMyString.isEmpty(sWidgetParamName)){
				setWidgetParamName(sWidgetParamName.toUpperCase());
			}
			if (!isModified())
				throw new WCMException(
						1107,
						"对象属性没有更改(WidgetParameter.isValid)");
		}
		// Renumbering is the last validation step, so it runs only after the checks above pass.
		changeOrder();
		return true;
	}

	@Override
	public void insert(User currUser) throws WCMException
	{
		// Objects that are not new, or that carry no changes, are silently not inserted.
		if(this.isAddMode() && this.isModified()){
			super.insert(currUser);
		}
	}

	/**
	 * 通过 Id 获取 WidgetParameter 的实例
	 * 
	 * @param widgetParameterId
	 * @return
	 * @throws WCMException
	 */
	public final static WidgetParameter findById(int widgetParameterId)
			throws WCMException {
		// Non-positive ids return null without a lookup.
		if (widgetParameterId <= 0)
			return null;
		return (WidgetParameter) BaseObj.findById(WidgetParameter.class,
				widgetParameterId);
	}

	public final static WidgetParameter createNewInstance() throws WCMException {
		return (WidgetParameter) BaseObj.createNewInstance(WidgetParameter.class);
	}

	public final static WidgetParameter findByKey(Object objectKeyValue)
			throws WCMException {
		return (WidgetParameter) BaseObj.findByKey(WidgetParameter.class,
				objectKeyValue);
	}
}
