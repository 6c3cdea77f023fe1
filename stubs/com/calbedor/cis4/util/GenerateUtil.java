/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.util;

import java.util.UUID;

public class GenerateUtil {

	/**
	 * A new random id of 32 hex digits.
	 */
	public static String generate32() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
