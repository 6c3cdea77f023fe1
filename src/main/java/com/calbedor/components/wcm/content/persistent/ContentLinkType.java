/*
 * Maps one row of WCMCONTENTLINKTYPE, a category record holding a TYPENAME and a TYPEDESC, onto
 * the CMSObj property model. Before saving, isValid requires a non-empty name and queries for
 * another row with the same name, so names stay unique across the table. Insert only proceeds for
 * a new object that has properties set. The static finders and the factory wrap the generic
 * BaseObj lookups.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;

/** 内容热词分类
 * 内容热词分类，用于对热词进行分类
 */
public class ContentLinkType extends CMSObj
{

	/* 对象类型和数据库表信息 */
	public final static int OBJ_TYPE = 68828714;
	/**
	 * ContentLinkTypes builds its queries from these same table and id names, so changing either
	 * constant changes both the single object and the collection.
	 */
	public final static String DB_TABLE_NAME = "WCMCONTENTLINKTYPE";
	public final static String DB_ID_NAME = "CONTENTLINKTYPEID";

	/* -------- 方法 -------- */

	/** 获得对象在数据库中对应的表名（不考虑分布式名称）
	 * 
	 * @return 返回表名称
	 */
	@Override
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	/**
	 * 获得数据表的记录id字段名称 子类中必须覆盖本函数，如果实际的id字段名称与数据对象中定义的不符。
	 * 
	 * @return <int> 返回Obj的数据表中记录id字段的名称
	 */
	@Override
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/** 获得对象的类型
	 * 
	 * @return int 返回对象类型值
	 */
	@Override
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/* -------- 属性 -------- */

	/**
	 * 获得分类名称 属性TypeName
	 */
	public String getTypeName()
	{
		return getPropertyAsString("TYPENAME");
	}

	/**
	 * 设置分类名称 属性TypeName
	 */
	public boolean setTypeName(String sName) throws WCMException
	{
		return setProperty("TYPENAME", sName);
	}

	/**
	 * 获得分类描述 属性TypeDesc
	 */
	public String getTypeDesc()
	{
		return getPropertyAsString("TYPEDESC");
	}

	/**
	 * 设置分类描述 属性TypeDesc
	 */
	public boolean setTypeDesc(String sDesc) throws WCMException
	{
		return setProperty("TYPEDESC", sDesc);
	}

	/* -------- 虚方法/接口 -------- */

	// 检查数据有效性
	// 意义是否完整？检查值是否合理？
	@Override
	public boolean isValid() throws WCMException
	{
		String tn = null;
		// Holds the WHERE condition for the duplicate-name check; it stays empty when nothing
		// about the name needs checking, and then no query runs.
		StringBuffer sb = new StringBuffer(32);
		// 1. 检查TypeName
		if(isAddMode())
		{		
			tn = getPropertyAsString("TYPENAME");
			if(CMyString.isEmpty(tn)) {
				throw new WCMException(1106, I18NMessage
						.get(ContentLinkType.class,"ContentLinkType.label1" ,"属性TYPENAME没有设置(ContentLinkType.isValid)"));
			}
			// 单引号转义，避免拼接SQL时被注入
			sb.append("TypeName='").append(tn.replace("'", "''")).append("'");
		}
		else if(isModified())
		{
			// An edited object is checked only when TYPENAME itself changed; other edits leave the
			// condition empty and skip the duplicate query.
			if(isChangeProperty("TYPENAME"))
			{		
				tn = getNewPropertyAsString("TYPENAME");
				if(CMyString.isEmpty(tn)) {
					throw new WCMException(1106, I18NMessage.get(
							ContentLinkType.class,"ContentLinkType.label3" ,"属性TYPENAME没有设置"));
				}
				sb.append("TypeName='").append(tn.replace("'", "''")).append("'");
				// Excludes the row being edited, so keeping its own name is not a clash; for the
				// name News on id 7 the condition reads TypeName='News' AND NOT
				// CONTENTLINKTYPEID=7.
				sb.append(" AND NOT ").append(DB_ID_NAME).append("=")
						.append(getId());
			}
		}
		else
			throw new WCMException(1107,
					I18NMessage.get(ContentLinkType.class,"ContentLinkType.label2","对象属性没有更改(ContentLinkType.isValid)"));
		// 检查是否重名
		if((sb.length()>0)&&checkExists(sb.toString())){
				throw new WCMException(1108, I18NMessage
						.get(ContentLinkType.class,"ContentLinkType.label4" ,"系统已存在[")+tn+ I18NMessage.get(ContentLinkType.class,"ContentLinkType.label5","]这一分类!"));
		}
		return true;
	}

	// 插入
	@Override
	public void insert(User user) throws WCMException
	{
		// A new object with no properties set, or any object that is not new, is silently not
		// inserted and no error is raised.
		if(isAddMode()&&isModified())
		{
			super.insert(user);
		}
	}

	/** 通过编号(id)查找对象，对象的编号在数据库中是唯一的
	 * 
	 * @return ContentLinkType 对象不存在时返回null，否则返回ContentLinkType对象实例。
	 * @exception WCMException 对象不合法时抛出，和数据操作相关的方法都可能会抛出本异常。
	 * @param int 对象编号
	 */
	public final static ContentLinkType findById(int id) throws WCMException
	{
		// Ids of zero or below return null without touching the database.
		if(id <= 0)
			return null;		
		return (ContentLinkType) BaseObj.findById(ContentLinkType.class, id);
	}

	/** （静态方法）创建ContentLinkType类的新实例
	 * 
	 * @return 返回新的ContentLinkType对象实例
	 */
	public final static ContentLinkType createNewInstance()
	{
		return new ContentLinkType();
	}

	/** 根据主键获得ContentLinkType对象实例
	 * 
	 * @param kv
	 *            ContentLinkType的主键值，可以直接使用int或String类型
	 * @return ContentLinkType 对象不存在时返回null，否则返回ContentLinkType对象实例。
	 * @exception WCMException
	 *                对象不合法时抛出，和数据操作相关的方法都可能会抛出本异常。
	 */
	public final static ContentLinkType findByKey(Object kv) throws WCMException
	{
		return (ContentLinkType) BaseObj.findByKey(ContentLinkType.class, kv);
	}
	
	/**
	 * 获得对象在界面显示的名称。
	 */
	@Override
	public String toString()
	{
		// Under the English build only the name is shown; otherwise the localized label, the id
		// and a closing bracket are appended to the name.
		if(IS_ENGVERSION)
			return getTypeName();
		return getTypeName()+ I18NMessage.get(ContentLinkType.class,"ContentLinkType.label6" ,"[热词分类-")+getId()+ "]";
	}
}
