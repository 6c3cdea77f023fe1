/*
 * Maps a reply row in WCMDOCREPLY that points at a document through REDOCID and carries a
 * REPLYTYPE, title, content and description. The document id and the type can only be set while
 * the object is new, so once stored a reply stays attached to the same document with the same
 * type. isValid demands REDOCID and CRUSER on creation, and insert sets the creation time just
 * before the base insert runs.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * 文档回复类 说明：引用关系为docId
 */
public class DocReply extends CMSObj
{

	/* 对象类型和数据库表信息 */
	public final static int OBJ_TYPE = 603;
	public final static String DB_TABLE_NAME = "WCMDOCREPLY";
	public final static String DB_ID_NAME = "DOCREPLYID";

	/* -------- 方法 -------- */

	/** 获得对象在数据库中对应的表名（不考虑分布式名称）
	 */
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	/**
	 * 获得数据表的记录id字段名称
	 * 
	 * @return <int> 返回Obj的数据表中记录id字段的名称
	 */
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/** 获得对象的类型
	 */
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

	/* -------- 属性 -------- */

	/** 属性DocId */
	public int getDocId()
	{
		// Reads REDOCID, not a DOCID column; 0 means unset.
		return getPropertyAsInt("REDOCID", 0);
	}
	/** 属性DocId */
	public boolean setDocId(int docId) throws WCMException
	{
		// Any call on a stored reply throws code 1102, even when the value is unchanged.
		if(!isAddMode()){
			throw new WCMException(1102,I18NMessage.get(DocReply.class,"DocReply.label1","文档编号不允许修改(DocReply.setDocId)"));
		}
			
		return setProperty("REDOCID", docId);
	}

	/** 属性Type */
	public int getType()
	{
		return getPropertyAsInt("REPLYTYPE", 0);
	}
	/** 属性Type */
	public boolean setType(int type) throws WCMException
	{
		if(!isAddMode())
			throw new WCMException(1102,I18NMessage.get(DocReply.class,"DocReply.label2","回复类型不允许修改(DocReply.setType)"));
		return setProperty("REPLYTYPE", type);
	}

 
	/** 属性Title */
	public String getTitle()
	{
		// The text getters cast the raw property and return whatever is stored, with no default
		// substituted.
		return (String) getProperty("RETITLE");
	}

 
	/** 属性Title */
	public boolean setTitle(String title) throws WCMException
	{
		return setProperty("RETITLE", title);
	}


	/** 属性Content */
	public String getContent()
	{
		return (String) getProperty("RECONTENT");
	}
	/** 属性Content */
	public boolean setContent(String content) throws WCMException
	{
		return setProperty("RECONTENT", content);
	}

	/** 属性Desc */
	public String getDesc()
	{
		return (String) getProperty("REDESC");
	}
	/** 属性Desc */
	public boolean setDesc(String desc) throws WCMException
	{
		return setProperty("REDESC", desc);
	}

	/* -------- 虚方法/接口 -------- */
	// 检查数据有效性
	// 意义是否完整？检查值是否合理？
	@Override
	public boolean isValid() throws WCMException
	{
		// Only new replies have required fields; an existing reply merely has to carry a change,
		// else code 1107 is thrown.
		if(isAddMode())
		{
			// 1. 检查DocId
			if(getProperty("REDOCID") == null) {
				throw new WCMException(1106, I18NMessage.get(
						DocReply.class,"DocReply.label3" ,"属性DocId没有设置(DocReply.isValid)"));
			}
			// 2. 检查CrUser
			if(getProperty("CRUSER") == null) {
				throw new WCMException(1106, I18NMessage
						.get(DocReply.class,"DocReply.label4" ,"属性CrUser没有设置(DocReply.isValid)"));
			}
		}
		else if(!isModified())
		{
			throw new WCMException(1107,  I18NMessage.get(DocReply.class,"DocReply.label5" ,"对象属性没有更改(DocReply.isValid)"));
		}
		return true;
	}

	// 插入
	@Override
	public void insert(User user) throws WCMException
	{
		// Skips insertion, without an error, for objects that are not new or have no property map.
		if(isAddMode() && getAllProperty() != null)
		{
			// The creation time is set here rather than by callers, before the base insert writes
			// the row.
			setCrTime();
			super.insert(user);
		}
	}


	/* -------- 静态函数 -------- */

	/** 通过编号(id)查找文档回复对象，对象的编号在数据库中是唯一的
	 * 
	 * @return 对象不存在时返回null，否则返回对象实例。
	 * @exception WCMException 对象不合法时抛出，和数据操作相关的方法都可能会抛出本异常。
	 * @param int 对象编号
	 */
	public final static DocReply  findById(int id) throws WCMException
	{
		// Ids of zero or below return null without a lookup.
		if(id <= 0)
			return null;

		return (DocReply ) BaseObj.findById(DocReply .class, id);
	}

	/** （静态方法）创建DocReply 类的新实例，并确保分配一个新的id
	 * 
	 * @return 返回null表示数据操作失败
	 */
	public final static DocReply  createNewInstance() throws WCMException
	{
		return (DocReply ) BaseObj.createNewInstance(DocReply .class);
	}

	/** 根据主键获得DocReply对象实例
	 * 
	 * @param key
	 *            <Object> DocReply的主键值，可以直接使用int或String类型
	 * @return DocReply 对象不存在时返回null，否则返回DocReply对象实例。
	 * @exception WCMException
	 *                对象不合法时抛出，和数据操作相关的方法都可能会抛出本异常。
	 */
	public final static DocReply findByKey(Object key) throws WCMException
	{
		return (DocReply ) BaseObj.findByKey(DocReply .class, key);
	}
}
