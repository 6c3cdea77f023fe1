/*
 * Carries the user found by a local single sign-on status check: the constructor stores the given
 * IDSUser unchanged, getIDSUser hands it back, and validate accepts every request.
 */
package com.calbedor.idm.saml.interact.impl.simple.response;

import com.calbedor.idm.saml.common.IDSUser;
import com.calbedor.idm.saml.interact.ResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SimpleLocalCheckSSOStatusResponse extends ResponseBase {
	private static final Logger LOG = Logger.getLogger(SimpleLocalCheckSSOStatusResponse.class);

	private IDSUser idsUser;

	public SimpleLocalCheckSSOStatusResponse(IDSUser idsUser) {
		this.idsUser = idsUser;

		if (LOG.isDebugEnabled()) {
			LOG.debug("idsUser:" + idsUser);
		}
	}

	@Override
	public IDSUser getIDSUser() {
		return idsUser;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.saml.interact.ResponseBase#validate(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public boolean validate(HttpServletRequest request,
			HttpServletResponse response) {
		// No request or session data is inspected here, so the outcome depends only on the IDSUser
		// given at construction, which may be null.
		return true;
	}

}
