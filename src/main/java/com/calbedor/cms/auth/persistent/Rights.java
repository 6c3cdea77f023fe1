/*
 * Holds rows of the WCMRIGHT table, keyed by RIGHTID, as Right elements. Each element ties an
 * operator type and id to an object type and id and carries a bit value. Besides the standard
 * static finders, the collection can merge all element values with OR and find the entry for a
 * given operator and object pair by a linear scan.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyBitsValue;

public class Rights extends CMSBaseObjs {

	public Rights(User currUser) {
		super(currUser);
	}

	public Rights(User currUser, int nSiteId, int nChannelId) {
		super(currUser, nSiteId, nChannelId);
	}
	protected String getDbTableName() {
		return "WCMRIGHT";
	}

	public String getIdFieldName() {
		return "RIGHTID";
	}

	public Class getElementClass() {
		return Right.class;
	}
	
	public BaseObjs newInstance() throws Exception {
		return new Rights(currUser);
	}
	
	/**
	 * The first non-null Right seeds a new bits value and later ones are ORed into it, e.g. 4 and
	 * 1 give 5. An empty set, or one whose elements are all null, returns null.
	 */
	public CMyBitsValue orAll()
	{
		CMyBitsValue oBitsValue = null ;
		Right rt = null ;
		for(int i=0; i<this.size(); i++) {
			rt = (Right)this.getAt(i) ;
			if(rt == null) {
				continue ;
			}
			if(oBitsValue == null) {
				oBitsValue = new CMyBitsValue(rt.getValue()) ;
			} else {
				oBitsValue.or(rt.getValue()) ;
			}
		}
		return 	oBitsValue ;

	}
	
	/**
	 * 根据指定的主客体对象实例定位在Rights集合中的位置
	 * @param oOperator 主对象实例
	 * @param oObject 客体对象实例
	 * @return 匹配主客体对象得到的权限在集合中的位置。如果未找到，则返回-1
	 *
	 */
	public int indexOf(CMSObj oOperator,CMSObj oObject)
	{
		// A null or invalid operator or object yields -1 without any ids being compared.
		if(oOperator == null || !oOperator.isValidInstance()) {
			return -1;
		}
		if(oObject == null || !oObject.isValidInstance()) {
			return -1;
		}
		return indexOf(oOperator.getWCMType(),oOperator.getId()
			,oObject.getWCMType(),oObject.getId());
	}
	
	public int indexOf(
		int nOperatorType,
		int nOperatorId,
		int nObjType,
		int nObjId 
	) {
		Right rt = null ;
		// Null elements are skipped and the first entry that matches all four fields wins, so any
		// duplicate after it is never returned.
		for(int i=0; i<this.size();i++) {
			rt = (Right)this.getAt(i) ;
			if(rt == null) {
				continue ;
			}
			if(rt.getOperatorType() == nOperatorType
				&& rt.getOperatorId() == nOperatorId
				&& rt.getObjType() == nObjType
				&& rt.getObjId() == nObjId) {
				return i ;
			}
		}
		return -1;
	}
	
	public static final Rights findByIds(
		User oUser,
		String sIds
	) throws WCMException {
		// An empty ID string fails with code 10 before any lookup is made.
		if(sIds.length() <= 0) {
			throw new WCMException(10,
				I18NMessage.get(Rights.class,"Rights.label1","指定对象ID序列无效！") );
		}

		return (Rights)CMSBaseObjs.findWCMObjsByIds(oUser,Rights.class,sIds);
	}

	public static final Rights openWCMObjs(
		User oUser,
		WCMFilter oFilter
	) throws WCMException {
		return (Rights)CMSBaseObjs.openWCMObjs(oUser,Rights.class,oFilter);
	}
	
	public static Rights createNewInstance(User oUser) throws WCMException {
		return (Rights)createInstance(oUser,Rights.class);
	}
}
