/*
 * Collection of DocReply rows from WCMDOCREPLY keyed by DOCREPLYID, with static loaders that pass
 * this class to the generic CMSBaseObjs helpers and cast the result back.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class DocReplys extends CMSBaseObjs 
{

	public DocReplys(User user)
	{
		super(user);
	}

	public DocReplys(User user, int start, int count)
	{
		super(user, start, count);
	}

	/* -------- 数据库表信息 -------- */

	protected String getDbTableName()
	{
		return DocReply.DB_TABLE_NAME;
	}

	public String getIdFieldName()
	{
		return DocReply.DB_ID_NAME;
	}

	public Class getElementClass()
	{
		return DocReply.class;
	}


	/**
	 * Copies keep the current user of this collection.
	 */
	public BaseObjs newInstance() throws Exception
	{
		return new DocReplys(currUser);
	}

	/* -------- 静态函数 -------- */

	/**
	 * 根据DocReply的Id列表创建对象集合
	 * 
	 * @param docids
	 *            <String> id的序列，以逗号分隔。如："1,2,3"
	 * @return DocReplys 对象
	 */
	public final static DocReplys findByIds(User user, String docids)
			throws WCMException
	{
		// An id list of length zero throws code 10 instead of giving an empty collection; a list
		// such as 1,2,3 is passed on to findWCMObjsByIds unchanged.
		if(docids.length() <= 0)
			throw new WCMException(10, I18NMessage.get(DocReplys.class,"DocReplys.label1" ,"指定对象ID序列无效！"));
		return (DocReplys) findWCMObjsByIds(user, DocReplys.class, docids);
	}

	public final static DocReplys openWCMObjs(User user, WCMFilter filter)
			throws WCMException
	{
		return (DocReplys) CMSBaseObjs.openWCMObjs(user, DocReplys.class, filter);
	}

	public static DocReplys createNewInstance(User user) throws WCMException
	{
		// Uses the base factory, unlike the plain constructor used by newInstance.
		DocReplys replys = (DocReplys) createInstance(user, DocReplys.class);
		return replys;
	}
}
