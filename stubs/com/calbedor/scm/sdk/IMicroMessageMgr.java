// Stands in for the message manager interface of the social-content server's client library (com.calbedor.scm.sdk).
package com.calbedor.scm.sdk;

import com.calbedor.scm.sdk.model.MicroMessage;

/**
 * Unread-message counts of one authorised account on one platform.
 */
public interface IMicroMessageMgr {

	public MicroMessage getMessage() throws Exception;

	public boolean setMessageRead(int nMessageType) throws Exception;
}
