package com.calbedor.components.wcm.util;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;

/**
 * 分类树的一个节点（表WCMCATEGORY）：名称、描述、父分类与根分类。PARENTID为0的分类是根分类。
 */
public class Category extends CMSObj
{
	public static final String DB_TABLE_NAME = "WCMCATEGORY";

	public static final String DB_ID_NAME = "CATEGORYID";

	/**
	 * Yields 1 for each direct child row.
	 */
	private static final String QUERY_HAS_CHILDREN = "select 1 from WCMCATEGORY where PARENTID=?";

	public Category()
	{
		super();
	}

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
		return 0;
	}

	public String getCName()
	{
		return getPropertyAsString("CNAME");
	}

	public boolean setCName(String _sName) throws WCMException
	{
		return setProperty("CNAME", _sName);
	}

	public String getCDesc()
	{
		return getPropertyAsString("CDESC");
	}

	public boolean setCDesc(String _sDesc) throws WCMException
	{
		return setProperty("CDESC", _sDesc);
	}

	public int getParentId()
	{
		// An unset PARENTID reads as 0, so isRoot treats an unsaved category without a parent as a
		// root.
		return getPropertyAsInt("PARENTID", 0);
	}

	public boolean setParentId(int _nParentId) throws WCMException
	{
		return setProperty("PARENTID", _nParentId);
	}

	public int getRootId()
	{
		return getPropertyAsInt("ROOTID", 0);
	}

	public boolean setRootId(int _nRootId) throws WCMException
	{
		return setProperty("ROOTID", _nRootId);
	}

	public boolean isRoot()
	{
		return getParentId() == 0;
	}

	/**
	 * 没有任何子分类的分类是叶子
	 */
	public boolean isLeaf() throws WCMException
	{
		// Any query result other than 1 counts as having no children.
		return DBManager.getDBManager().sqlExecuteIntQuery(QUERY_HAS_CHILDREN, new int[] { getId() }) != 1;
	}

	public boolean isValid() throws WCMException
	{
		// These checks apply only to new objects. CNAME is required, and a missing PARENTID or
		// ROOTID is stored as 0, which makes the category a root.
		if (isAddMode())
		{
			if (getProperty("CNAME") == null)
			{
				throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(Category.class,
						"Category.label1", "属性CName没有设置(Category.isValid)"));
			}
			if (getProperty("PARENTID") == null)
				setParentId(0);
			if (getProperty("ROOTID") == null)
				setRootId(0);
		}
		return true;
	}

	public static Category findById(int _nId) throws WCMException
	{
		return (Category) BaseObj.findById(Category.class, _nId);
	}

	public static Category createNewInstance() throws WCMException
	{
		return (Category) BaseObj.createNewInstance(Category.class);
	}

	public String toString()
	{
		// Used in the deletion log in CategoryMgr.
		return getCName() + "[ID=" + getId() + "]";
	}
}
