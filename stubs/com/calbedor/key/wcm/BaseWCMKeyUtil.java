/*
 * Stand-in for com.calbedor.key.wcm.BaseWCMKeyUtil of the maker's key library, which no registry
 * serves. The library reads the registration code of the installation; this stand-in has none and
 * always refuses, as the library does where no registration code is found.
 */
package com.calbedor.key.wcm;

public class BaseWCMKeyUtil {
	private BaseWCMKeyUtil() {
	}

	/** Always fails: no registration code is installed. */
	public static BaseWCMKeyUtil getInstance() throws Exception {
		throw new Exception("No registration code found: the licence key of this installation is missing.");
	}

	/** Licensed number of users (never reached: getInstance refuses). */
	public int func1() {
		return -1;
	}

	/** Licensed number of sites, 0 without limit, negative for an invalid code. */
	public int func2() {
		return -1;
	}

	/** Licensed plug-in code. */
	public int func3() {
		return -1;
	}
}
