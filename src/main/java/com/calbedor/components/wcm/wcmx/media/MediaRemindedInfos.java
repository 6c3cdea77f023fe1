/*
 * Collection type that binds the base collection to the reminder table, its id column and
 * MediaRemindedInfo elements. newInstance builds one with the current user only, using the
 * one-argument constructor.
 */
package com.calbedor.components.wcm.wcmx.media;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

/**
 * 模块名 : 多个媒体提醒功能的配置类<br>
 */
public class MediaRemindedInfos extends CMSBaseObjs {

	public MediaRemindedInfos(User aUser) {
		super(aUser);
	}

	public MediaRemindedInfos(User aUser, int iCursorType, int iBatchSize) {
		super(aUser, iCursorType, iBatchSize);
	}

	@Override
	protected String getDbTableName() {
		return MediaRemindedInfo.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return MediaRemindedInfo.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return MediaRemindedInfo.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		return new MediaRemindedInfos(currUser);
	}
}
