/*
 * Adds no state or behavior to WCMException: each of the five constructors passes its error
 * number, message and root cause unchanged to the matching superclass constructor.
 */
package com.calbedor.gov.sysmgmt.user.idsutil;

import com.calbedor.infra.common.WCMException;

public class IDSUserException extends WCMException {

	public IDSUserException(int _errNo) {
		super(_errNo);
	}

	public IDSUserException(int _errNo, String _sMsg) {
		super(_errNo, _sMsg);
	}

	public IDSUserException(String _sMsg) {
		super(_sMsg);
	}

	public IDSUserException(int _errNo, String _sMsg, Throwable _rootCause) {
		super(_errNo, _sMsg, _rootCause);
	}

	public IDSUserException(String _sMsg, Throwable _rootCause) {
		super(_sMsg, _rootCause);
	}

}
