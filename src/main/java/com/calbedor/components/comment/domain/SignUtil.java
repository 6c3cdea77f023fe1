package com.calbedor.components.comment.domain;

import com.calbedor.infra.support.config.ConfigServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * 评论系统数据签名工具：对WCM与评论系统之间传递的数据签名（getSign）或校验签名（getVerify），
 * 并做Radix64（Base64）编解码。签名为HmacSHA1，密钥取系统配置COMMENT_SIGN_KEY，两端须一致。
 * 被签名数据的格式：数据字节 + int签名长度 + 签名字节。
 */
public class SignUtil
{
	private static Logger logger = Logger.getLogger(SignUtil.class);

	private static final String ALGORITHM = "HmacSHA1";

	private static final String CONF_KEY = "COMMENT_SIGN_KEY";

	/** 是否用于签名（否则用于校验） */
	private boolean m_bSign;

	private SignUtil(boolean _bSign)
	{
		m_bSign = _bSign;
	}

	/**
	 * 取得用于签名的工具对象
	 */
	public static SignUtil getSign()
	{
		return new SignUtil(true);
	}

	/**
	 * 取得用于校验签名的工具对象
	 */
	public static SignUtil getVerify()
	{
		return new SignUtil(false);
	}

	/**
	 * Only the first _nLength bytes are signed, which lets verify leave out the trailing length
	 * and signature.
	 */
	private static byte[] mac(byte[] _data, int _nLength) throws Exception
	{
		String sKey = null;
		try
		{
			// A read failure is only logged here; a missing or empty key still ends in the
			// exception below.
			sKey = ConfigServer.getServer().getSysConfigValue(CONF_KEY, null);
		}
		catch (Exception ex)
		{
			logger.warn("read " + CONF_KEY + " failed", ex);
		}
		if (sKey == null || sKey.length() == 0)
			throw new Exception(CONF_KEY + " is not configured");
		Mac oMac = Mac.getInstance(ALGORITHM);
		oMac.init(new SecretKeySpec(sKey.getBytes(StandardCharsets.UTF_8), ALGORITHM));
		oMac.update(_data, 0, _nLength);
		return oMac.doFinal();
	}

	/**
	 * 对数据签名
	 * 
	 * @param _data
	 *            要签名的数据
	 * @return 签名字节
	 */
	public byte[] sign(byte[] _data) throws Exception
	{
		if (!m_bSign)
			throw new Exception("SignUtil is for verify only");
		return mac(_data, _data.length);
	}

	/**
	 * 校验签名
	 * 
	 * @param _buff
	 *            解码后的全部数据：数据字节 + int签名长度 + 签名字节
	 * @param _nSignLength
	 *            签名长度
	 * @return 签名正确时返回true
	 */
	public boolean verify(byte[] _buff, int _nSignLength) throws Exception
	{
		if (_buff == null || _nSignLength <= 0)
			return false;
		// The data length excludes the signature and the 4-byte int length before it; e.g. 100
		// bytes with a 20-byte signature leave 76 data bytes.
		int nDataLength = _buff.length - _nSignLength - 4;
		if (nDataLength < 0)
			return false;
		byte[] signature = Arrays.copyOfRange(_buff, _buff.length - _nSignLength, _buff.length);
		// isEqual compares both arrays as a whole and does not stop at the first differing byte.
		return MessageDigest.isEqual(mac(_buff, nDataLength), signature);
	}

	/**
	 * Radix64编码
	 */
	public String encodeRadix64(byte[] _data)
	{
		return Base64.getEncoder().encodeToString(_data);
	}

	/**
	 * Radix64解码
	 */
	public byte[] decodeRadix64(byte[] _data)
	{
		// The MIME decoder skips line breaks, so wrapped input also decodes.
		return Base64.getMimeDecoder().decode(_data);
	}
}
