/*
 * Collection type for ChnlDoc records. It ties the inherited CMSBaseObjs loading code to ChnlDoc's
 * table name, primary-key field and element class, so loaded rows come back as ChnlDoc objects.
 * Each static helper passes ChnlDocs.class to the matching CMSBaseObjs routine and casts the
 * result back to ChnlDocs.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ChnlDocs extends CMSBaseObjs { 

	public ChnlDocs(User oUser) {
		super(oUser);
	}

	public ChnlDocs(User oUser, int siteId, int nClassify) {
		super(oUser, siteId, nClassify);
	}

	@Override
	protected String getDbTableName() {
		return ChnlDoc.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return ChnlDoc.DB_ID_NAME;
	}
	
	/**
	 * 返回集合元素的类
	 */
	@Override
	public Class getElementClass() {
		return ChnlDoc.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		// Passes only the current user, so a site id or classify value given to the three-argument
		// constructor is not handed to the new instance here.
		return new ChnlDocs(currUser);
	}

	/**
	 * 根据编号序列获取多个对象(公共函数)
	 * @param oUser
	 * @param sDBIdSeq
	 * @return WcmChnlDoc集合
	 * @throws WCMException
	 */
	public static final ChnlDocs findByIds(User oUser, String sDBIdSeq) throws WCMException {
		// An empty ID sequence is rejected with error code 10 before any lookup. A null sequence
		// fails earlier, with a NullPointerException from length().
		if (sDBIdSeq.length() <= 0) {
			throw new WCMException(10, I18NMessage.get(ChnlDocs.class, "ChnlDocs.label1", "指定对象ID序列无效！"));
		}
		return (ChnlDocs) CMSBaseObjs.findWCMObjsByIds(oUser, ChnlDocs.class, sDBIdSeq);
	}

	/**
	 * 打开所有满足SQLWhere条件的对象
	 * @param oUser
	 * @param oFilter
	 * @return 满足条件的集合对象
	 * @throws WCMException
	 */
	public static final ChnlDocs openWCMObjs(User oUser, WCMFilter oFilter) throws WCMException {
		return (ChnlDocs) CMSBaseObjs.openWCMObjs(oUser, ChnlDocs.class, oFilter);
	}
	
	/**
	 * 根据用户创建新的ChnlDocs对象
	 * @param oUser  登陆用户
	 * @return 新的WcmChnlDocs实例
	 * @throws WCMException
	 */
	public static ChnlDocs createNewInstance(User oUser) throws WCMException{
		return (ChnlDocs)CMSBaseObjs.createInstance(oUser, ChnlDocs.class);
	}
	
}
