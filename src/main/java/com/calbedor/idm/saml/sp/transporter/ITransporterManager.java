package com.calbedor.idm.saml.sp.transporter;

/**
 * Ways (redirect, post) an SP sends its requests (simple-token protocol).
 */
public interface ITransporterManager {
}
