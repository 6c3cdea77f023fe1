package com.calbedor.dev4.util;

import java.util.Iterator;
import java.util.Set;

/**
 * IP地址相关的工具
 */
public class IPUtil {

	/**
	 * IP集合中是否含有给定的地址；集合中的IPv4地址可用*通配某一段，如192.168.*.*
	 */
	public static boolean containIpAddr(Set ipSet, String ipAddr) {
		// An exact string match is tried first. Wildcard patterns are checked only when that
		// fails.
		if (ipSet == null || ipAddr == null) {
			return false;
		}
		if (ipSet.contains(ipAddr)) {
			return true;
		}
		Iterator iter = ipSet.iterator();
		while (iter.hasNext()) {
			Object oIp = iter.next();
			if (oIp != null && matchIpAddr(oIp.toString().trim(), ipAddr)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchIpAddr(String _sPattern, String _sIpAddr) {
		String[] pPattern = StringHelperInDev4CompJDK14.split(_sPattern, ".");
		String[] pIpAddr = StringHelperInDev4CompJDK14.split(_sIpAddr, ".");
		if (pPattern.length != pIpAddr.length) {
			return false;
		}
		for (int i = 0; i < pIpAddr.length; i++) {
			// "*" matches one whole segment only. A partial pattern such as "1*" must be equal
			// character for character.
			if (!"*".equals(pPattern[i]) && !pPattern[i].equals(pIpAddr[i])) {
				return false;
			}
		}
		return true;
	}

}
