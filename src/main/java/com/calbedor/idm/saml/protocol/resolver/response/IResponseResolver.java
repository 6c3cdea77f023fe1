package com.calbedor.idm.saml.protocol.resolver.response;

/**
 * Reads the IDS's answers (simple-token protocol).
 */
public interface IResponseResolver {
}
