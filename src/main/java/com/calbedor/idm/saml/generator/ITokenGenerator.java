package com.calbedor.idm.saml.generator;

/**
 * Makes the random tokens of the simple-token protocol.
 */
public interface ITokenGenerator {

	/** a new random token */
	String generateToken();

	/** the token in the form sent over the wire */
	String generateEncryToken(String originToken);

	/** flagLength random bytes as hex digits */
	String generateRandomFlag(int flagLength);
}
