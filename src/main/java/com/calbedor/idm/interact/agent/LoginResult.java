/*
 * Holds the outcome of a login: a success flag, a numeric failCode that stays 1000 until set, the
 * raw failInfo text, an SSO user and an sdToken. setFailInfo also splits failInfo text that
 * carries code or message markers into failInfoCode and failInfoMessage. Callers can then read
 * either the raw text or the two parts.
 */
package com.calbedor.idm.interact.agent;

import com.calbedor.idm.client.actor.SSOUser;
import com.calbedor.idm.interact.protocol.ProtocolConst;
import com.calbedor.idm.util.StringHelper;

import java.util.Map;

public class LoginResult {
	private boolean success;
	private int failCode = 1000;
	private String failInfo;
	private String failInfoCode;	// new field for failInfoCode
	private String failInfoMessage;	// new field for failInfoMessage
	
	private SSOUser ssoUser;
	
	private String sdToken;

	public String getFailInfo() {
		return failInfo;
	}

	/**
	 * 为了兼容新老版本接口，需要区分failInfo的值是code和message，还是单纯的错误信息
	 * @param failInfo
	 */
	public void setFailInfo(String failInfo) {
		this.failInfo = failInfo;
		// Text without either marker leaves failInfoCode and failInfoMessage as they were rather
		// than clearing them. A key missing from the parsed map sets its field to null.
		if (hasCodeAndMessage(failInfo)) {
			Map map = extractCodeAndeMessage(failInfo);
			if (map != null) {
				failInfoCode = (String) map.get(ProtocolConst.RESP_CODE);
				failInfoMessage = (String) map.get(ProtocolConst.RESP_MESSAGE);
			}
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getFailCode() {
		return failCode;
	}

	public void setFailCode(int failCode) {
		this.failCode = failCode;
	}

	public String getFailInfoCode() {
		return failInfoCode;
	}

	public void setFailInfoCode(String failInfoCode) {
		this.failInfoCode = failInfoCode;
	}

	public String getFailInfoMessage() {
		return failInfoMessage;
	}

	public void setFailInfoMessage(String failInfoMessage) {
		this.failInfoMessage = failInfoMessage;
	}

	/**
	 * Returns true when either key followed by ':' occurs anywhere in the text; both are not
	 * required. Null or empty text gives false.
	 */
	private boolean hasCodeAndMessage(String failInfo) {
		boolean result = false;
		if (failInfo == null || "".equals(failInfo)) {
			return false;
		}
		try {
			if (failInfo.indexOf(ProtocolConst.RESP_CODE + ":") >= 0
					|| failInfo.indexOf(ProtocolConst.RESP_MESSAGE + ":") >= 0) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	private Map extractCodeAndeMessage(String failInfo) {
		if (StringHelper.isEmpty(failInfo)) {
			return null;
		}
		// Splits the text with ';' between pairs and ':' between key and value, the same format as
		// the sample in main.
		Map map = StringHelper.String2Map(failInfo, ";", ":");
		return map;
	}

	/**
	 * Parses a sample failInfo and discards the result without printing anything.
	 */
	public static void main(String[] args) {
		LoginResult lr = new LoginResult();
		lr.setFailInfo("code:1001;message:aaaa");
	}

	public SSOUser getSSOUser() {
		return ssoUser;
	}

	public void setSSOUser(SSOUser ssoUser) {
		this.ssoUser = ssoUser;
	}

	public String getSdToken() {
		return sdToken;
	}

	public void setSdToken(String sdToken) {
		this.sdToken = sdToken;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("success: ").append(success).append("; ");
		str.append("old failInfo: ").append(failInfo).append("; ");
		str.append("old failCode: ").append(failCode).append("; ");
		str.append("new failCode: ").append(failInfoCode).append("; ");
		str.append("new failInfo: ").append(failInfoMessage).append("; ");
		str.append("sdToken: ").append(sdToken).append("; ");
		str.append("ssoUser: ").append(ssoUser);
		return str.toString();
	}

}
