package com.calbedor.idm.saml.protocol.builder.response.impl;

import com.calbedor.idm.saml.protocol.builder.response.IResponseBuilder;

/**
 * Response builder of the simple-token protocol.
 */
public class SimpleTokenResponseBuilder implements IResponseBuilder {
}
