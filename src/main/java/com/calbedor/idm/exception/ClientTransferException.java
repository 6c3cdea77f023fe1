package com.calbedor.idm.exception;

/**
 * 通讯层(socket/http)与IDS交互失败
 */
public class ClientTransferException extends IdMException {

	private static final long serialVersionUID = 1L;

	public ClientTransferException(String msg) {
		super(msg);
	}

	/**
	 * errCode goes unchanged to the IdMException constructor.
	 */
	public ClientTransferException(int errCode, String msg) {
		super(errCode, msg);
	}

	public ClientTransferException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
