/*
 * Persistent record of a document's hit count, mapped to the XWCMDOCUMENTHITSCOUNT table with
 * DOCUMENTHITSCOUNTID as its key field. Each getter and setter reads or writes one upper-case
 * property through the inherited property store. Integer getters pass 0 as the default to
 * getPropertyAsInt. isValid and insert decide when a write goes ahead, while the static finders
 * and createNewInstance hand off to BaseObj with this class.
 */
package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 文档统计<br>
 * 文档点击率统计对象
 * 
 */
public class DocumentHitsCount extends CMSObj
{
	/**
	 * Type code returned by getWCMType.
	 */
	public static final int OBJ_TYPE = 754425548;

	public static final String DB_TABLE_NAME = "XWCMDOCUMENTHITSCOUNT";

	public static final String DB_ID_NAME = "DOCUMENTHITSCOUNTID";

	/**
	 * 取得对象存储在数据库中的主表名
	 * 
	 * @return 主表名
	 */
	@Override
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	/**
	 * 取得对象存储在数据库中主表主键的字段名
	 * 
	 * @return 主表主键的字段名
	 */
	@Override
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/**
	 * 取得对象类型
	 * 
	 * @return 对象类型
	 */
	@Override
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/**
	 * 获取文档ID<br>
	 * 对应属性：DocId<br>
	 * 属性说明：文档ID
	 */
	public int getDocId()
	{
		return getPropertyAsInt("DOCID", 0);
	}

	/**
	 * 设置文档ID<br>
	 * 对应属性：DocId<br>
	 * 属性说明：文档ID
	 */
	public boolean setDocId(int nDocId) throws WCMException
	{
		return setProperty("DOCID", nDocId);
	}

	/**
	 * 获取文档标题<br>
	 * 对应属性：DocTitle<br>
	 * 属性说明：文档标题
	 */
	public String getDocTitle()
	{
		return getPropertyAsString("DOCTITLE");
	}

	/**
	 * 设置文档标题<br>
	 * 对应属性：DocTitle<br>
	 * 属性说明：文档标题
	 */
	public boolean setDocTitle(String sDocTitle) throws WCMException
	{
		return setProperty("DOCTITLE", sDocTitle);
	}

	/**
	 * 获取栏目ID<br>
	 * 对应属性：ChnlId<br>
	 * 属性说明：栏目ID
	 */
	public int getChnlId()
	{
		return getPropertyAsInt("CHNLID", 0);
	}

	/**
	 * 设置栏目ID<br>
	 * 对应属性：ChnlId<br>
	 * 属性说明：栏目ID
	 */
	public boolean setChnlId(int nChnlId) throws WCMException
	{
		return setProperty("CHNLID", nChnlId);
	}

	/**
	 * 获取ChnlName
	 */
	public String getChnlName()
	{
		return getPropertyAsString("CHNLNAME");
	}

	/**
	 * 设置ChnlName
	 */
	public boolean setChnlName(String sChnlName) throws WCMException
	{
		return setProperty("CHNLNAME", sChnlName);
	}

	/**
	 * 获取创建文档的用户<br>
	 * 对应属性：DocCrUser<br>
	 * 属性说明：创建文档的用户
	 */
	public String getDocCrUser()
	{
		return getPropertyAsString("DOCCRUSER");
	}

	/**
	 * 设置创建文档的用户<br>
	 * 对应属性：DocCrUser<br>
	 * 属性说明：创建文档的用户
	 */
	public boolean setDocCrUser(String sDocCrUser) throws WCMException
	{
		return setProperty("DOCCRUSER", sDocCrUser);
	}

	/**
	 * 获取文档创建时间
	 */
    public CMyDateTime getDocCrTime()
    {
        // The property is cast straight to CMyDateTime, so it must hold that type or be null.
        return (CMyDateTime) getProperty("DOCCRTIME");
    }

	/**
	 * 设置文档创建时间
	 */
    public boolean setDocCrTime(CMyDateTime sDocCrTime) throws WCMException
    {
		return setProperty("DOCCRTIME", sDocCrTime);
	}

