/*
 * Exception for failed validation that carries the validator's ActionMessages along with a message
 * and a code.
 */
package com.calbedor.idm.exception;

import com.calbedor.idm.model.validator.ActionMessages;

public class ValidateFailException extends IdMException{

	private String errorMsg;

	private ActionMessages actionMessages;
	
	/**
	 * Separate from the inherited errCode. The two-argument constructor leaves this field at 0
	 * while getErrCode() returns 1000, and setErrorCode changes only this field.
	 */
	private int errorCode;
	
	public ValidateFailException(String errorMsg,ActionMessages actionMessages) {
		super(errorMsg);
		this.errorMsg = errorMsg;
		this.actionMessages = actionMessages;
	}
	
	public ValidateFailException(int errorCode , String errorMsg,ActionMessages actionMessages) {
		super(errorCode, errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		this.actionMessages = actionMessages;
	}
	

	/**
	 * 获取 错误信息提示
	 * <p>
	 * 返回Exception对象构造时传入的错误信息内容
	 * </p>
	 * 
	 * @return 字符串类型的错误信息
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Changes only this field; the message given to the superclass stays as it was at
	 * construction.
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public ActionMessages getActionMessages() {
		return actionMessages;
	}

	public void setActionMessages(ActionMessages actionMessages) {
		this.actionMessages = actionMessages;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	
}
