package com.calbedor.components.infoview.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * Persistent data view of a custom form, stored in WCMINFOVIEWVIEW with IVVIEWID as its key.
 */
public class InfoViewView extends CMSObj{
	public static final int OBJ_TYPE = 1108;
	
	public static final String DB_TABLE_NAME = "WCMINFOVIEWVIEW";
	
	public static final String DB_ID_NAME = "IVVIEWID";
	
	/**
	 * 根据表单模版的主键ID装载表单模版对象
	 * 
	 * @param id
	 *            表单模版的主键ID
	 * @return 表单模版对象，如果失败则返回null
	 * @throws WCMException
	 */
	public static final InfoViewView findById(int id)
			throws WCMException {
		// Ids of zero or below return null without any database lookup.
		if (id <= 0) {
			return null;
		}
		return (InfoViewView) BaseObj.findById(InfoViewView.class,
				id);
	}
	
	public int getWCMType() {
		return OBJ_TYPE;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.calbedor.infra.persistent.BaseObj#getDbTableName()
	 */
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.calbedor.infra.persistent.BaseObj#getIdFieldName()
	 */
	public String getIdFieldName() {
		return DB_ID_NAME;
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see com.calbedor.infra.persistent.BaseObj#isValid()
	 */
	public boolean isValid() throws WCMException {
		// INFOVIEWID and VIEWNAME are checked only when a new record is added; updates skip these
		// checks.
		if (isAddMode()) {
			if (getProperty("INFOVIEWID") == null)
				throw new WCMException(
						1106,I18NMessage.get(InfoViewView.class,"InfoViewView.label1","属性[INFOVIEWID]没有设置"));
			if (getProperty("VIEWNAME") == null)
				throw new WCMException(
						1106,I18NMessage.get(InfoViewView.class,"InfoViewView.label2","属性[VIEWNAME]没有设置"));
		}
		return true;
	}
	
	/**
	 * 返回表单数据视图名称
	 * 
	 * @return 数据视图名称
	 */
	public String getName() {
		return (String) this.getProperty("VIEWNAME");
	}

	/**
	 * 设置表单数据视图名称
	 * 
	 * @param name
	 *            表单数据视图名称
	 * @return true：成功 false：失败
	 * @throws WCMException
	 *             属性无效等
	 */
	public boolean setName(String name) throws WCMException {
		return this.setProperty("VIEWNAME", name);
	}
	
	public String getDesc() {
		return (String) this.getProperty("VIEWDESC");
	}

	public boolean setDesc(String desc) throws WCMException {
		return this.setProperty("VIEWDESC", desc);
	}
	
	/**
	 * 返回数据视图所属的表单对象的ID
	 * 
	 * @return 数据视图所属的表单对象的ID
	 */
	public int getInfoViewID() {
		// Returns 0 when INFOVIEWID is not set.
		return getPropertyAsInt("INFOVIEWID", 0);
	}

	/**
	 * 设置数据视图所属的表单对象的ID
	 * 
	 * @param infoviewid
	 *            数据视图所属的表单对象的ID
	 * @return true：成功 false：失败
	 * @throws WCMException
	 *             属性无效等
	 */
	public boolean setInfoViewID(int infoviewid) throws WCMException {
		return this.setProperty("INFOVIEWID", infoviewid);
	}
	
	/**
	 * 获得该视图是否具有特殊的权限控制，如具有，则它的权限由视图管理工具指定，而不是
	 * 和他相关的表单的权限直接决定
	 * 
	 * @return boolean
	 */
	public boolean isSpecialRight() {
		// The boolean flags below return false when the property is not set.
		return getPropertyAsBoolean("SPECIALRIGHT", false);
	}

	/**
	 * 设置该视图是否具有特殊的权限控制
	 * 
	 * @param isSpecialRight
	 *            boolean
	 * @return
	 * @throws WCMException
	 */
	public boolean setSpecialRight(boolean isSpecialRight) throws WCMException {
		return setProperty("SPECIALRIGHT", isSpecialRight);
	}
	
	/**
	 * 获得该视图是否为默认的表单数据视图
	 * 
	 * @return boolean
	 */
	public boolean isDefaultView() {
		return getPropertyAsBoolean("DEFAULTVIEW", false);
	}

	/**
	 * 设置该视图是否为默认的表单数据视图
	 * 
	 * @param isDefaultView
	 *            boolean
	 * @return
	 * @throws WCMException
	 */
	public boolean setDefaultView(boolean isDefaultView) throws WCMException {
		return setProperty("DEFAULTVIEW", isDefaultView);
	}
	
	/**
	 * 获得该视图是否为提供给前台发稿用的，该属性是针对视图的，和表单本身没有关系， 表单的发布目录可能有很多，所以针对表单而言提供给前台发稿是不合适的，但作为特定视图来说，它的功能就是提供给用户进行填写，所以对某个视图来说，可以指定是为发稿用的
	 * 属性PUBLICFILL与属性DefaultView及属性PublicView无关
	 * 
	 * @return boolean
	 */
	public boolean isPublicFill() {
		return getPropertyAsBoolean("PUBLICFILL", false);
	}

	/**
	 * 设置该视图是否提供给前台发稿用的，该属性是针对视图的，和表单本身没有关系
	 * 属性PUBLICFILL与属性DefaultView及属性PublicView无关
	 * 
	 * @param publicFill
	 *            boolean
	 * @return
	 * @throws WCMException
	 */
	public boolean setPublicFill(boolean publicFill) throws WCMException {
		return this.setProperty("PUBLICFILL", publicFill);
	}
	
	/**
	 * 获得表单视图是否是公共表单视图
	 * 
	 * @return boolean
	 */
	public boolean isPublicView() {
		return getPropertyAsBoolean("PUBLICVIEW", false);
	}

	/**
	 * 设置表单视图是否是公共表单视图
	 * 
	 * @param isPublicView
	 *            boolean
	 * @return
	 * @throws WCMException
	 */
	public boolean setPublicView(boolean isPublicView) throws WCMException {
		return setProperty("PUBLICVIEW", isPublicView);
	}
	
	/**
	 * 获得表单视图宽度
	 * 
	 * @return String
	 */
	public String getViewWidth() {
		return (String) this.getProperty("VIEWWIDTH");
	}

	/**
	 * 设置表单视图宽度
	 * 
	 * @param viewWidth
	 *            String
	 * @return
	 * @throws WCMException
	 */
	public boolean setViewWidth(String viewWidth) throws WCMException {
		return this.setProperty("VIEWWIDTH", viewWidth);
	}
	
	/**
	 * 获得OldXSL文件地址
	 * 
	 * @return String
	 */
	public String getOldFile() {
		return (String) this.getProperty("OLDXSLFILE");
	}

	/**
	 * 设置OldXSL文件地址
	 * 
	 * @param oldFileView
	 *            String
	 * @return
	 * @throws WCMException
	 */
	public boolean setOldFile(String oldFileView) throws WCMException {
		return this.setProperty("OLDXSLFILE", oldFileView);
	}
	
	/**
	 * 获得NewXSL文件地址
	 * 
	 * @return String
	 */
	public String getNewFile() {
		return (String) this.getProperty("NEWXSLFILE");
	}

	/**
	 * 设置NewXSL文件地址
	 * 
	 * @param newFileView
	 *            String
	 * @return
	 * @throws WCMException
	 */
	public boolean setNewFile(String newFileView) throws WCMException {
		return this.setProperty("NEWXSLFILE", newFileView);
	}

	
	/**
	 * Returns the XSLPREFIX property as stored; null when it is not set.
	 */
	public String getXSLPrefix() {
		return (String) this.getProperty("XSLPREFIX");
	}

	public boolean setXSLPrefix(String prefix) throws WCMException {
		return this.setProperty("XSLPREFIX", prefix);
	}
	
	

}
