package com.calbedor.gov.editorcenter.weixin.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 微信消息素材（WXMessageContent）的集合，表XWCMWXMESSAGECONTENT，主键WXMESSAGECONTENTID。
 */
public class WXMessageContents extends CMSBaseObjs{

	public WXMessageContents(User _currUser) {
		super(_currUser);
	}

	public WXMessageContents(User currUser, int _initCapacity, int _incCapacity) {
		super(currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		// Must stay equal to WXMessageContent.DB_TABLE_NAME, or the collection would load from a
		// different table than its elements.
		return "XWCMWXMESSAGECONTENT";
	}

	@Override
	public String getIdFieldName() {
		// Must stay equal to WXMessageContent.DB_ID_NAME.
		return "WXMESSAGECONTENTID";
	}

	@Override
	public Class getElementClass() {
		// Elements loaded into this collection are cast to WXMessageContent by callers, so this
		// class must match.
		return WXMessageContent.class;
	}

	/**
	 * Builds a collection from a comma-style id string. If the string is null or empty, the result
	 * is an empty, unopened collection rather than null.
	 */
	public static final WXMessageContents findByIds(User _currUser, String _sIds) {
		WXMessageContents currContents = WXMessageContents.createNewInstance(_currUser);
		// The whole id string goes to addElement in one call, so this method does not split it.
		if ((_sIds != null) && (_sIds.length() > 0))
			currContents.addElement(_sIds);
		return currContents;
	}
	
	/**
	 * Creates a collection for the user and loads the rows matching the filter; any WCMException
	 * from open propagates to the caller.
	 */
	public static final WXMessageContents openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException
	 {
		WXMessageContents currContents = createNewInstance(_currUser);
	   	currContents.open(_filter);
	   	return (currContents);
	 }

	public static WXMessageContents createNewInstance(User _currUser) {
		return new WXMessageContents(_currUser);
	}

	/**
	 * Returns a fresh empty collection for the same current user and does not copy elements.
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		return (new WXMessageContents(currUser));
	}

}
