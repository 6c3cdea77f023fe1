/*
 * Holds the settings for publishing an infoview form: site, channel, encoding, button and view
 * options, plus a map of gateway page URLs. The gateway URLs live in one map keyed by upper-cased
 * names. Named accessors such as getFormAction all go through getGatewayPageProperty and
 * setGatewayPageProperty, and whole maps can be merged in with setGatewayPageProperties. normalize
 * rewrites the {infogate} placeholder in the stored URLs. getNonReservedGatewayPageProps returns
 * only the entries whose keys are not among the six built-in names.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FormProperty {

	public static final String GATEWAY_FORM_ACTION = "POSTACTION";
	public static final String GATEWAY_READ_FILE_URL = "READFILE";
	public static final String GATEWAY_FILE_UPLOAD_URL = "FILEUPLOAD";
	public static final String GATEWAY_VERIFY_CODE_URL = "VERIFYCODE";
	public static final String GATEWAY_INIT_PAGE = "INITPAGE";
	public static final String GATEWAY_VALID_VERIFY_CODE_URL = "VALIDVERIFYCODEURL";
	/**
	 * Shared by all instances and refilled by every constructor call. Re-putting the same six keys
	 * with "1" leaves it unchanged, and only the presence of a key is checked.
	 */
	public static final Map GATEWAY_RESERVED_PAGES = new HashMap();

	private String m_sSelfURL;
	private int m_iSiteID;
	private int m_iChannelID;
	private String m_sFormEncoding;
	private boolean m_zVerifyCode;
	private boolean m_zResetButton;
	private boolean m_zOnlyCached;
	private String m_sSubmitButtonHTML;
	private String m_sInfoViewViewName;
	private boolean m_bPublishAllViews;
	private String m_sSelectFields;
	private String m_sInfoviewTitle;
	private String m_sExtraFormAttrs;
	/**
	 * Lookups and the setters upper-case the name, so "postaction" and "POSTACTION" address the
	 * same entry.
	 */
	private Map m_hGatewayPages = null;
	private boolean m_bNeedInit = false;

	public FormProperty() {
		GATEWAY_RESERVED_PAGES.put(GATEWAY_FORM_ACTION, "1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_READ_FILE_URL, "1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_FILE_UPLOAD_URL, "1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_VERIFY_CODE_URL, "1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_INIT_PAGE, "1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_VALID_VERIFY_CODE_URL, "1");
		m_hGatewayPages = new HashMap();
	}

	/**
	 * Builds a copy of the gateway map in which each non-empty value has "{infogate}" replaced by
	 * the INFOGATE_URL system setting (default "/infogate"). For example, "{infogate}/post.jsp"
	 * becomes "/infogate/post.jsp". If the configuration lookup throws WCMException, the map is
	 * left as it was and the trace is printed.
	 */
	public void normalize() {
		try {
			String sInfoGateUrl = ConfigServer.getServer().getSysConfigValue(
					"INFOGATE_URL", "/infogate");
			String sPattern = "\\{infogate\\}";

			if(m_hGatewayPages == null || m_hGatewayPages.size() <= 0) {
				return ;
			}

			Map hTmp = new HashMap(m_hGatewayPages.size());
			Iterator iter = m_hGatewayPages.entrySet().iterator();
			Map.Entry entry;
			String sKey;
			String sValue;

			while(iter.hasNext()) {
				entry = (Map.Entry)iter.next();
				sKey = (String)entry.getKey();
				sValue = (String)entry.getValue();
				if(!CMyString.isEmpty(sValue)) {
					sValue = sValue.replaceAll(sPattern, sInfoGateUrl);
				}
				hTmp.put(sKey, sValue );
			}

			// The previous map instance is emptied before it is replaced, so any reference
			// obtained earlier from getGatewayPageProperties now sees an empty map.
			m_hGatewayPages.clear();
			m_hGatewayPages = hTmp;

		} catch (WCMException e) {
			e.printStackTrace();
		}
	}

	public String getSelectFields() {
		return m_sSelectFields;
	}

	public void setSelectFields(String fields) {
		m_sSelectFields = fields;
	}

	public String getSelfURL() {
		return m_sSelfURL;
	}

	public void setSelfURL(String url) {
		m_sSelfURL = url;
	}

	public int getChannelID() {
		return m_iChannelID;
	}

	public void setChannelID(int chanid) {
		m_iChannelID = chanid;
	}

	public String getFormExtra() {
		return m_sExtraFormAttrs;
	}

	public void setFormExtra(String s) {
		m_sExtraFormAttrs = s;
	}

	public String getFormEncoding() {
		return m_sFormEncoding;
	}

	public void setFormEncoding(String formEncoding) {
		m_sFormEncoding = formEncoding;
	}

	public boolean isResetButton() {
		return m_zResetButton;
	}

	public void setResetButton(boolean zResetButton) {
		m_zResetButton = zResetButton;
	}

	public boolean isOnlyCached() {
		return m_zOnlyCached;
	}

	public void setOnlyCached(boolean onlyCached) {
		m_zOnlyCached = onlyCached;
	}

	public String getSubmitButtonHTML() {
		return m_sSubmitButtonHTML;
	}

	public void setSubmitButtonHTML(String htmlCode) {
		m_sSubmitButtonHTML = htmlCode;
	}

	public int getSiteID() {
		return m_iSiteID;
	}

	public void setSiteID(int siteid) {
		m_iSiteID = siteid;
	}

	public String getInfoViewViewName() {
		return m_sInfoViewViewName;
	}

	public void setInfoViewViewName(String infoViewViewName) {
		m_sInfoViewViewName = infoViewViewName;
	}

	public boolean isPublishAllViews() {
		return m_bPublishAllViews;
	}

	public void setPublishAllViews(boolean allViews) {
		m_bPublishAllViews = allViews;
	}

	public String getInfoviewTitle() {
		return m_sInfoviewTitle;
	}

	public void setInfoviewTitle(String infoviewTitle) {
		m_sInfoviewTitle = infoviewTitle;
	}

	public boolean isVerifyCodeEnable(){
		return m_zVerifyCode;
	}
	
	public void setVerifyCodeEnable(boolean verify){
		m_zVerifyCode = verify;
	}
	
	public boolean getNeedInit() {
		return m_bNeedInit;
	}

	public void NeedInit(boolean bI) {
		m_bNeedInit = bI;
	}		

	public String getFormAction() {
		return getGatewayPageProperty(GATEWAY_FORM_ACTION);
	}

	public void setFormAction(String sAction) {
		setGatewayPageProperty(GATEWAY_FORM_ACTION, sAction);
	}

	public String getReadFileURL() {
		return getGatewayPageProperty(GATEWAY_READ_FILE_URL);
	}

	public void setReadFileURL(String sReadFileURL) {

		setGatewayPageProperty(GATEWAY_READ_FILE_URL, sReadFileURL);
	}

	public String getFileAction() {
		return getGatewayPageProperty(GATEWAY_FILE_UPLOAD_URL);
	}

	public void setFileAction(String sAction) {
		setGatewayPageProperty(GATEWAY_FILE_UPLOAD_URL, sAction);
	}

	public String getVerifyCodeURL() {
		return getGatewayPageProperty(GATEWAY_VERIFY_CODE_URL);
	}

	public void setVerifyCodeURL(String sURL) {
		setGatewayPageProperty(GATEWAY_VERIFY_CODE_URL, sURL);
	}

	public String getGateWayInitPage() {
		return getGatewayPageProperty(GATEWAY_INIT_PAGE);
	}

	public void setGateWayInitPage(String sURL) {
		setGatewayPageProperty(GATEWAY_INIT_PAGE, sURL);
	}

	public String getValidVerifycodeUrl() {
		return getGatewayPageProperty(GATEWAY_VALID_VERIFY_CODE_URL);
	}

	public void setValidVerifycodeUrl(String sUrl) {
		setGatewayPageProperty(GATEWAY_VALID_VERIFY_CODE_URL, sUrl);
	}

	/**
	 * Returns null for an empty key, or when there is no entry under the key's upper-cased form.
	 */
	public String getGatewayPageProperty(String sKey) {
		if (CMyString.isEmpty(sKey) || null == m_hGatewayPages) {
			return null;
		}

		return (String) m_hGatewayPages.get(sKey.toUpperCase());

	}

	/**
	 * Empty keys are ignored. A null value is stored as a mapping to null, which
	 * getGatewayPageProperty cannot tell apart from a missing entry.
	 */
	public void setGatewayPageProperty(String sKey, String sValue) {

		if (CMyString.isEmpty(sKey)) {
			return;
		}

		if (null == m_hGatewayPages) {
			m_hGatewayPages = new HashMap();
		}

		m_hGatewayPages.put(sKey.toUpperCase(), sValue);
	}

	/**
	 * Merges another map in without overwriting. Each incoming key is upper-cased and added only
	 * when this map has no non-null value for it, so existing entries win.
	 */
	public void setGatewayPageProperties(Map hPageProperties) {
		if (null == hPageProperties) {
			return;
		}

		if (null == m_hGatewayPages) {
			m_hGatewayPages = hPageProperties;
			return;
		}

		Iterator iter = hPageProperties.entrySet().iterator();
		String sKey;
		Map.Entry entry;

		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			sKey = entry.getKey().toString().toUpperCase();

			if (null != m_hGatewayPages.get(sKey)) {
				continue;
			}
			m_hGatewayPages.put(sKey, entry.getValue());
		}
	}

	/**
	 * Returns the live map, not a copy, so changes made through it affect this object.
	 */
	public Map getGatewayPageProperties() {
		return m_hGatewayPages;
	}

	/**
	 * Returns a new map without the reserved keys, or null when there are no gateway entries at
	 * all.
	 */
	public Map getNonReservedGatewayPageProps() {
		if (null == m_hGatewayPages || m_hGatewayPages.size() == 0) {
			return null;
		}

		Map hTmp = new HashMap(m_hGatewayPages.size());

		Iterator iter = m_hGatewayPages.entrySet().iterator();
		Map.Entry entry;
		Object key;

		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			key = entry.getKey();

			if (null != GATEWAY_RESERVED_PAGES.get(key)) {
				continue;
			}

			hTmp.put(key, entry.getValue());
		}
		return hTmp;
	}
}
