/*
 * Stand-in for com.calbedor.crypt.KeyAPI of the maker's key library, which no registry serves. The
 * library identifies the licensed host and decrypts protected classes with the installed key; this
 * stand-in has no key and always refuses, as the library does where no key is installed.
 */
package com.calbedor.crypt;

public class KeyAPI {
	private KeyAPI() {
	}

	public static KeyAPI getInstance() throws KeyException {
		throw new KeyException("No key installed: the key library of this installation is missing.");
	}

	public String identifyHost() throws KeyException {
		throw new KeyException("No key installed.");
	}

	public Class decryptClass(String _sName, byte[] _bytes, ClassLoader _loader) throws KeyException {
		throw new KeyException("No key installed.");
	}
}
