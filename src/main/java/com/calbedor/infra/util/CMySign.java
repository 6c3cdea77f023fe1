package com.calbedor.infra.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * 数字签名：getSign(私钥文件) 得到签名者，getVerify(公钥文件) 得到验证者（密钥文件由 {@link CMyKeyGenerator} 生成）。
 * 签过名的数据的格式为：数据 + 签名长度（4 字节）+ 签名，再以 Radix64（Base64）编码传递。
 */
public class CMySign {

	static final String KEY_ALGORITHM = "RSA";

	static final int KEY_SIZE = 2048;

	private static final String SIGN_ALGORITHM = "SHA256withRSA";

	private PrivateKey m_oPrivateKey;

	private PublicKey m_oPublicKey;

	private CMySign() {
	}

	public static CMySign getSign(String _sPrivateKeyFile) throws IOException, GeneralSecurityException {
		CMySign sign = new CMySign();
		// The file must hold raw PKCS#8 bytes, as written by CMyKeyGenerator, not PEM text.
		byte[] key = Files.readAllBytes(Paths.get(_sPrivateKeyFile));
		sign.m_oPrivateKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(key));
		return sign;
	}

	public static CMySign getVerify(String _sPublicKeyFile) throws IOException, GeneralSecurityException {
		CMySign verify = new CMySign();
		byte[] key = Files.readAllBytes(Paths.get(_sPublicKeyFile));
		verify.m_oPublicKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(key));
		return verify;
	}

	/**
	 * 数据的签名
	 */
	public byte[] sign(byte[] _data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(SIGN_ALGORITHM);
		signature.initSign(m_oPrivateKey);
		signature.update(_data);
		return signature.sign();
	}

	/**
	 * 验证签过名的数据：数据 + 签名长度（4 字节）+ 签名
	 * @param _nSignLength 签名的长度
	 */
	public boolean verify(byte[] _signedData, int _nSignLength) throws GeneralSecurityException {
		// The 4 length bytes are skipped, not read, so the caller supplies the length. With a
		// 2048-bit key, 1000 signed bytes hold 1000 - 4 - 256 = 740 data bytes.
		int nDataLength = _signedData.length - 4 - _nSignLength;
		// A length that does not fit the array gives false instead of an index error.
		if (_nSignLength <= 0 || nDataLength < 0) {
			return false;
		}
		Signature signature = Signature.getInstance(SIGN_ALGORITHM);
		signature.initVerify(m_oPublicKey);
		signature.update(_signedData, 0, nDataLength);
		return signature.verify(_signedData, nDataLength + 4, _nSignLength);
	}

	public String encodeRadix64(byte[] _data) {
		return Base64.getEncoder().encodeToString(_data);
	}

	public byte[] decodeRadix64(byte[] _encoded) {
		// ISO-8859-1 maps each byte to one char unchanged. The MIME decoder ignores line breaks,
		// and trim removes surrounding whitespace.
		return Base64.getMimeDecoder().decode(new String(_encoded, StandardCharsets.ISO_8859_1).trim());
	}
}
