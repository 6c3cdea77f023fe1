package com.calbedor.infra.util.key;

import com.calbedor.infra.I18NMessage;
import com.calbedor.license.LicenseException;

/**
 * Decoding of product registration keys (the licence checks: LicenseMgr, MyDate,
 * SiteLicenseMgr, UserLicenseMgr, MyDB, MySite). The key format belongs to the maker's key
 * library, which is not part of this build: every key is refused.
 */
public class CKeyUtil {
	/** Decodes a registration key; refuses every key. */
	public static String DecodeKey(String _sKey) {
		// Always throws a LicenseException, so no caller ever receives a decoded key.
		throw new LicenseException(I18NMessage.get(CKeyUtil.class, "CKeyUtil.label1", "无效的注册码！"));
	}

	/** Reads a number field of a decoded key; refuses every key. */
	public static int getKeyNum(String _sKeyPart) {
		// Always throws with the same message as DecodeKey.
		throw new LicenseException(I18NMessage.get(CKeyUtil.class, "CKeyUtil.label1", "无效的注册码！"));
	}
}
