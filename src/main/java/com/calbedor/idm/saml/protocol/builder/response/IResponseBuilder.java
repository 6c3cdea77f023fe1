package com.calbedor.idm.saml.protocol.builder.response;

/**
 * Builds the IDS's answers (simple-token protocol).
 */
public interface IResponseBuilder {
}
