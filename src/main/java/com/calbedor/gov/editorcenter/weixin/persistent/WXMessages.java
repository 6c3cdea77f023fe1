/*
 * Gives a list of WXMessage records stored in table XWCMWXMESSAGE, keyed by WXMESSAGEID, for a
 * given user. The three overrides tell the base class which table, id column and element type to
 * use. The static factories build an instance for the user and then either add ids from a string
 * or load rows through open with a filter.
 */
package com.calbedor.gov.editorcenter.weixin.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class WXMessages extends CMSBaseObjs{

	public WXMessages(User _currUser) {
		super(_currUser);
	}

	public WXMessages(User currUser, int _initCapacity, int _incCapacity) {
		super(currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return "XWCMWXMESSAGE";
	}

	@Override
	public String getIdFieldName() {
		return "WXMESSAGEID";
	}

	@Override
	public Class getElementClass() {
		return WXMessage.class;
	}

	/**
	 * A null or empty id string returns an empty collection rather than throwing.
	 */
	public static final WXMessages findByIds(User _currUser, String _sIds) {
		WXMessages currWXMESSAGEs = WXMessages.createNewInstance(_currUser);
		if ((_sIds != null) && (_sIds.length() > 0))
			currWXMESSAGEs.addElement(_sIds);
		return currWXMESSAGEs;
	}
	
	public static final WXMessages openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	 {
		WXMessages currWXMESSAGEs = createNewInstance(_currUser);
	   	currWXMESSAGEs.open(_filter);
	   	return (currWXMESSAGEs);
	 }

	public static WXMessages createNewInstance(User _currUser) {
		return new WXMessages(_currUser);
	}

	/**
	 * The copy reuses this collection's currUser, so the new instance works for the same user.
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		return (new WXMessages(currUser));
	}

}
