package com.calbedor.components.wcm.util;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;

/**
 * 系统告警：把系统告警信息发给用户。
 */
public interface ISystemWarner {
	/**
	 * Implementations report a failure by throwing WCMException.
	 */
	public void sendWarning(String title, String content, User senderUser, Object receiverModel, String othersTel) throws WCMException;
}
