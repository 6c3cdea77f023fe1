package com.calbedor.infra.util.key;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The hardware (MAC) addresses of this machine's network interfaces, each read as a 48-bit number,
 * to tell whether a licence was issued for this host.
 */
public class MacAddressHelper {
	private static Logger s_logger = Logger.getLogger(MacAddressHelper.class);

	/** The addresses of the interfaces that have one (loopback has none), in interface order. */
	public static long[] getMyMacsAsLong() {
		List macs = new ArrayList();
		try {
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
				byte[] address = ni.getHardwareAddress();
				if (address == null || address.length == 0)
					continue;
				long lMac = 0;
				for (int i = 0; i < address.length; i++) {
					// Bytes are packed big-endian, so 00:1A:2B:3C:4D:5E gives 0x001A2B3C4D5E. An
					// address longer than 8 bytes keeps only its last 8.
					lMac = (lMac << 8) | (address[i] & 0xFF);
				}
				// All-zero addresses are skipped. An address shared by several interfaces is kept
				// once, at its first position.
				if (lMac != 0 && !macs.contains(Long.valueOf(lMac)))
					macs.add(Long.valueOf(lMac));
			}
		} catch (SocketException e) {
			// On failure the addresses read so far are returned, possibly none, and nothing is
			// thrown.
			s_logger.error("Failed to read the network interfaces", e);
		}
		long[] result = new long[macs.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Long) macs.get(i)).longValue();
		return result;
	}

	/** The first address of this machine, 0 when it has none. */
	public static long getMyMacAsLong() {
		long[] macs = getMyMacsAsLong();
		return macs.length == 0 ? 0 : macs[0];
	}

	/** Whether one of this machine's interfaces has this address. */
	public static boolean isValidMac(long _lMac) {
		// The interfaces are read again on every call.
		long[] macs = getMyMacsAsLong();
		for (int i = 0; i < macs.length; i++) {
			if (macs[i] == _lMac)
				return true;
		}
		return false;
	}
}
