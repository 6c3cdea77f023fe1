/*
 * Holds a collection of extended-field records stored in the WCMEXTFIELD table and keyed by
 * EXTFIELDID. The inherited CMSBaseObjs code uses the table name, id column and element class
 * given here. Collections are loaded through a filter or built from an id string.
 */
package com.calbedor.cms.content;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class ExtendedFields extends CMSBaseObjs {

	public ExtendedFields(User _currUser){
		super(_currUser);
	}

	public ExtendedFields(User _currUser, int initialCapacity, int capacityIncrement){
		super(_currUser, initialCapacity, capacityIncrement);
	}

	protected String getDbTableName(){
		return "WCMEXTFIELD";
	}
	public String getIdFieldName() {
		return "EXTFIELDID";
	}

	public Class getElementClass(){
		return ExtendedField.class;
	}

	public BaseObjs newInstance() throws Exception{
		return new ExtendedFields(this.currUser);
	}

	/**
	 * The cast holds only because the base method is given ExtendedFields.class to build the
	 * collection.
	 */
	public static ExtendedFields openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		return (ExtendedFields) CMSBaseObjs.openWCMObjs(_currUser, ExtendedFields.class, _filter);
	}

	/**
	 * A null or empty id string returns an empty collection. Any other string is passed unchanged
	 * to addElement.
	 */
	public final static ExtendedFields findByIds(User _currUser,
							String _sIds) {
		ExtendedFields currExtendedFields = createNewInstance(_currUser);
		if (_sIds != null && _sIds.length() > 0){
			currExtendedFields.addElement(_sIds);
		}
		return currExtendedFields;
	}

	public static ExtendedFields createNewInstance(User _currUser)
	{
		return new ExtendedFields(_currUser);
	}

}
