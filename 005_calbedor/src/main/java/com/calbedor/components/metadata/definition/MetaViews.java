/*
 * Holds a loadable collection of metadata views stored in table XWCMVIEWINFO and keyed by
 * VIEWINFOID, with MetaView elements. The static factories bind a new instance to a user, then
 * either add ids from a string or open it with a WCMFilter.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 元数据模型集合类
 */
public class MetaViews extends CMSBaseObjs {	
	public MetaViews(User cu){
		super(cu);
	}
	public MetaViews(User cu,int batchSize,int batchNo) {
		super(cu, batchSize, batchNo);
	}
	
	protected String getDbTableName(){
		return "XWCMVIEWINFO";
	}

	public String getIdFieldName() {
		return "VIEWINFOID";
	}

	public Class getElementClass() {
		return MetaView.class;
	}
	
	/**
	 * A null or empty sIds returns an empty collection and never calls addElement.
	 */
	public static final MetaViews findByIds(User cu,String sIds){
		MetaViews views = createNewInstance(cu);
		if(sIds != null &&sIds.length()>0){
			views.addElement(sIds);
		}else{
			return views;
		}
		return views;
	}
	
	/**
	 * The open call runs the filter's query, and any failure is thrown as WCMException.
	 */
	public static final MetaViews openWCMObjs(User cu,WCMFilter filter) throws WCMException {
		MetaViews views = createNewInstance(cu);
		views.open(filter);
		return views;
	}

	public static MetaViews createNewInstance(User cu) {
		return new MetaViews(cu);
	}

	public BaseObjs newInstance() throws Exception {
		return new MetaViews(this.currUser);
	}
}
