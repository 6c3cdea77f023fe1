/*
 * Collection of DocBak backup rows from WCMDOCBAK keyed by DOCBAKID; the static methods hand
 * loading by filter, loading by id list and creation to the generic CMSBaseObjs helpers, passing
 * this class so the results can be cast back to DocBaks.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * DocBak对象集合
 */
public class DocBaks extends CMSBaseObjs
{

	public DocBaks(User user)
	{
		super(user);
	}

	public DocBaks(User user, int start, int count)
	{
		super(user, start, count);
	}

	/* -------- 数据库表信息 -------- */

	protected String getDbTableName()
	{
		return DocBak.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DocBak.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return DocBak.class;
	}


	public BaseObjs newInstance() throws Exception
	{
		return new DocBaks(currUser);
	}

	/* -------- 静态函数 -------- */

	/**
	 * 根据DocBak的Id列表创建对象集合
	 * 
	 * @param docids <String> id的序列，以逗号分隔。如："1,2,3"
	 * @param user user 对象
	 * @return DocBaks 对象
	 */
	public final static DocBaks findByIds(User user, String docids) throws WCMException
	{
		// An id string of length zero fails with error code 10 instead of returning an empty
		// collection, unlike the ContentLinks and DefaultFormats versions.
		if(docids.length() <= 0)
			throw new WCMException(10, I18NMessage.get(DocBaks.class,"DocBaks.label1" ,"指定对象ID序列无效！"));
		return (DocBaks) findWCMObjsByIds(user, DocBaks.class, docids);
	}
	
	public final static DocBaks openWCMObjs(User user, WCMFilter filter)
			throws WCMException
	{
		return (DocBaks) CMSBaseObjs.openWCMObjs(user, DocBaks.class, filter);
	}

	public static DocBaks createNewInstance(User user) throws WCMException
	{
		// Built through the base factory rather than the constructor.
		DocBaks objs = (DocBaks) createInstance(user, DocBaks.class);
		return objs;
	}
}
