package com.calbedor.infra.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要与可逆的字符替换
 */
public class CMyEncrypt {

	/**
	 * 字符串（UTF-8 字节）的 MD5 摘要，32 位小写十六进制
	 */
	public String getMD5OfStr(String _sValue) {
		// A null value hashes the same as the empty string.
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(_sValue == null ? "" : _sValue).getBytes(StandardCharsets.UTF_8));
			StringBuffer sb = new StringBuffer(32);
			for (int i = 0; i < digest.length; i++) {
				// The & 0xf drops sign extension: byte 0xab is -85, >> 4 gives -6, and & 0xf gives
				// 10, written as "a". Each byte always yields two digits.
				sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16)).append(Character.forDigit(digest[i] & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * 把可打印的 ASCII 字符（! 到 ~）各换成另一个（在这 94 个字符中循环移动 47 位），其他字符不变。
	 * 再做一次即还原，保存配置值与读出时都调用它。
	 */
	public static String setAnotherChar(String _sValue) {
		if (_sValue == null) {
			return null;
		}
		char[] chars = _sValue.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= '!' && chars[i] <= '~') {
				// Offsets run 0..93 from '!'. Because 47 is half of 94, '!' (offset 0) becomes 'P'
				// (offset 47) and 'P' becomes '!' again.
				chars[i] = (char) ('!' + (chars[i] - '!' + 47) % 94);
			}
		}
		return new String(chars);
	}
}
