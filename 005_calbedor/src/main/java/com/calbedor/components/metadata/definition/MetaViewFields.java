/*
 * Holds a loadable collection of view field records stored in table XWCMVIEWFIELDINFO and keyed by
 * VIEWFIELDINFOID, with MetaViewField elements. The static factories bind a new instance to a
 * user, then either add ids from a string or open the collection with a WCMFilter.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class MetaViewFields extends CMSBaseObjs {	
	public MetaViewFields(User cu){
		super(cu);
	}
	public MetaViewFields(User cu,int batchSize,int batchNo) {
		super(cu, batchSize, batchNo);
	}
	
	protected String getDbTableName(){
		return "XWCMVIEWFIELDINFO";
	}

	public String getIdFieldName() {
		return "VIEWFIELDINFOID";
	}

	public Class getElementClass() {
		return MetaViewField.class;
	}
	
	/**
	 * A null or empty sIds gives an empty collection; otherwise the whole string goes to
	 * addElement as is.
	 */
	public static final MetaViewFields findByIds(User cu,String sIds){
		MetaViewFields fields = createNewInstance(cu);
		if(sIds != null &&sIds.length()>0){
			fields.addElement(sIds);
		}else{
			return fields;
		}
		return fields;
	}
	
	public static final MetaViewFields openWCMObjs(User cu,WCMFilter filter) throws WCMException {
		MetaViewFields fields = createNewInstance(cu);
		fields.open(filter);
		return fields;
	}

	public static MetaViewFields createNewInstance(User cu) {
		return new MetaViewFields(cu);
	}

	/**
	 * Only the current user is passed on, so the new collection uses the default constructor
	 * rather than this one's batch settings.
	 */
	public BaseObjs newInstance() throws Exception {
		return new MetaViewFields(this.currUser);
	}
}
