/*
 * Carries the outcome of a verification: a legal flag, plus either the user's name, nickname and
 * email or a failure message.
 */
package com.calbedor.idm.client.filter;

public class VerifyResult {
	
	private boolean legal;
	private String failInfo;
	private String userName;
	private String userNickName;
	private String userEmail;
	
	public String getFailInfo() {
		return failInfo;
	}
	public void setFailInfo(String failInfo) {
		this.failInfo = failInfo;
	}
	public boolean isLegal() {
		return legal;
	}
	public void setLegal(boolean legal) {
		this.legal = legal;
	}
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer(64);
		// Only the fields for the current outcome are printed, so a legal result hides failInfo
		// and a failed one hides the user fields. Object.toString (class name and hash code) is
		// appended so separate instances can be told apart in logs.
		if(legal){
			sb.append("usr=").append(userName);
			sb.append("; nick=").append(userNickName);
			sb.append("; mail=").append(userEmail);
		}else{
			sb.append("failInfo=").append(failInfo);
		}
		sb.append(". ").append(super.toString());
		return sb.toString();
	}
	public String getUserEmail() {
		return this.userEmail;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	public String getUserName() {
		return this.userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserNickName() {
		return this.userNickName;
	}
	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}
}
