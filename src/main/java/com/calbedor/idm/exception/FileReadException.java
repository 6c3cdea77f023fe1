package com.calbedor.idm.exception;

/**
 * 配置文件读取失败
 */
public class FileReadException extends IdMException {

	private static final long serialVersionUID = 1L;

	public FileReadException(String msg) {
		super(msg);
	}

	public FileReadException(int errCode, String msg) {
		super(errCode, msg);
	}

	/**
	 * Keeps the underlying failure, such as an I/O error, as the cause.
	 */
	public FileReadException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
