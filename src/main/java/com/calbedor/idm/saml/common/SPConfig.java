package com.calbedor.idm.saml.common;

import com.calbedor.idm.common.IConfig;
import com.calbedor.idm.util.PropertyUtil;

import java.util.Properties;

/**
 * Settings of a service provider (SP) of the IDS, from properties; blank values count as unset.
 */
public class SPConfig implements IConfig {

	/** SSO service URL of the IDS */
	public static final String BASIC_SSO_IDS_URL = "basic.sso.ids.url";

	/** page that posts the SP's requests to the IDS */
	public static final String BASIC_PAGE_AUTOSUBMIT = "basic.page.autosubmit";

	/** issuer name of this SP */
	public static final String SSO_SAML2_CONFIG_ISSUER = "sso.saml2.config.issuer";

	private Properties props;

	public SPConfig(Properties props) {
		// Keeps the given Properties itself, so later changes to it show in getConfig.
		this.props = props;
	}

	public String getConfig(String key) {
		return PropertyUtil.getTrimString(props, key, null);
	}

	public String getConfig(String key, String defValue) {
		// defValue is returned wherever the one-argument form would give null.
		return PropertyUtil.getTrimString(props, key, defValue);
	}
}
