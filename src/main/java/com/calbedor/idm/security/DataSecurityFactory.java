package com.calbedor.idm.security;

import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.util.Base64Util;
import com.calbedor.idm.util.PropertyUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the parameters of the SSO URLs the agent builds for the IDS. The signature is an
 * HMAC-SHA256 (Base64) keyed by the setting sign.key of /trsids-agent.properties, which the IDS
 * shares.
 */
public class DataSecurityFactory {

	/**
	 * Returns a new instance on each call; it holds no key, so every sign call reads the settings
	 * again.
	 */
	public static DataSecurity getDefaultDataSecurity() {
		return new DataSecurity();
	}

	public static class DataSecurity {

		/**
		 * @throws IllegalStateException when no sign.key is set
		 */
		public String sign(String data) {
			String key;
			try {
				// Read on every call; PropertyUtil gives null for a missing or blank sign.key,
				// which the next check turns into an error.
				key = PropertyUtil.getTrimString(PropertyUtil.assertAndLoadFromResource(DataSecurityFactory.class, "/trsids-agent.properties"),
						"sign.key", null);
			} catch (IdMException e) {
				throw new IllegalStateException("can not read sign.key: " + e.getMessage(), e);
			}
			if (key == null) {
				throw new IllegalStateException("sign.key is not set in trsids-agent.properties");
			}
			try {
				// HmacSHA256 is required on every Java platform, so the catch below is not
				// expected to run.
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
				// Key and data are both taken as UTF-8, which the IDS must match to verify. A
				// 32-byte MAC gives 44 Base64 characters (11 groups of 4, one '=').
				return Base64Util.encode(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("fail to sign: " + e.getMessage(), e);
			}
		}
	}
}
