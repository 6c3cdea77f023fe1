package com.calbedor.idm.saml.common;

/**
 * Generator of the IDs of the SP's requests (held by the client protocol manager).
 */
public class StdIDGenerator {
}
