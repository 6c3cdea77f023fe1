/*
 * Holds a collection of MetaViewFieldGroup records, taking the table and id column from that
 * class's constants so both classes use the same table. The static factories bind a new instance
 * to a user, then either open it with a WCMFilter or add ids from a string. newInstance creates
 * another empty collection for the same user.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class MetaViewFieldGroups extends CMSBaseObjs {


	public MetaViewFieldGroups(User cu){
		super(cu);
	}
	public MetaViewFieldGroups(User cu,int batchSize,int batchNo) {
		super(cu, batchSize, batchNo);
	}
	
	protected String getDbTableName(){
		return MetaViewFieldGroup.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return MetaViewFieldGroup.DB_ID_NAME;
	}

	public Class getElementClass() {
		return MetaViewFieldGroup.class;
	}
	
	/**
	 * A null or empty sIds returns an empty collection without calling addElement.
	 */
	public static final MetaViewFieldGroups findByIds(User cu,String sIds){
		MetaViewFieldGroups groups = createNewInstance(cu);
		if(sIds != null &&sIds.length()>0){
			groups.addElement(sIds);
		}else{
			return groups;
		}
		return groups;
	}
	
	public static final MetaViewFieldGroups openWCMObjs(User cu,WCMFilter filter) throws WCMException {
		MetaViewFieldGroups groups = createNewInstance(cu);
		groups.open(filter);
		return groups;
	}
	
	public static MetaViewFieldGroups createNewInstance(User cu) {
		return new MetaViewFieldGroups(cu);
	}

	public BaseObjs newInstance() throws Exception {
		return new MetaViewFieldGroups(this.currUser);
	}



}
