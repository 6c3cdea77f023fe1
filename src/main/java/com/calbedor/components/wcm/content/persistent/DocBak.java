package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyDateTime;

import java.util.List;

/** 文档备份对象
* @see Document 文档基类<br><br>
*/
public class DocBak extends Document
{

	/* 对象类型和数据库表信息 */
	public final static int OBJ_TYPE = 611; 
	public final static String DB_TABLE_NAME = "WCMDOCBAK";
	public final static String DB_ID_NAME = "DOCBAKID";

	/* -------- 方法 -------- */

	/** 获得对象在数据库中对应的表名（不考虑分布式名称）
	 * 
	 * @return 返回表名称
	 */
	public String getDbTableName()
	{
		return DB_TABLE_NAME;
	}

	/**
	 * 获得数据表的记录id字段名称
	 * 子类中必须覆盖本函数，如果实际的id字段名称与数据对象中定义的不符。
	 * 
	 * @return <int> 返回Obj的数据表中记录id字段的名称
	 */
	public String getIdFieldName()
	{
		return DB_ID_NAME;
	}

	/** 获得对象的类型
	 * 
	 * @return int 返回对象类型值
	 */
	public int getWCMType()
	{
		return OBJ_TYPE;
	}

/**
 * 获得备份文档所在Doc的id
 * @return id
 */
	public int getDocId()
	{
		return getPropertyAsInt("DOCID", 0);
	}
/**
 * 设置备份文档所在Doc的id
 * @param docId 文档id
 * @return true成功，false失败
 * @throws WCMException 异常抛出
 */
	public boolean setDocId(int docId) throws WCMException
	{
		return setProperty("DOCID", docId);
	}
/**
 * 设置备份文档所在Doc的id
 * @param doc 文档对象
 * @return true成功，false失败
 * @throws WCMException 异常抛出
 */
	public boolean setDocId(Document doc) throws WCMException
	{
		// The document must be non-null and a valid instance; otherwise code 10 is thrown.
		if(doc == null || doc.isValidInstance() == false)
			throw new WCMException(10, I18NMessage.get(DocBak.class,"DocBak.label1" ,"文档对象无效（DocBak.setDocId）"));
		return setDocId(doc.getId());
	}
  
	//获得文档备份的源Document对象
	public Document getDocument() throws WCMException
	{
		return Document.findById(getDocId());
	}

	/**
	 * 获得备份文档所属用户的用户名
	 * @return 用户名
	 */
	public String getBakUserName()
	{
		return (String) getProperty("BAKUSER");
	}
	/**
	 * 获得备份文档所属用户的用户对象
	 * @return User 对象
	 */	
	public User getBakUser()
	{
		String bakUserName = getBakUserName();
		// Returns null when BAKUSER is unset; otherwise returns whatever User.findByName gives for
		// the stored name.
		return bakUserName == null ? null : User.findByName(bakUserName);
	}
	/**
	 * 设置备份文档所属用户的用户名
	 * @param userName 用户名
	 * @return true成功，false失败
	 * @throws WCMException 异常抛出
	 */
	public boolean setBakUser(String userName) throws WCMException
	{
		// If no user is found for the name, the overload below throws code 10.
		return this.setBakUser(User.findByName(userName));
	}
	/**
	 * 设置备份文档所属用户的用户对象
	 * @param bakUser 用户对象
	 * @return true成功，false失败
	 * @throws WCMException 异常抛出
	 */
	public boolean setBakUser(User bakUser) throws WCMException
	{
		if(bakUser == null || bakUser.isValidInstance() == false)
			throw new WCMException(10, I18NMessage.get(DocBak.class,"DocBak.label2" ,"无效的用户对象(DocBak.setBakUser)"));
		// Only the user name is stored, not the user id.
		return setProperty("BAKUSER", bakUser.getName());		
	}

	/** 获得BakTime属性
	 * 
	 * @return CMyDateTime
	 */
	public CMyDateTime getBakTime()
	{
		return getPropertyAsDateTime("BAKTIME");
	}

	/** 设置BakTime属性
	 * @return bool 返回设置结果
	 * @throws WCMException 
	 */
	protected boolean setBakTime() throws WCMException
	{
		// Stamps the current time; called by insert when BAKTIME was not set.
		return setProperty("BAKTIME", CMyDateTime.now());
	}

	/* -------- 虚方法/接口 -------- */

	//保持添加之后,不允许有任何的修改
	public boolean setProperty(String strName, Object propertyvalue) throws WCMException {
		// After the object leaves add mode every write is dropped, yet true is returned, so
		// callers cannot tell the value was ignored. Only a message is printed.
		if(!isAddMode()) {
			System.out.println(I18NMessage.get(DocBak.class,"DocBak.label3" ,"文档备份不允许修改（DocBak.setBakUser）"));
			return true;
		}
		return super.setProperty(strName, propertyvalue);
	}	

	//文档备份不允许被更新
	public synchronized void update(User user) throws WCMException
	{
		// Backups are write-once: update always throws 1100.
		throw new WCMException(1100,
				I18NMessage.get(DocBak.class,"DocBak.label4" ,"文档备份不允许修改（DocBak.update）"));
	}
	
	@Override
	public void insert(User user) throws WCMException
	{
		// Skipped when the object is not new or has no properties.
		if(isAddMode() && getAllProperty() != null)
		{		
			//自动设置BakTime
			if(getAllProperty().get("BAKTIME") == null)
				setBakTime();
			
			// BAKTIME is filled in before this call because setProperty ignores writes once add
			// mode ends.
			super.insert(user);
		}
	}

	@Override
	public int delete(User user) throws WCMException
	{		
		// An invalid instance returns 0 without reaching the base delete.
		if(!isValidInstance())
			return 0;
		
		return super.delete(user);
	}

	@Override
	public List getHTMLWCMFiles()
	{
		// Returns null rather than an empty list, so callers must handle null.
		return null;
	}


	/* -------- 静态函数 -------- */

	/** 通过编号(id)查找文档备份对象，对象的编号在数据库中是唯一的
	 * 
	 * @return Document 对象不存在时返回null，否则返回DocBak对象实例。
	 * @exception WCMException 对象不合法时抛出，和数据操作相关的方法都可能会抛出本异常。
	 * @param int 对象编号
	 */
	public final static Document findById(int id) throws WCMException
	{
		if(id <= 0)
			return null;
		
		// Declared as Document, but the object is a DocBak and can be cast back.
		return (DocBak) BaseObj.findById(DocBak.class, id);
	}

	/** （静态方法）创建DocBak类的新实例
	 * 
	 * @return 返回null表示数据操作失败
	 */
	public final static Document createNewInstance() throws WCMException
	{
		return (DocBak) BaseObj.createNewInstance(DocBak.class);
	}

	/** 根据主键获得DocBak对象实例
	 * 
	 * @param key <Object> DocBak的主键值，可以直接使用int或String类型
	 * @return Document 对象不存在时返回null，否则返回DocBak对象实例。
	 * @exception WCMException 对象不合法时抛出，和数据操作相关的方法都可能会抛出本异常。
	 */
	public final static Document findByKey(Object key) throws WCMException
	{
		return (DocBak) BaseObj.findByKey(DocBak.class, key);
	}
	
}
