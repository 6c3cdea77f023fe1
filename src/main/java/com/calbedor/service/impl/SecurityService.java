package com.calbedor.service.impl;

import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.service.ISecurityService;
import com.calbedor.support.ApplicationProperties;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 用配置的公钥验证签名。公钥文件由设置项security.key.&lt;名字&gt;指定（X.509证书，或PEM/DER格式的RSA公钥），
 * 签名算法由security.key.&lt;名字&gt;.algorithm指定，缺省SHA1withRSA。没有配置公钥时验证失败（抛出异常）。
 */
public class SecurityService implements ISecurityService {
	private static Logger logger = Logger.getLogger(SecurityService.class);

	private static final String DEFAULT_ALGORITHM = "SHA1withRSA";

	private final Map m_mapKeys = new HashMap();

	@Override
	public boolean verify(String _sKeyName, byte[] _data, byte[] _sign) throws Exception {
		// Null data or signature returns false before any key or algorithm lookup.
		if (_data == null || _sign == null) {
			return false;
		}
		String sAlgorithm = ApplicationProperties.get("security.key." + _sKeyName + ".algorithm");
		if (CMyString.isEmpty(sAlgorithm)) {
			sAlgorithm = DEFAULT_ALGORITHM;
		}
		Signature oSignature = Signature.getInstance(sAlgorithm);
		// An unconfigured or missing key file throws from getPublicKey instead of returning false.
		oSignature.initVerify(getPublicKey(_sKeyName));
		oSignature.update(_data);
		boolean bValid = oSignature.verify(_sign);
		if (!bValid) {
			logger.warn(I18NMessage.get(SecurityService.class, "SecurityService.label1", "签名验证没有通过，公钥：") + _sKeyName);
		}
		return bValid;
	}

	/**
	 * Keys are cached by name after the first successful load. The lock makes concurrent first
	 * calls read the file only once. A failed load caches nothing, so the next call tries again.
	 * Nothing here removes an entry, so a replaced key file is not re-read by this instance.
	 */
	private synchronized PublicKey getPublicKey(String _sKeyName) throws Exception {
		PublicKey oKey = (PublicKey) m_mapKeys.get(_sKeyName);
		if (oKey != null) {
			return oKey;
		}
		String sFile = ApplicationProperties.get("security.key." + _sKeyName);
		if (CMyString.isEmpty(sFile) || !Files.isRegularFile(Paths.get(sFile.trim()))) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(SecurityService.class,
					"SecurityService.label2", "没有配置公钥或公钥文件不存在：") + _sKeyName);
		}
		byte[] btContent = Files.readAllBytes(Paths.get(sFile.trim()));
		oKey = readPublicKey(btContent);
		m_mapKeys.put(_sKeyName, oKey);
		return oKey;
	}

	private PublicKey readPublicKey(byte[] _btContent) throws Exception {
		// The bytes are decoded as ASCII only to look for PEM markers. Binary DER input still
		// decodes, and the marker tests just fail.
		String sText = new String(_btContent, StandardCharsets.US_ASCII);
		if (sText.contains("BEGIN CERTIFICATE")) {
			return CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(_btContent)).getPublicKey();
		}
		byte[] btDer = _btContent;
		if (sText.contains("BEGIN PUBLIC KEY")) {
			// The armor lines and all whitespace are removed because the basic Base64 decoder
			// rejects line breaks.
			String sBase64 = sText.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			btDer = Base64.getDecoder().decode(sBase64);
		} else {
			// Without a PEM marker the file may be a DER certificate. If parsing fails, the same
			// bytes are read as a DER public key below.
			try {
				return CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(_btContent)).getPublicKey();
			} catch (Exception e) {
				// 不是DER证书，按DER格式的公钥读取
			}
		}
		// Only RSA keys in X.509 SubjectPublicKeyInfo encoding are accepted here.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(btDer));
	}
}
