/*
 * Stand-in for com.calbedor.license.LicenseUtil of the maker's licence library, which no registry
 * serves: the radix-64 (Base64) decoding of the licence file text. It decodes only; what the
 * decoded text means is left to the key decoder (CKeyUtil), which refuses every key.
 */
package com.calbedor.license;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class LicenseUtil {
	public static String decodeRadix64(String _sEncoded) {
		if (_sEncoded == null)
			throw new LicenseException("Invalid License!");
		try {
			return new String(Base64.getMimeDecoder().decode(_sEncoded.trim()), StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException e) {
			throw new LicenseException("Invalid License!", e);
		}
	}
}
