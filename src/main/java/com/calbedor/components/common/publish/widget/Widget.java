/*
 * Persistent widget record stored in table XWCMWIDGET and keyed by WIDGETID. Each accessor reads
 * or writes a column by name through the inherited property store, and WIDGETCONTENT is wrapped in
 * a database text object. isValid and insert decide when a record may be written. The static
 * finders delegate to BaseObj with this class.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.infoview.db.LetterConvertor;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;

/**
 * 挂件对象
 */
@SuppressWarnings({ "serial", "unchecked", "unused" })
public class Widget extends CMSObj {

	// 类型定义
	public final static int OBJ_TYPE = 665370270;
	public static final String DB_TABLE_NAME = "XWCMWIDGET";
	public static final String DB_ID_NAME = "WIDGETID";

	public String getDbTableName() {

		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {

		return DB_ID_NAME;
	}

	// Reports the fixed type code OBJ_TYPE for every widget.
	public int getWCMType() {

		return OBJ_TYPE;
	}

	//--------------------------------------------属性集合--------------------------------------------
	/**
	 * 获取WNAME属性值
	 * 
	 * @return
	 */
	public String getWname() {
		return getPropertyAsString("WNAME");
	}

	/**
	 * 设置WNAME属性值
	 * 
	 * @param WNAME
	 */
	public boolean setWname(String WNAME) throws WCMException {
		return setProperty("WNAME", WNAME);
	}

	/**
	 * 获取WDESC属性值
	 * 
	 * @return
	 */
	public String getWdesc() {
		return getPropertyAsString("WDESC");
	}

	/**
	 * 设置WDESC属性值
	 * 
	 * @param WDESC
	 */
	public boolean setWdesc(String WDESC) throws WCMException {
		return setProperty("WDESC", WDESC);
	}

	/**
	 * 获取WIDGETCONTENT属性值
	 * 
	 * @return
	 */
	public String getWidgetcontent() {
		// Returns null when the column is unset. Otherwise returns the text held by the stored
		// CDBText.
		CDBText ctext = (CDBText) getProperty("WIDGETCONTENT");
		if (ctext == null) {
			return null;
		}
		return ctext.getText();
	}

	/**
	 * 设置WIDGETCONTENT属性值
	 * 
	 * @param WIDGETCONTENT
	 */
	public boolean setWidgetcontent(String WIDGETCONTENT) throws WCMException {
		// Wraps the string in a CDBText built with the current database type, which
		// getWidgetcontent unwraps again.
		return this.setProperty("WIDGETCONTENT", new CDBText(getDBManager()
				.getDBTypeAsInt(), WIDGETCONTENT));
	}

	/**
	 * 获取WIDGETPIC属性值
	 * 
	 * @return
	 */
	public String getWidgetpic() {
		return getPropertyAsString("WIDGETPIC");
	}

	/**
	 * 设置WIDGETPIC属性值
	 * 
	 * @param WIDGETPIC
	 */
	public boolean setWidgetpic(String WIDGETPIC) throws WCMException {
		return setProperty("WIDGETPIC", WIDGETPIC);
	}

	/**
	 * 获取WDefaultStyle属性值
	 * 
	 * @return
	 */
	public String getWDefaultStyle() {
		return getPropertyAsString("WDEFAULTSTYLE");
	}

	/**
	 * 设置WDefaultStyle属性值
	 * 
	 * @param sWDefaultStyle
	 *            String
	 */
	public boolean setWDefaultStyle(String sWDefaultStyle) throws WCMException {
		return setProperty("WDEFAULTSTYLE", sWDefaultStyle);
	}
	/**
	 * 获取C模板文件路径属性值
	 * 
	 * @return
	 */
	public String getCDefaultStyle() {
		return getPropertyAsString("CDEFAULTSTYLE");
	}
	/**
	 * 设置C模板文件路径属性值
	 * 
	 * @param sCDefaultStyle
	 *            String
	 */
	public boolean setCDefaultStyle(int sCDefaultStyle) throws WCMException {
		// Stores an int value, while getCDefaultStyle reads the same column back through
		// getPropertyAsString.
		return setProperty("CDEFAULTSTYLE", sCDefaultStyle);
	}

	/**
	 * 获取WIDGETATTRURL属性值
	 * 
	 * @return java.lang.String
	 */
	public String getWidgetAttrURL() {
		return getPropertyAsString("WIDGETATTRURL");
	}

	/**
	 * 设置WIDGETATTRURL属性值
	 * 
	 * @param sWidgetAttrURL
	 *            java.lang.String
	 */
	public boolean setWidgetAttrURL(String sWidgetAttrURL) throws WCMException {
		return setProperty("WIDGETATTRURL", sWidgetAttrURL);
	}
	
	/**
	 * 获取内容地址属性值
	 * 
	 * @return
	 */
	public String getContentStyle() {
		return getPropertyAsString("CONTENTSTYLE");
	}

	/**
	 * 设置内容地址属性值
	 * 
	 * @param sContentStyle
	 *            String
	 */
	public boolean setContentStyle(String sContentStyle) throws WCMException {
		return setProperty("CONTENTSTYLE", sContentStyle);
	}
	/**
	 * 获取widget类型
	 * @return int
	 */
	public int getWidgetType(){
		// An unset WIDGETTYPE reads as 0.
		return getPropertyAsInt("WIDGETTYPE", 0);
	}
	/**
	 * 设置widget类型
	 * @return
	 */
	public boolean setWidgetType(int nWidgetType) throws WCMException{
		return setProperty("WIDGETTYPE", nWidgetType);
	}

	
	
	/**
	 *  根据传入的widget名称获得挂件的标识
	 * @param sWname
	 * @return 首字母拼音
	 */
	public String getIdentityFlag(String sWname) throws WCMException{
		// A null or empty name returns "" without calling the converter.
		if(CMyString.isEmpty(sWname)){
			return "";
		}
		
		return LetterConvertor.convertToFirstLetter(sWname);
	}

	/**
	 * 检测数据是否有效
	 * 
	 * @throws WCMException
	 */
	public boolean isValid() throws WCMException {
		// 新增对象的时候,检查各属性的有效性
		if (isAddMode()) {
			// A new widget needs WNAME set (error 1106). An existing widget must have at least one
			// changed property (error 1107).
			if (getProperty("WNAME") == null)
				throw new WCMException(1106,
						"属性Wname没有设置(Widget.isValid)");
		}// 修改对象的时候,检查是否做过变更
		else {
			if (!this.isModified())
				throw new WCMException(
						1107,
						"对象属性没有更改(Widget.isValid)");
		}

		return true;
	}

	/**
	 * 保存数据到数据库
	 * 
	 * @throws WCMException
	 */
	public void insert(com.calbedor.cms.auth.persistent.User nLoginUser)
			throws WCMException {
		// 保存数据到数据库
		if (!this.isAddMode()) {
			// Insert only writes in add mode and only when properties changed. In every other case
			// it returns silently without writing.
			return;
		}
		if (this.isModified()) {
			super.insert(nLoginUser);
		}
	}

	/**
	 * 获取对象
	 * @return
	 */
	public static final Widget findById(int iId) throws WCMException {
		// 对象ID不能为0
		if (iId <= 0) {
			// Ids of 0 or below return null without a lookup.
			return null;
		}
		return (Widget) BaseObj.findById(Widget.class, iId);
	}
	
	
	/**
	 * 创建新对象
	 * @return
	 * @throws WCMException
	 */
	public static final Widget createNewInstance() throws WCMException{
		// Builds an empty, unsaved widget through the generic factory.
		return (Widget)BaseObj.createNewInstance(Widget.class);
	}

	/**
	 * 获取对象
	 * 
	 * @return
	 */
	public static final Widget findByKey(Object key) throws WCMException{
		// Lookup by a key object instead of the numeric id.
		return (Widget) BaseObj.findByKey(Widget.class, key);
	}
}
