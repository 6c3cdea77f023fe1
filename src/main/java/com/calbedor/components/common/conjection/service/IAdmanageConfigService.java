/*
 * Contract for reading the advertisement entry's enabled flag and link, and for regenerating the
 * files built from them.
 */
package com.calbedor.components.common.conjection.service;

import com.calbedor.infra.common.WCMException;

public interface IAdmanageConfigService {
	public boolean isAdManagerEnable() throws WCMException;

	public void updateAdManageService() throws WCMException;

	public String getAdManagerLinkPath() throws WCMException;

}
