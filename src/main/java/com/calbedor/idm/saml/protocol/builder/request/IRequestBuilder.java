package com.calbedor.idm.saml.protocol.builder.request;

/**
 * Builds the SP's requests (simple-token protocol).
 */
public interface IRequestBuilder {
}
