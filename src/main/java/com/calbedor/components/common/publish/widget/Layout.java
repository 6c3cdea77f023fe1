/*
 * Persistent CMS object for one page layout, stored in table XWCMLAYOUT keyed by LAYOUTID. Its
 * column count, ratio type, ratio string, generated HTML and name are kept as named properties,
 * read and written through the inherited property accessors. isValid and insert enforce what must
 * be present before a row is written: a ratio on new objects, a change on existing ones, and
 * defaults for columns and ratio type. The static finders cast the generic BaseObj lookups to
 * Layout.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 
 * 
 * <p>
 * Title: Layout.java
 * </p>
 * 
 * <p>
 * Description: 页面设计布局对象
 * </p>
 * 
 */
public class Layout extends CMSObj{

    //表名
    public static final String DB_TABLE_NAME="XWCMLAYOUT";
    //主键字段名
    public static final String DB_ID_NAME="LAYOUTID";
    
    //对象类型
    public static final int OBJ_TYPE = 343695236;
    
    //比例类型-固定
    public static int RATIO_TYPE_FIXED = 1;
    //比例类型-百分比
    public static int RATIO_TYPE_PERCENTAGE = 2;
    
    //固定宽标志
    public static String RATIO_FIXED_WIDTH = "px";
    //百分比标志
    public static String RATIO_PERCENTAGE_WIDTH = "%";
    //最大列数
    public static int MAX_COLUMNS = 4;
    //比例分隔符
    public static String RATIO_SEPERATE = ":";
    //自适应列标志
    public static String ADAPTIVE_CHAR = "*";

    @Override
	public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    @Override
	public String getIdFieldName() {
    	return DB_ID_NAME;
    }
	
	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}
    
    public int getColumns(){
        // Falls back to 1 when COLUMNS is unset; insert stores the same default, so the stored row
        // agrees with what this getter reports.
        return this.getPropertyAsInt("COLUMNS", 1);
    }
    public boolean setColumns(int nCols) throws WCMException{
        return this.setProperty("COLUMNS", nCols);
    }
    
    /**
     * 比例类型 1-固定 2-百分比
     * 
     * @return
     */
    public int getRatioType(){
        // An unset RATIOTYPE reads as 1, which equals RATIO_TYPE_FIXED.
        return this.getPropertyAsInt("RATIOTYPE", 1);
    }
    
    /**
     * 比例类型 1-固定 2-百分比
     * 
     * @param ratioType
     * @return
     * @throws WCMException
     */
    public boolean setRatioType(int ratioType) throws WCMException{
        return this.setProperty("RATIOTYPE", ratioType);
    }
    
    public String getRatio(){
        // Ratio values joined by RATIO_SEPERATE, optionally with one ADAPTIVE_CHAR, e.g.
        // "20:*:30"; LayoutGenerator splits it on ":" to size each column.
        return this.getPropertyAsString("RATIO");
    }
    public boolean setRatio(String ratio) throws WCMException{
        return this.setProperty("RATIO", ratio);
    }
    
    public String getHtmlContent(){
        return this.getPropertyAsString("HTMLCONTENT");
    }
    public boolean setHtmlContent(String htmlContent) throws WCMException{
        return this.setProperty("HTMLCONTENT", htmlContent);
    }
    
    /**
     * 布局用于标识的名称,通过布局名查询布局规则。
     * @return
     */
    public String getName(){
    	// LAYOUTNAME is the column LayoutMgr.findLayoutByName filters on.
    	return this.getPropertyAsString("LAYOUTNAME");
    }
    public boolean setName(String name)throws WCMException{
    	return this.setProperty("LAYOUTNAME", name);
    }
    
	@Override
	public boolean isValid() throws WCMException {
    
		// A new object cannot be valid without a RATIO property, while an existing one needs at
		// least one modified property, so saving it unchanged fails with code 1107.
		if (this.isAddMode()) {
			Object objRatio = this.getProperty("RATIO");
			if (objRatio == null)
				throw new WCMException(1106,
					"属性Ratio没有设置(Layout.isValid)");
		} else {
			if (!isModified())
				throw new WCMException(
						1107,
						"对象属性没有更改(Layout.isValid)");
		}
		return true;
    }
    
	@Override
	public void insert(User loginUser) throws WCMException {
		// Does nothing, and raises no error, unless the object is new and has modified properties.
		if(this.isAddMode()){
			if(isModified()){
				// Fills COLUMNS and RATIOTYPE only when absent, so values set by the caller are
				// kept.
				if(this.getProperty("COLUMNS")==null)
					this.setColumns(1);
				if(this.getProperty("RATIOTYPE")==null)
					this.setRatioType(RATIO_TYPE_FIXED);
				super.insert(loginUser);
			}
		}
	}
    /*======== 以下是对BaseObj中方法的封装 ===========*/
    public static final Layout findById(int id) throws WCMException {
        // Non-positive ids return null without any lookup.
        if(id<=0)return null;
        return (Layout)BaseObj.findById(Layout.class, id);
    }

    public static final Layout createNewInstance() throws WCMException {
        return (Layout) BaseObj.createNewInstance(Layout.class);
    }
    
    public static final Layout findByKey(Object key) throws WCMException {
        return (Layout) BaseObj.findByKey(Layout.class, key);
    }
}
