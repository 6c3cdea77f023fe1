/*
 * Collection of ChnlDoc rows read from the WCMCHNLDOC table and keyed by RECID. Its static
 * factories pass ChnlDocs.class to the generic CMSBaseObjs helpers and cast the result back.
 * getDocIdsAsString turns the loaded rows into a comma-separated list of document ids.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;

public class ChnlDocs extends CMSBaseObjs
{

	public ChnlDocs( com.calbedor.cms.auth.persistent.User _currUser )
	{
		super( _currUser );
	}

	public ChnlDocs( com.calbedor.cms.auth.persistent.User _currUser, int _initCapacity, int _incCapacity )
	{
		super( _currUser, _initCapacity, _incCapacity );
	}

	protected String getDbTableName()
	{
		return "WCMCHNLDOC";
	}

	public String getIdFieldName()
	{
		return "RECID";
	}

	public Class getElementClass()
	{
		return ChnlDoc.class;
	}

	public BaseObjs newInstance() throws Exception
	{
		return new ChnlDocs( currUser );
	}

	/**
	 * 根据ID序列构造内容容器。
	 * @param _currUser
	 *            - 操作当前集合的用户
	 * @param _sIds
	 *            - 包含ID序列的字符串，各ID间以','隔开。如： 101,102,120
	 * @return 根据ID序列构造的内容容器
	 */
	public final static ChnlDocs findByIds( com.calbedor.cms.auth.persistent.User _currUser, String _sIds )
			throws WCMException
	{
		// An empty id string is rejected with error 10, unlike ContentExtFields.findByIds, which
		// returns an empty collection.
		if( _sIds.length() <= 0 )
			throw new WCMException( 10, I18NMessage
					.get(ChnlDocs.class, "ChnlDocs.label1", "指定对象ID序列无效！"));
		return ( ChnlDocs ) CMSBaseObjs.findWCMObjsByIds( _currUser, ChnlDocs.class, _sIds );
	}
	
	/**
	 * 创建新的容器对象
	 * 
	 * @param _currUser
	 *            - 操作当前集合的用户
	 * 
	 * @param _filter
	 *            - 数据集的操作过滤器
	 * 
	 * @return 新创建集合内容
	 * 
	 * @exception WCMException
	 *                处理过程中的异常
	 */
	public final static ChnlDocs openWCMObjs( com.calbedor.cms.auth.persistent.User _currUser,
			com.calbedor.infra.persistent.WCMFilter _filter ) throws WCMException
	{
		return ( ChnlDocs ) CMSBaseObjs.openWCMObjs( _currUser, ChnlDocs.class, _filter );
	}

	/**
	 * 创建新的容器对象
	 * 
	 * @param _currUser
	 *            - 操作当前集合的用户
	 * @return 新的容器对象
	 */
	public static ChnlDocs createNewInstance( com.calbedor.cms.auth.persistent.User _currUser )
			throws WCMException
	{
		return ( ChnlDocs ) CMSBaseObjs.createInstance( _currUser, ChnlDocs.class );
	}

	public String getDocIdsAsString()
	{
		// Document ids are joined in collection order: rows with DocIds 101 and 102 give
		// "101,102".
		StringBuilder docIds=new StringBuilder();
		int size=size();ChnlDoc chnlDoc; 
		for (int i=0;i<size;i++)
		{
			chnlDoc=(ChnlDoc)this.getAt(i);
			docIds.append(chnlDoc.getDocId());
			docIds.append(",");
		}
		// The trailing comma is removed only when something was appended, so an empty collection
		// gives "".
		if(docIds.length()>0)
			docIds.deleteCharAt(docIds.length()-1);
		
		return docIds.toString();
	}
}
