/*
 * Wraps two calls on the KeyAPI singleton. A KeyException is turned into a printed stack trace and
 * a fallback return of "" or null.
 */
package com.calbedor.tools;

import com.calbedor.crypt.KeyAPI;
import com.calbedor.crypt.KeyException;

public class KeyAPITools {
	public String identifyHost(){
		try {
			return KeyAPI.getInstance().identifyHost();
		} catch (KeyException e) {
			e.printStackTrace();
		} 
		return "";
	}
	public Class decryptClass(String name, byte[] bytes, ClassLoader classLoader){
		try {
			return KeyAPI.getInstance().decryptClass(name, bytes, classLoader);
		} catch (KeyException e) {
			e.printStackTrace();
		} 
		return null;
	}
}
