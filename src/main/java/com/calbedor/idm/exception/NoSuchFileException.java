package com.calbedor.idm.exception;

/**
 * 配置文件不存在
 */
public class NoSuchFileException extends IdMException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is passed as given; no file path is added here.
	 */
	public NoSuchFileException(String msg) {
		super(msg);
	}

	public NoSuchFileException(int errCode, String msg) {
		super(errCode, msg);
	}

	public NoSuchFileException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
