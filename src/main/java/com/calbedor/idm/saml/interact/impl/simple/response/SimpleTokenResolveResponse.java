/*
 * Turns an encoded temporary token, passed in directly rather than taken from an HTTP reply, into
 * an IDSUser and checks whether it may be used in the current session. The constructor
 * Base64-decodes the text and splits it on underscores into type, user name, application name,
 * session id, period and creation time. validate relies on those fields. It rejects the token when
 * any of them is missing, when the session id differs from the request's, or when the time window
 * is broken.
 */
package com.calbedor.idm.saml.interact.impl.simple.response;

import com.calbedor.idm.saml.common.IDSUser;
import com.calbedor.idm.saml.interact.ResponseBase;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.StringHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SimpleTokenResolveResponse extends ResponseBase {

	private static final Logger LOG = Logger.getLogger(SimpleTokenResolveResponse.class);

	/**
	 * 临时认证用token
	 */
	private String encry_token;
	
	/**
	 * 解码后的临时认证用token
	 */
	private String decry_token;

	/**
	 * 解码后得到的用户临时认证Token的类型
	 */
	private String tokenType;

	/**
	 * 临时认证用的用户名
	 */
	private String userName;

	/**
	 * 临时认证Token允许使用的时间段
	 */
	private int period;

	/**
	 * 临时认证Token被创建的时间
	 */
	private long createTime;
	
	/**
	 * 临时认证Token允许被访问的共用Application名
	 */
	private String allowedCoAppName;
	
	/**
	 * 临时认证Token允许被访问的sessionId或webappkey
	 */
	private String allowedCosessionId;

	private IDSUser idsUser;

	/**
	 * 
	 * Constructor SimpleTokenResolveResponse
	 * 
	 * @param encry_token
	 */
	public SimpleTokenResolveResponse(String encry_token) {
		this.responseType = "SimpleTokenResolveResponse";
		this.encry_token = encry_token;

		this.decry_token = Base64Util.decode(encry_token);

		this.idsUser = resolveToken(decry_token);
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
		// This runs before the parsed-field check because an empty input never got past
		// resolveToken's early return.
		if (StringHelper.isEmpty(encry_token)) {
			LOG.warn("validate fail! encry_token is null");
			return false;
		}
		if (userName == null || allowedCoAppName == null
				|| allowedCosessionId == null || period == 0
				|| createTime == 0) {
			LOG.warn("validate fail! userName[" + userName + "], coAppName["
					+ allowedCoAppName + "], period[" + period
					+ "],createTime[" + createTime + "]");
			return false;
		}
		// allowedCosessionId is known to be non-null from the check above, so equals cannot throw
		// here.
		if (!allowedCosessionId.equals(request.getSession().getId())) {
			LOG.warn("validate fail! allowedCosessionId["
					+ allowedCosessionId
					+ "] is not equals with current coSessionId: "
					+ request.getSession().getId());
			return false;
		}
		
		// reject if createTime is more than 2 hours ahead of now, or older than period
		if ((createTime - System.currentTimeMillis()) > 7200000L
				|| (System.currentTimeMillis() - createTime) > period) {
			LOG.info("validate fail! token time out!");
			return false;
		}
		return true;
	}

	private IDSUser resolveToken(String decry_token) {
		// An empty decoded token returns null before splitting, which leaves every parsed field at
		// null or zero, so validate fails on them.
		if(StringHelper.isEmpty(decry_token)) {
			LOG.warn("decry_token is empty ,return null IDSUser");
			return null;
		}

		String[] tokenArray = StringHelper.split(decry_token, "_");
		IDSUser user = null;

		// Six fields are required. A shorter array or a non-numeric period or time throws and is
		// caught below, which resets the checked fields to null or zero.
		try {
			for (int i = 0; i < tokenArray.length; i++) {
				this.tokenType = tokenArray[0];
				this.userName = tokenArray[1];
				this.allowedCoAppName = tokenArray[2];
				this.allowedCosessionId = tokenArray[3];
				this.period = new Integer(tokenArray[4]);
				this.createTime = new Long(tokenArray[5]).longValue();
			}
			user = new IDSUser();
			user.setUserName(this.userName);
		} catch (Exception e) {
			LOG.warn(
					"resovle token error, token is: [" + decry_token + ","
							+ decry_token + "]", e);
			this.userName = null;
			this.allowedCoAppName = null;
			this.period = 0;
			this.createTime = 0;
		}

		LOG.debug("resolveToken: " + decry_token + ", user=" + user
				+ ", tokenType=" + tokenType + "; period=" + period
				+ ";createTime=" + createTime);

		return user;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calbedor.idm.saml.interact.ResponseBase#getIDSUser()
	 */
	@Override
	public IDSUser getIDSUser() {
		return idsUser;
	}

}
