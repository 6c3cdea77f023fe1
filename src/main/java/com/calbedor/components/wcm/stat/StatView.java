/*
 * Maps a statistics view stored in WCMSTATVIEW: its name, host, result table and view type, plus
 * the SELECT, FROM, WHERE, ORDER BY and GROUP BY parts kept as separate string properties. isValid
 * is the check before saving. In add mode it requires the key properties and a type in range, and
 * in either mode it rejects a name already used by another view. insert writes only a new object
 * with pending changes, and getFiledNameFromSelect splits the stored SELECT list to recover one
 * column's output name.
 */
package com.calbedor.components.wcm.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 统计数据展现视图
 */
public class StatView extends CMSObj {
	/*
	 * 对象类型
	 */
	public static final int OBJ_TYPE 		= 486563092;

	/*
	 * 数据库表名
	 */
	public static final String DB_TABLE_NAME 	= "WCMSTATVIEW";
	
	/*
	 * 数据库ID字段名
	 */
	public static final String DB_ID_NAME	= "STATVIEWID";
	
	/*
	 * 视图类型
	 */
	public static final int VIEW_TYPE_TEMPLATE = 1;
	public static final int VIEW_TYPE_FIELD = 2;
	public static final int VIEW_TYPE_QUERY = 3;
	public static final int VIEW_TYPE_ALL = 0;//视图类型：全部
	/**
	 * VIEW_TYPE_MIN and VIEW_TYPE_MAX bound the range isValid accepts, 1 to 3, so VIEW_TYPE_ALL
	 * (0) is rejected when a view is added.
	 */
	public static final int VIEW_TYPE_MIN = VIEW_TYPE_TEMPLATE;
	public static final int VIEW_TYPE_MAX = VIEW_TYPE_QUERY;
	
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}
	
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	//添加属性字段的方法
	public String getViewName(){
		return getPropertyAsString("VIEWNAME");
	}

	public boolean setViewName(String viewName) throws WCMException{
		return setProperty("VIEWNAME",viewName);
	}
	
	public String getViewDesc(){
		return getPropertyAsString("VIEWDESC");
	}

	public boolean setViewDesc(String viewDesc) throws WCMException{
		return setProperty("VIEWDESC",viewDesc);
	}
	
	public int getViewType(){
		// Returns 0 when the property is absent, the same value as VIEW_TYPE_ALL.
		return getPropertyAsInt("VIEWTYPE", 0);
	}
	
	public boolean setViewType(int viewType) throws WCMException{
		return setProperty("VIEWTYPE", viewType);
	}
	
	public String getStatHost(){
		return getPropertyAsString("STATHOST");
	}

	public boolean setStatHost(String statHost) throws WCMException{
		return setProperty("STATHOST", statHost);
	}
	
	public String getResultTable(){
		return getPropertyAsString("RESULTTABLE");
	}

	public boolean setResultTable(String resultTable) throws WCMException{
		return setProperty("RESULTTABLE", resultTable);
	}
	
	public String getViewSelect(){
		return getPropertyAsString("VIEWSELECT");
	}

	public boolean setViewSelect(String viewSelect) throws WCMException{
		return setProperty("VIEWSELECT", viewSelect);
	}
	
	public String getViewFrom(){
		return getPropertyAsString("VIEWFROM");
	}

	public boolean setViewFrom(String viewFrom) throws WCMException{
		return setProperty("VIEWFROM", viewFrom);
	}
	
	public String getViewWhere(){
		return getPropertyAsString("VIEWWHERE");
	}

	public boolean setViewWhere(String viewWhere) throws WCMException{
		return setProperty("VIEWWHERE", viewWhere);
	}
	
	public String getViewOrderBy(){
		return getPropertyAsString("VIEWORDERBY");
	}

	public boolean setViewOrderBy(String viewOrderBy) throws WCMException{
		return setProperty("VIEWORDERBY", viewOrderBy);
	}
	
	public String getViewGroupBy(){
		return getPropertyAsString("VIEWGROUPBY");
	}

	public boolean setViewGroupBy(String viewGroupBy) throws WCMException{
		return setProperty("VIEWGROUPBY", viewGroupBy);
	}
	
	public String getViewAttribute(){
		return getPropertyAsString("VIEWATTRIBUTE");
	}

	public boolean setViewAttribute(String viewAttribute) throws WCMException{
		return setProperty("VIEWATTRIBUTE", viewAttribute);
	}
	
	/**
	 * 校验当前记录的属性的正确性
	 * @return true/false
	 */
	public boolean isValid() throws WCMException {
		//判断属性是否已经修改
		String matViewName = null;
		// In add mode each required property must be non-null, checked in this order so the first
		// missing one decides the error; a missing value gives code 1106 and an out-of-range type
		// gives 1104.
		if (isAddMode()) {
			matViewName = (String) getProperty("VIEWNAME");
			if (getProperty("VIEWNAME") == null)
				throw new WCMException(1106, I18NMessage.get(StatView.class, "StatView.label1", "属性ViewName没有设置!"));
			if (getProperty("STATHOST") == null)
				throw new WCMException(1106, I18NMessage.get(StatView.class, "StatView.label2", "属性StatHost没有设置!"));
			if (getProperty("VIEWFROM") == null)
				throw new WCMException(1106, I18NMessage.get(StatView.class, "StatView.label3", "属性ViewFrom没有设置!"));
			if (getProperty("VIEWSELECT") == null)
				throw new WCMException(1106, I18NMessage.get(StatView.class, "StatView.label4", "属性ViewSelect没有设置!"));
			String sViewType = getPropertyAsString("VIEWTYPE");
			if (sViewType == null)
				throw new WCMException(1106, I18NMessage.get(StatView.class, "StatView.label5", "属性ViewType没有设置!"));
			// A VIEWTYPE that is not a decimal integer makes parseInt throw NumberFormatException
			// rather than a WCMException.
			int viewType = Integer.parseInt(sViewType);
			if (viewType < VIEW_TYPE_MIN || viewType > VIEW_TYPE_MAX)
				throw new WCMException(1104, I18NMessage.get(StatView.class, "StatView.label6", "属性ViewType的值不符合要求!"));
		} else if (isModified()) {
			// For an existing object only the new value of the name is taken; when it is null the
			// uniqueness query below is skipped.
			matViewName = getNewPropertyAsString("ViewName");
		} else {
			// An existing object with no changes fails with code 1107 instead of returning false.
			throw new WCMException(1107,
					I18NMessage.get(StatView.class, "StatView.label7", "统计视图的属性没有更改!"));
		}
		//判断名称是否有效
		if (matViewName != null) {
			// The name goes through CMyString.filterForSQL before it is placed inside the quoted
			// condition.
			String sqlmat = "ViewName='" + CMyString.filterForSQL(matViewName) + "'";
			if (!isAddMode()) {
				// The paired comparisons keep an existing view from matching its own row: for id 7
				// the condition adds STATVIEWID>7 OR STATVIEWID<7.
				sqlmat += " AND (" + getIdFieldName() + ">" + getId() + " OR " + getIdFieldName() + "<" + getId() + ")";
			}
			if (checkExists(sqlmat)) {
				throw new WCMException(1104, I18NMessage.get(StatView.class, "StatView.label8", "已经存在名称为[")
					+ matViewName + I18NMessage.get(StatView.class, "StatView.label9", "]的统计视图!"));
			}
		}
		return true;
	}

	public void insert(User loginUser) throws WCMException {
		// Nothing is saved, and nothing is raised, unless the object is new and has pending
		// changes.
		if (isAddMode()) {
			if (isModified()) {
				super.insert(loginUser);
			}
		}
	}

	public static final StatView findById(int id) throws WCMException {
		// Ids of zero or below return null without a lookup.
		if (id <= 0) {
			return null;
		}
		return (StatView) findById(StatView.class, id);
	}

	public static final StatView createNewInstance() throws WCMException {
		return (StatView) createNewInstance(StatView.class);
	}

	public static final StatView findByKey(Object key) throws WCMException {
		return (StatView) findByKey(StatView.class, key);
	}
	
	public String getFiledNameFromSelect(int index) throws WCMException {
    	String sql = getViewSelect();
    	if (sql != null)
    		sql = sql.trim();
    	if (sql == null || sql.length() == 0) 		//防护策略　!!!
			throw new WCMException(1100,
					I18NMessage.get(StatView.class, "StatView.label10", "统计视图模板没有配置SELECT！"));
		
    	// Appending " ," gives the last field a closing comma. Each loop pass starts just after
    	// the previous comma and finds the next one, so after index+1 passes start and end enclose
    	// the zero-based field number index.
    	String selects = sql + " ,"; 
    	int start = 0;
    	int end = -1;
		
		for (int i = 0; i <= index; i++) {
			start = end + 1;
			end = selects.indexOf(",", end + 1);
		}
		
		// With SELECT "a, b AS c" and index 2 no third comma is found, so end is -1 and an empty
		// string is returned.
		if(end == -1)
			return "";
		// Trace for index 1 of "a, b AS c": the padded text "a, b AS c ," gives start 2 and end
		// 10, the slice trims to "b AS c", and the text after its last space gives "c".
		String field = selects.substring(start, end).trim();
		int pointPos = field.lastIndexOf(" ");
		if(pointPos > 0) {
			field = field.substring(pointPos).trim();
		}
		return field;
    }
	
	
	/**
	 * 返回表示自己的字符串。
	 * 
	 * @return 字符串
	 */
	public String toString() {
		// IS_ENGVERSION selects the bare view name; otherwise the name is followed by a localized
		// label, the id and a closing bracket.
		if(IS_ENGVERSION) {
			return getViewName();
		} else {
			return getViewName() +
			I18NMessage.get(StatView.class, "StatView.label11", "[统计视图-") +
			getId() + "]";	
		}
	}
	
	
	public static void main(String args[])
	{
		// Prints the String.hashCode values of three fully qualified class names to standard
		// output.
		System.out.println("com.calbedor.components.wcm.stat.StatView".hashCode());
		System.out.println("com.calbedor.components.wcm.stat.StatHost".hashCode());
		System.out.println("com.calbedor.components.wcm.stat.StatFieldMap".hashCode());
	}
	

}
