package com.calbedor.gov.sysmgmt.user.idsutil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 与身份服务器的用户接口交换数据所用的DES加解密（DES/ECB/PKCS5Padding，密钥取密钥串UTF-8字节的前8字节），
 * 密文和摘要以小写十六进制串传递。
 */
public class DesEncryptUtil {

	private static final String ALGORITHM = "DES";

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	/**
	 * Lowercase digits, so the hex matches what fromHex reads back and what the other side of the
	 * exchange compares.
	 */
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 字节转为十六进制串（如MD5摘要）
	 */
	public static String toString(byte[] _bytes) {
		if (_bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(_bytes.length * 2);
		for (int i = 0; i < _bytes.length; i++) {
			// The mask is needed because bytes are signed. For example byte 0xAB (-85) >> 4 is -6;
			// masked it becomes 10, so the pair is "ab".
			sb.append(HEX_DIGITS[(_bytes[i] >> 4) & 0x0f]).append(HEX_DIGITS[_bytes[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * DES加密，结果为十六进制串
	 * 
	 * @param _data 明文
	 * @param _sKey 密钥串（至少8字节）
	 */
	public static String encryptToHex(byte[] _data, String _sKey) {
		// PKCS5 always pads to the next 8-byte block. A 5-byte input gives 8 bytes, which is 16
		// hex chars; an 8-byte input gives 16 bytes, which is 32 hex chars.
		return toString(doCipher(Cipher.ENCRYPT_MODE, _data, _sKey));
	}

	/**
	 * 解密十六进制串形式的DES密文
	 * 
	 * @param _sHex encryptToHex的结果
	 * @param _sKey 密钥串
	 * @return 明文（UTF-8）
	 */
	public static String decrypt(String _sHex, String _sKey) {
		byte[] plain = doCipher(Cipher.DECRYPT_MODE, fromHex(_sHex), _sKey);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static byte[] doCipher(int _nMode, byte[] _data, String _sKey) {
		if (_sKey == null) {
			throw new IllegalArgumentException("DES key is null");
		}
		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
			// DESKeySpec uses only the first 8 key bytes. A key shorter than 8 UTF-8 bytes fails
			// here and surfaces as the IllegalStateException below.
			SecretKey key = keyFactory.generateSecret(new DESKeySpec(_sKey.getBytes(StandardCharsets.UTF_8)));
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(_nMode, key);
			return cipher.doFinal(_data);
		} catch (Exception e) {
			// Every failure, such as a short key, a bad padding or a wrong block length, becomes
			// one unchecked exception with the cause kept.
			throw new IllegalStateException("DES " + (_nMode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
					+ " failed: " + e.getMessage(), e);
		}
	}

	private static byte[] fromHex(String _sHex) {
		// A null input is read as an empty string, and surrounding whitespace is dropped before
		// the length check.
		String sHex = _sHex == null ? "" : _sHex.trim();
		if (sHex.length() % 2 != 0) {
			throw new IllegalArgumentException("invalid hex string, odd length: " + sHex.length());
		}
		byte[] bytes = new byte[sHex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit accepts both upper and lower case hex digits.
			int nHigh = Character.digit(sHex.charAt(2 * i), 16);
			int nLow = Character.digit(sHex.charAt(2 * i + 1), 16);
			if (nHigh < 0 || nLow < 0) {
				throw new IllegalArgumentException("invalid hex string: " + sHex);
			}
			bytes[i] = (byte) ((nHigh << 4) | nLow);
		}
		return bytes;
	}
}