	/**
	 * 获取点击次数
	 */
	public int getHitsCount()
	{
		return getPropertyAsInt("HITSCOUNT", 0);
	}

	/**
	 * 设置点击次数
	 */
	public boolean setHitsCount(int nHitsCount) throws WCMException
	{
		return setProperty("HITSCOUNT", nHitsCount);
	}

	/**
	 * 获取点击时间
	 */
	public CMyDateTime getHitsTime()
	{
		return (CMyDateTime) getProperty("HITSTIME");
	}

	/**
	 * 设置点击时间
	 */
	public boolean setHitsTime(CMyDateTime cdtHitstime) throws WCMException
	{
		return setProperty("HITSTIME", cdtHitstime);
	}

	/**
	 * 判断对象是否有效<br>
	 * 当操作模式为增加时，检查一下必须值是否为NULL<br>
	 * 当操作模式为修改时，必须要有对象属性的改变<br>
	 * 
	 * @return true 文档对象可以合法的进行数据操作<br>
	 *         其他：不能合法的进行数据操作
	 * @exception WCMException
	 *                当非法操作时将抛出此异常，异常中描述非法的原因
	 */
	@Override
	public boolean isValid() throws WCMException
	{
		// In add mode the record needs DOCID, DOCTITLE, CHNLID, HITSCOUNT and HITSTIME. CHNLNAME,
		// DOCCRUSER and DOCCRTIME may be left unset. The first missing required property throws
		// code 1106 with its name.
		if (this.isAddMode())
		{
			if (getProperty("DOCID") == null)
				throw new WCMException(1106,
						"属性DocId没有设置(DocumentHitsCount.isValid)");
			if (getProperty("DOCTITLE") == null)
				throw new WCMException(1106,
						"属性DocTitle没有设置(DocumentHitsCount.isValid)");
			if (getProperty("CHNLID") == null)
				throw new WCMException(1106,
						"属性ChnlId没有设置(DocumentHitsCount.isValid)");
			if (getProperty("HITSCOUNT") == null)
				throw new WCMException(1106,
						"属性HitsCount没有设置(DocumentHitsCount.isValid)");
			if (getProperty("HITSTIME") == null)
				throw new WCMException(1106,
						"属性HitsTime没有设置(DocumentHitsCount.isValid)");
		}
		else
		{
			// Outside add mode, an object with no changed property is rejected with code 1107.
			if (!this.isModified())
				throw new WCMException(1107,
						"对象属性没有更改(DocumentHitsCount.isValid)");
		}
		return true;
	}

	/**
	 * 插入记录到物理库<br>
	 * 
	 * @param oUser
	 *            拥有操作对象所需权限的用户
	 */
	@Override
	public void insert(User oUser) throws WCMException
	{
		// Only a new object with changed properties is passed to the superclass insert. Otherwise
		// the call returns without writing or throwing.
		if (isAddMode() && isModified())
		{
			super.insert(oUser);
		}
	}

	/**
	 * 根据ID获得类DocumentHitsCount的实例对象
	 * 
	 * @param id
	 *            将要查询的ID
	 * @return 查询到的DocumentHitsCount, 若无此ID的类, 可能返回null
	 */
	public static final DocumentHitsCount findById(int id)
			throws WCMException
	{
		// Zero and negative ids return null without calling BaseObj.findById.
		if (id <= 0)
			return null;
		return (DocumentHitsCount) BaseObj.findById(DocumentHitsCount.class,
				id);
	}

	/**
	 * 创建一个DocumentHitsCount的实例
	 * 
	 * @return DocumentHitsCount的实例
	 */
	public static final DocumentHitsCount createNewInstance()
			throws WCMException
	{
		return (DocumentHitsCount) BaseObj
				.createNewInstance(DocumentHitsCount.class);
	}

	/**
	 * 根据关键字查找一个DocumentHitsCount类的实例
	 * 
	 * @param key
	 *            表达式
	 * @return 返回key所指定的类的实例
	 */
	public static final DocumentHitsCount findByKey(Object key)
			throws WCMException
	{
		return (DocumentHitsCount) BaseObj.findByKey(
				DocumentHitsCount.class, key);
	}
}
