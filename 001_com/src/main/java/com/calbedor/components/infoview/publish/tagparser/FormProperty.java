/*
 * Holds the settings used to render a publishing form: plain fields such as site, channel,
 * encoding, button HTML and view name, plus a map of gateway page URLs whose keys are stored
 * upper-cased. Six key names are reserved, and each has its own getter and setter that goes
 * through getGatewayPageProperty and setGatewayPageProperty. Other keys come in through the
 * generic setter or through the merge in setGatewayPageProperties, which does not overwrite values
 * already held. normalize rewrites the {infogate} placeholder only in values present when it runs,
 * so values added later keep the placeholder. getNonReservedGatewayPageProps hands out just the
 * keys outside the reserved set.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FormProperty {
	public static final String        GATEWAY_FORM_ACTION = "POSTACTION";
    public static final String        GATEWAY_READ_FILE_URL = "READFILE";
    public static final String        GATEWAY_FILE_UPLOAD_URL = "FILEUPLOAD";
    public static final String        GATEWAY_VERIFY_CODE_URL = "VERIFYCODE";
    public static final String        GATEWAY_INIT_PAGE       = "INITPAGE";
    public static final String        GATEWAY_VALID_VERIFY_CODE_URL  ="VALIDVERIFYCODEURL";//验证码验证页
	/**
	 * Shared by all instances and filled only by the constructor, so it stays empty until the
	 * first FormProperty is built. Each construction puts the same six keys again, leaving the
	 * size at six.
	 */
	public static final Map GATEWAY_RESERVED_PAGES = new HashMap();
	public FormProperty(){
		GATEWAY_RESERVED_PAGES.put(GATEWAY_FORM_ACTION, "1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_READ_FILE_URL,"1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_FILE_UPLOAD_URL, "1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_VERIFY_CODE_URL, "1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_INIT_PAGE, "1");
		GATEWAY_RESERVED_PAGES.put(GATEWAY_VALID_VERIFY_CODE_URL, "1");
        // The map starts empty, so every gateway getter returns null until a setter or
        // setGatewayPageProperties fills it.
        m_hGatewayPages = null;
        m_bNeedInit = false;
        m_hGatewayPages = new HashMap();
	}
	public void normalize(){
		try {
			// Falls back to /infogate when INFOGATE_URL is not configured.
			String sGatewayUrl = ConfigServer.getServer().getSysConfigValue("INFOGATE_URL", "/infogate");
			// The braces are escaped because replaceAll reads this as a regular expression, where
			// a bare { does not compile.
			String sMark = "\\{infogate\\}";
			// 将{infogate}替换为INFOGATE_URL的配置值（例：/infogate）
			if(m_hGatewayPages != null && m_hGatewayPages.size() > 0){
				// Builds a fresh map instead of changing entries while iterating. With the default
				// setting, "{infogate}/upload.jsp" becomes "/infogate/upload.jsp", and empty or
				// null values are copied unchanged. Each value is cast to String, so values must
				// be Strings here.
				Map temp = new HashMap(m_hGatewayPages.size());
				for(Iterator entries = m_hGatewayPages.entrySet().iterator(); entries.hasNext(); ){
					Map.Entry entry = (Map.Entry) entries.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					if(!CMyString.isEmpty(val)){
						val = val.replaceAll(sMark, sGatewayUrl);
					}
					temp.put(key, val);
				}
				// clear() empties the old map object itself, so a caller still holding it, such as
				// one got from getGatewayPageProperties, sees it empty rather than normalized.
				m_hGatewayPages.clear();
				m_hGatewayPages = temp;
			}
		}
		catch (WCMException ex) {
			// When the configuration lookup fails, the map is left as it was, placeholders
			// included.
			ex.printStackTrace();
		}
	}
	
	public String getSelectFields() {
		return m_sSelectFields;
	}
	public void setSelectFields(String selectFields) {
		this.m_sSelectFields = selectFields;
	}
	public String getSelfURL() {
		return m_sSelfURL;
	}
	public void setSelfURL(String selfURL) {
		this.m_sSelfURL = selfURL;
	}
	public int getChannelID() {
		return m_iChannelID;
	}
	public void setChannelID(int channelID) {
		this.m_iChannelID = channelID;
	}
	public String getFormExtra(){
		return m_sExtraFormAttrs;
	} 
	public void setFormExtra(String _formExtra){
		m_sExtraFormAttrs = _formExtra;
	}
	public String getFormEncoding() {
		return m_sFormEncoding;
	}
	public void setFormEncoding(String formEncoding) {
		this.m_sFormEncoding = formEncoding;
	}
	public boolean isResetButton() {
		return m_zResetButton;
	}
	public void setResetButton(boolean resetButton) {
		this.m_zResetButton = resetButton;
	}
	public boolean isOnlyCached() {
		return m_zOnlyCached;
	}
	public void setOnlyCached(boolean onlyCached) {
		this.m_zOnlyCached = onlyCached;
	}
	public String getSubmitButtonHTML() {
		return m_sSubmitButtonHTML;
	}
	public void setSubmitButtonHTML(String submitButtonHTML) {
		this.m_sSubmitButtonHTML = submitButtonHTML;
	}
	public int getSiteID() {
		return m_iSiteID;
	}
	public void setSiteID(int siteID) {
		m_iSiteID = siteID;
	}
	public String getInfoViewViewName() {
		return m_sInfoViewViewName;
	}
	public void setInfoViewViewName(String _sViewName) {
		m_sInfoViewViewName = _sViewName;
	}
	public boolean isPublishAllViews() {
		return m_bPublishAllViews;
	}
	public void setPublishAllViews(boolean _bPublishAll) {
		this.m_bPublishAllViews = _bPublishAll;
	}
	public String getInfoviewTitle() {
		return m_sInfoviewTitle;
	}
	public void setInfoviewTitle(String _sInfoviewTitle) {
		this.m_sInfoviewTitle = _sInfoviewTitle;
	}
	//验证码
	public boolean isVerifyCodeEnable()
	{
		return m_zVerifyCode;
	}
	public void setVerifyCodeEnable(boolean verifyCode)
	{
		this.m_zVerifyCode = verifyCode;
	}
	public boolean getNeedInit(){
		return m_bNeedInit;
	}
	 public void NeedInit(boolean bNeedInit) {
	    	this.m_bNeedInit = bNeedInit;
	    }
	 
    public String getFormAction() {
        return getGatewayPageProperty(GATEWAY_FORM_ACTION);
    }

    public void setFormAction(String formAction) {
    	setGatewayPageProperty(GATEWAY_FORM_ACTION, formAction);
    }
    public String getReadFileURL() {
        return getGatewayPageProperty(GATEWAY_READ_FILE_URL);
    }
    public void setReadFileURL(String readFileURL) {
    	setGatewayPageProperty(GATEWAY_READ_FILE_URL, readFileURL);
    }
    public String getFileAction() {
        return getGatewayPageProperty(GATEWAY_FILE_UPLOAD_URL);
    }
    public void setFileAction(String fileAction) {
    	setGatewayPageProperty(GATEWAY_FILE_UPLOAD_URL, fileAction);
    }
    public String getVerifyCodeURL() {
        return getGatewayPageProperty(GATEWAY_VERIFY_CODE_URL);
    }
    public void setVerifyCodeURL(String verifyCodeURL) {
    	setGatewayPageProperty(GATEWAY_VERIFY_CODE_URL, verifyCodeURL);
    }
    public String getGateWayInitPage() {
        return getGatewayPageProperty(GATEWAY_INIT_PAGE);
    }
    
    public void setGateWayInitPage(String initPage){
    	setGatewayPageProperty(GATEWAY_INIT_PAGE, initPage);
    }
    public String getValidVerifycodeUrl() {
        return getGatewayPageProperty(GATEWAY_VALID_VERIFY_CODE_URL);
    }
    public void setValidVerifycodeUrl(String validVerifyCodePage){
    	setGatewayPageProperty(GATEWAY_VALID_VERIFY_CODE_URL, validVerifyCodePage);
    }
    /**
     * Keys are upper-cased on lookup, so "postaction" and "POSTACTION" find the same entry. An
     * empty key or a null map gives null.
     */
    public String getGatewayPageProperty(String _key){
    	if(CMyString.isEmpty(_key) || m_hGatewayPages == null){
    		return null;
    	}
    	return (String) m_hGatewayPages.get(_key.toUpperCase());
    }
    /**
     * An empty key is ignored. A null value is stored, and a later lookup of that key then returns
     * null, the same as for a missing key.
     */
    public void setGatewayPageProperty(String _key, String _val){
    	if(CMyString.isEmpty(_key)){
    		return;
    	}
    	if(m_hGatewayPages == null){
    		m_hGatewayPages = new HashMap();
    	}
    	m_hGatewayPages.put(_key.toUpperCase(), _val);
    }
    /**
     * 设置共通的配置项，已存在的项不覆盖
     * @param _hConfigProps
     */
    public void setGatewayPageProperties(Map _hConfigProps){
    	// If no map exists yet, the caller's map is adopted as is, with no copy and no
    	// upper-casing of its keys. Otherwise keys are upper-cased and only missing or null-valued
    	// entries are filled. For example, with POSTACTION=/a held, the input {postaction=/b,
    	// readfile=/r} keeps /a and adds READFILE=/r.
    	if(_hConfigProps == null){
    		return;
    	}
    	if(m_hGatewayPages == null){
    		m_hGatewayPages = _hConfigProps;
    		return;
    	}
    	for(Iterator entries = _hConfigProps.entrySet().iterator(); entries.hasNext(); ){
    		Map.Entry entry = (Map.Entry) entries.next();
    		String key = entry.getKey().toString().toUpperCase();
    		if(m_hGatewayPages.get(key) != null){
    			// 存在不覆盖
    			continue;
    		}
    		m_hGatewayPages.put(key, entry.getValue());
    	}
    }
    /**
     * Returns the live map, not a copy, so changes made through it affect this object.
     */
    public  Map  getGatewayPageProperties(){
    	return m_hGatewayPages;
    }
    /**
     * Returns null, not an empty map, when there are no entries. Reserved keys are matched
     * exactly, so a key held in another case ends up in the result.
     */
    public Map getNonReservedGatewayPageProps(){
    	if(m_hGatewayPages == null || m_hGatewayPages.size() == 0){
    		return null;
    	}
    	Map result = new HashMap(m_hGatewayPages.size());
    	for(Iterator entries = m_hGatewayPages.entrySet().iterator(); entries.hasNext(); ){
    		Map.Entry entry = (Map.Entry) entries.next();
    		Object key = entry.getKey();
    		if(GATEWAY_RESERVED_PAGES.get(key) != null){
    			continue;
    		}
    		result.put(key, entry.getValue());
    	}
    	return result;
    }
	
    	// 自身的访问地址
        private String m_sSelfURL;
		private int m_iSiteID;
        private int m_iChannelID;
        private String m_sFormEncoding;
        private boolean m_zVerifyCode;//验证码
        private boolean m_zResetButton;
        private boolean m_zOnlyCached;
        private String m_sSubmitButtonHTML;
        private String m_sInfoViewViewName;
        private boolean m_bPublishAllViews;
        private String m_sSelectFields;
        private String m_sInfoviewTitle;
        private String m_sExtraFormAttrs;
        // 整体配置的定制信息
        private Map m_hGatewayPages;
    	/**
    	 * Set by NeedInit and read by getNeedInit; nothing else in this class reads it.
    	 */
    	private boolean m_bNeedInit;
}
