/*
 * Numeric license status codes and their display text, used to turn a server's status into a
 * label.
 */
package com.calbedor.dev4.license;

/**
 * 注册管理相关的常量定义
 */
public class LicenseConst {

	/**
	 * 试用
	 */
	public static final int STATUS_TEMP = -1;

	/**
	 * 未注册
	 * 
	 */
	public static final int STATUS_EXPIRED = -2;

	/**
	 * 注册文件不存在
	 * 
	 */
	public static final int STATUS_KEYMISSED = -3;

	/**
	 * 标准注册成功
	 */
	public static final int STATUS_REGED = 1;

	/**
	 * Statuses outside the four constants keep the default "未知" label. For trial, remainDays 3
	 * gives a countdown string with 3 in red bold, 0 gives a due-today warning, and a negative
	 * value gives an expired warning.
	 */
	public static String getStatusString(int licenseStatus, int remainDays) {
		String result = "未知";
		switch (licenseStatus) {
		case STATUS_TEMP:
			if (remainDays > 0) {
				StringBuffer sb = new StringBuffer("试用(");

				sb.append(" <font color='red' size='2'><b>").append(remainDays)
						.append("</b></font> 天后过期, 请及时注册!)");
				result = sb.toString();
			} else if (remainDays == 0) {
				result = "试用(<font color='red' size='2'><b>今天过期, 请马上注册!</b></font>)"; 
			} else if (remainDays < 0) {
				result = "试用(<font color='red' size='2'><b>已过期, 请重新注册!</b></font>)";
			}
			break;
		case STATUS_EXPIRED:
			result = "未注册";
			break;
		case STATUS_KEYMISSED:
			result = "license不存在";
			break;
		case STATUS_REGED:
			result = "已注册";
			break;
		}
		return result;
	}

}
