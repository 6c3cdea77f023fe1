/*
 * Maps a user-scoped collection onto the XWCMBOOK table, its BOOKID key and Book elements. Static
 * factories build an empty instance for a user and then add an id string or apply a filter.
 */
package com.calbedor.xwcm.test;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Books extends CMSBaseObjs {
	public Books(User _currUser) {
		super(_currUser);
	}
	public Books(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}
	protected String getDbTableName() {
		return "XWCMBOOK";
	}
	public String getIdFieldName() {
		return "BOOKID";
	}
	public Class getElementClass() {
		return Book.class;
	}
	public static final  Books findByIds(User _currUser, String _sIds) 
	{
		Books currBooks = Books.createNewInstance(_currUser);
		// An absent or empty id string yields an empty Books rather than an error.
		if(_sIds == null || _sIds.length() <= 0)
		{
			return currBooks;
		}
		currBooks.addElement(_sIds);
		return currBooks;
	}
	 
	/**
     * open Objs by sql
     * @param _filter WCMFilter 
     * @return Books 
     * @throws WCMException
     */
	public static final Books openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException {
		Books currBooks = Books.createNewInstance(_currUser);
		// The filter goes through the inherited open on a new instance owned by this call.
		currBooks.open(_filter);
		return currBooks;
	}
	/**
	 * create Object
	 * @param _currUser User 
	 * @return Books 
	 */
	public static Books createNewInstance(User _currUser) {
		return new Books(_currUser);
	}
	/**
	 * create Object
	 */
	public BaseObjs newInstance() throws Exception {
		// Carries over the inherited currUser field.
		return new Books(currUser);
	}
}
