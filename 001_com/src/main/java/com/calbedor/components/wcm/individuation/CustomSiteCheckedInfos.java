/*
 * Collection type for CustomSiteCheckedInfo records, reusing that class's table and id-column
 * constants so the two stay aligned. createNewInstance and newInstance build empty collections
 * bound to a user. findByIds fills one from an id string, and openWCMObjs loads the rows matching
 * a WCMFilter through the generic CMSBaseObjs loader.
 */
package com.calbedor.components.wcm.individuation;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class CustomSiteCheckedInfos extends CMSBaseObjs {
	public CustomSiteCheckedInfos(User _currUser){
		super(_currUser);
	}
	public CustomSiteCheckedInfos(User _currUser, int _initCapacity, int _incCapacity){
		super(_currUser, _initCapacity, _incCapacity);
	}
	protected String getDbTableName(){
		return CustomSiteCheckedInfo.DB_TABLE_NAME;
	}
	public Class getElementClass(){
		return CustomSiteCheckedInfo.class;
	}
	public String getIdFieldName(){
		return CustomSiteCheckedInfo.DB_ID_NAME;
	}
	/**
	 * Creates a fresh collection of the same type, bound to the same user.
	 */
	public BaseObjs newInstance() throws Exception{
		return new CustomSiteCheckedInfos(currUser);
	}
	public static CustomSiteCheckedInfos createNewInstance(User _currUser){
		return new CustomSiteCheckedInfos(_currUser);
	}
    public static final CustomSiteCheckedInfos findByIds(User _currUser, String _sIds){
		CustomSiteCheckedInfos currCustomSiteCheckedInfos = CustomSiteCheckedInfos.createNewInstance(_currUser);
		// A null or empty id string yields an empty collection rather than null.
		if ((_sIds != null) && (_sIds.length() > 0)){
			currCustomSiteCheckedInfos.addElement(_sIds);
			return currCustomSiteCheckedInfos;
		}
		return currCustomSiteCheckedInfos;
	}
	public static final CustomSiteCheckedInfos openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException{
		// The generic loader is given this class, and its result is cast back to it.
		return (CustomSiteCheckedInfos) CMSBaseObjs.openWCMObjs(_currUser, CustomSiteCheckedInfos.class, _filter);
	}
}
