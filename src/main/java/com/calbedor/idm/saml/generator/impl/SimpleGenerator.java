/*
 * Produces random hex token strings: random bytes from a lazily created generator are hashed with
 * a lazily created MessageDigest, and each digest byte becomes two uppercase hex characters.
 * generateRandomFlag drives this loop under the instance lock, calling getRandomBytes and
 * getDigest. getRandom seeds the generator once from the current time mixed with the entropy
 * string, which defaults to the object's toString. generateEncryToken only passes the given token
 * to Base64Util.encode.
 */
package com.calbedor.idm.saml.generator.impl;

import com.calbedor.idm.saml.generator.ITokenGenerator;
import com.calbedor.idm.util.Base64Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.log4j.Logger;

public class SimpleGenerator implements ITokenGenerator {
	private static final Logger LOG = Logger.getLogger(SimpleGenerator.class);
	/**
	 * Counted in bytes; each byte becomes two output characters.
	 */
	private int defaultFlagLength = 8;

	private Random random = null;

	private String entropy = null;

	/**
	 * Loaded reflectively by getRandom; a failure falls back to a new SecureRandom.
	 */
	private String randomClass = "java.security.SecureRandom";

	private java.security.MessageDigest digest = null;
	private String algorithm = DEFAULT_ALGORITHM;

	private static final String DEFAULT_ALGORITHM = "MD5";

	@Override
	public String generateToken() {
		// 8 times 2 gives 16 bytes, so 32 hex characters.
		return generateRandomFlag(defaultFlagLength * 2);
	}

	@Override
	public String generateEncryToken(String originToken) {
		return Base64Util.encode(originToken);
	}

	@Override
	public String generateRandomFlag(int flagLength) {
		// Zero means the default 8 bytes, giving 16 characters; a negative length makes the array
		// allocation throw NegativeArraySizeException.
		if (flagLength == 0) {
			flagLength = defaultFlagLength;
		}
		byte random[] = new byte[flagLength];
		StringBuffer result = new StringBuffer();
		int resultLenBytes = 0;
		synchronized (this) {
			// resultLenBytes counts bytes consumed, so the result is always twice flagLength; with
			// MD5's 16-byte digest a length of 20 takes two rounds, the second filling the
			// reassigned 16-byte array.
			while (resultLenBytes < flagLength) {
				getRandomBytes(random);
				random = getDigest().digest(random);
				for (int j = 0; j < random.length && resultLenBytes < flagLength; resultLenBytes++, j++) {
					// The mask is applied before shifting so a negative byte cannot sign-extend;
					// byte 0xAF gives nibbles 10 and 15, written as "AF".
					byte b1 = (byte) ((random[j] & 0xf0) >> 4);
					byte b2 = (byte) (random[j] & 0xf);
					if (b1 < 10) {
						result.append((char) ('0' + b1));
					} else {
						result.append((char) ('A' + (b1 - 10)));
					}

					if (b2 < 10) {
						result.append((char) ('0' + b2));
					} else {
						result.append((char) ('A' + (b2 - 10)));
					}
				}

			}

		}
		return result.toString();
	}

	private void getRandomBytes(byte bytes[]) {
		getRandom();
		getRandom().nextBytes(bytes);
	}

	private synchronized Random getRandom() {
		if (random == null) {
			synchronized (this) {
				if (random == null) {
					long seed = System.currentTimeMillis();
					long t1 = seed;
					char entropy[] = getEntropy().toCharArray();
					for (int i = 0; i < entropy.length; i++) {
						// Each entropy character is XORed into the seed at a shift chosen by its
						// position modulo 8.
						long update = ((byte) entropy[i]) << ((i % 8) * 8);
						seed ^= update;
					}

					try {
						Class clazz = Class.forName(randomClass);
						random = (Random) clazz.newInstance();
						// A SecureRandom is left to seed itself; any other Random class gets the
						// computed seed.
						if (!(random instanceof SecureRandom)) {
							random.setSeed(seed);
						}
					} catch (Exception e) {
						LOG.error((new StringBuilder("SSOSessionManager.random: ")).append(randomClass).toString(), e);
						random = new SecureRandom();
					}
					long t2 = System.currentTimeMillis();
					// Creation taking over 100 ms is logged at debug level.
					if (t2 - t1 > 100)
						LOG.debug((new StringBuilder("SSOSessionIdGen.seeding time high! ")).append(randomClass)
								.append(" ").append(t2 - t1).toString());
				}
			}
		}
		return random;
	}

	private synchronized MessageDigest getDigest() {
		if (digest == null) {
			long t1 = System.currentTimeMillis();
			try {
				digest = MessageDigest.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				LOG.error((new StringBuilder("SSOSessionManager.digest:     ")).append(algorithm).append("   ")
						.append(e).toString());
				try {
					// If the configured algorithm is unknown, DEFAULT_ALGORITHM is tried before
					// digest is left null.
					digest = MessageDigest.getInstance(DEFAULT_ALGORITHM);
				} catch (NoSuchAlgorithmException f) {
					LOG.error((new StringBuilder("SSOSessionManager.digest:   MD5   ")).append(e).toString());
					digest = null;
				}
			}
			long t2 = System.currentTimeMillis();
			if (LOG.isDebugEnabled()) {
				LOG.debug((new StringBuilder("getDigest(): ")).append(t2 - t1).toString());
			}
		}
		return digest;
	}

	private String getEntropy() {
		if (entropy == null) {
			// Without an override, toString is Object's, built from the class name and identity
			// hash code.
			setEntropy(toString());
		}
		return entropy;
	}

	private void setEntropy(String entropy) {
		this.entropy = entropy;
	}
}
