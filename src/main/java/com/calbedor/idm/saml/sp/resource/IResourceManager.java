package com.calbedor.idm.saml.sp.resource;

/**
 * Resources (pages, keys) of an SP (simple-token protocol).
 */
public interface IResourceManager {
}
