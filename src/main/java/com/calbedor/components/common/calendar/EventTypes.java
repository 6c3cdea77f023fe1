package com.calbedor.components.common.calendar;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

/**
 * Collection of EventType rows from table WCMEVENTTYPE keyed by EVENTTYPEID; paging, loading and
 * element creation come from CMSBaseObjs.
 */
public class EventTypes extends CMSBaseObjs {
	/**
	 * Constructor of EventTypes.
	 */
	public EventTypes(User user) {
		super(user);
	}

	/**
	 * Constructor of EventTypes.
	 */
	public EventTypes(User user, int cursor, int pageSize) {
		super(user, cursor, pageSize);
	}

	/**
	 * Method getDbTableName.
	 * 
	 * @return String
	 */
	protected String getDbTableName() {
		/* DbTableName */
		return "WCMEVENTTYPE";
	}

	/**
	 * Method getIdFieldName.
	 * 
	 * @return String
	 */
	public String getIdFieldName() {
		/* id Field Name */
		return "EVENTTYPEID";
	}

	/**
	 * Method getElementClass.
	 * 
	 * @return Class
	 */
	public Class getElementClass() {
		/* Element Class */
		return EventType.class;
	}

	/**
	 * Method newInstance.
	 * 
	 * @return BaseObjs
	 * @throws Exception
	 */
	public BaseObjs newInstance() throws Exception {
		// The copy keeps the current user but not the cursor or page size of this collection.
		return new EventTypes(currUser);
	}

}
