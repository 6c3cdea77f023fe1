package com.calbedor.dev4.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.calbedor.dev4.exception.LicenseException;

public class VerifyManagerTest {

	/** Nothing hands the manager a key: verify() refuses. */
	@Test
	public void verifyWithoutKeyIsRefused() {
		assertRefused(new VerifyManager(), "Not found any key!");
	}

	/** Holders that find no key fall through to the same refusal; writing needs a primary holder. */
	@Test
	public void holdersWithoutKeyAreRefused() {
		VerifyManager mgr = new VerifyManager();
		mgr.registerPrimaryKeyFinder(new EmptyHolder());
		// This second holder is registered as an ordinary finder, not a primary one. Like the
		// first, it finds no key, so verify() runs out of holders.
		mgr.registerKeyFinder(new EmptyHolder() {
		});
		assertRefused(mgr, "Not found any key!");
		try {
			// This uses a fresh manager, not mgr. With no holder at all, the refusal is the
			// manager's own message and never EmptyHolder's "read only".
			new VerifyManager().writeKey("any");
			fail("writeKey without a holder must be refused");
		} catch (LicenseException e) {
			assertEquals("No primary KeyHolder.", e.getMessage());
		}
	}

	/**
	 * The check passes only for a LicenseException with exactly this message. Any other exception
	 * propagates and fails the test.
	 */
	private static void assertRefused(VerifyManager mgr, String message) {
		try {
			mgr.verify();
			fail("verify() must be refused");
		} catch (LicenseException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/** A holder with no stored key. */
	static class EmptyHolder implements IKeyHolder {
		public ILicenseKey findKey() {
			return null;
		}

		public void writeKey(String licenseCode) {
			throw new LicenseException("read only");
		}

		public ILicenseKey loadToKey(String licenseCode) {
			return null;
		}
	}
}
