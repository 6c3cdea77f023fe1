/*
 * Stand-in for com.calbedor.crypt.KeyException of the maker's key library, which no registry
 * serves: the error of the key library.
 */
package com.calbedor.crypt;

public class KeyException extends Exception {
	public KeyException(String _sMessage) {
		super(_sMessage);
	}
}
