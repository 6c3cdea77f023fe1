/*
 * Wraps a remote text-analysis SOAP service in a server lifecycle whose settings live in
 * ConfigServer. doStart opens the service only when a feature flag is on and a test call succeeds;
 * it then builds one shared keep-alive client and, if similarity search is enabled, rebuilds the
 * similarity model in a background thread. The public operations use that shared client field,
 * which stays null until doStart completes: abstract and keyword extraction, similarity search and
 * index upkeep, text collation, pinyin and phrase lookup, and rule classification. The setters
 * persist settings and regenerate two JavaScript config files. getInstance keeps a lazily created
 * singleton and starts it when needed.
 */
package com.calbedor.components.ckm;

import com.calbedor.DreamFactory;
import com.calbedor.ckm.soap.ABSHold;
import com.calbedor.ckm.soap.ABSResult;
import com.calbedor.ckm.soap.CkmSoapException;
import com.calbedor.ckm.soap.CollErrorInfoDetail;
import com.calbedor.ckm.soap.RevDetail;
import com.calbedor.ckm.soap.RevHold;
import com.calbedor.ckm.soap.RuleCATField;
import com.calbedor.ckm.soap.TrsCkmSoapClient;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class TRSCKMServer extends BaseServer implements ICKMServer {
	private static Logger logger = Logger.getLogger(TRSCKMServer.class);
	
	/**
	 * Config keys are read through getSysConfigValue and written by setCKMServer and
	 * enableCKMService; the three ENABLE keys hold "true" or "false", and readers compare them
	 * without regard to case.
	 */
	public static final String KEY_CKM_SERVER = "CKM_SERVER";

	public static final String KEY_CKM_PORT = "CKM_PORT";

	public static final String KEY_CKM_USERNAME = "CKM_USERNAME";

	public static final String KEY_CKM_PASSWORD = "CKM_PASSWORD";

	public static final String KEY_CKM_ENABLE_SIMSEARCH = "CKM_ENABLE_SIMSEARCH";

	public static final String KEY_CKM_ENABLE_EXTRACT = "CKM_ENABLE_EXTRACT";

	public static final String KEY_CKM_ENABLE_AUTOCHECK = "CKM_ENABLE_AUTOCHECK";
	
	public static final String KEY_CKM_HAS_OPEN = "CKM_HAS_OPEN";

	/**
	 * Passed to ABSHold by extractAbstractAndKeywords; doStart overwrites these defaults of 10 and
	 * 50 from CKM_KEYWORDNUM and CKM_ABSLENPERCENT.
	 */
	private int m_nKeywordNum = 10;

	private int m_nAbsLenPercent = 50;

	private ConfigServer m_oConfigServer = ConfigServer.createInstance();

	/**
	 * Builds a throwaway client rather than using the shared one, and treats a returned ABSext
	 * call on the word "test" as proof of a working connection. A success report is added only
	 * when that call returns, and doStart relies on this by checking for a success report at index
	 * 0. A null argument fails at once without contacting the server.
	 */
	public Reports validateCKMServer(String _sServerIP, String _sServerPort, String _sUserName, String _sPassword) {
		Reports result = new Reports(I18NMessage.get(TRSCKMServer.class,
				"TRSCKMServer.label1", "校验CKM服务器是否正常"));
		if (_sServerIP == null || _sServerPort == null || _sUserName == null || _sPassword == null) {
			result.addFailedReport(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label2", "参数无效！"), null);
			return result;
		}

		TrsCkmSoapClient oCKMSoapClient = new TrsCkmSoapClient();
		oCKMSoapClient.SetKeepAlive(true);
		oCKMSoapClient.SetServer("http://" + _sServerIP + ":" + _sServerPort, _sUserName, _sPassword);

		ABSHold absParam = new ABSHold(300, 50);
		try {
			oCKMSoapClient.ABSext("test", absParam);
			result.addSucessedReport(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label3", "校验成功"));
		} catch (Exception e) {
          logger.error("validateCKMServer failed:", e);
          result.addFailedReport(I18NMessage.get(TRSCKMServer.class,
								"TRSCKMServer.label4", "CKM服务器[http://")
						+ _sServerIP
						+ ":"
						+ _sServerPort
						+ I18NMessage.get(TRSCKMServer.class,
								"TRSCKMServer.label5", "]校验失败！"), e);
		}
		return result;
	}

	/**
	 * Each write failure is logged, not thrown, and startup is still attempted when isStarted is
	 * false. An already started server keeps its current client, because m_oCKMSoapClient is only
	 * rebuilt inside doStart.
	 */
	public void setCKMServer(String _sServerIP, String _sServerPort, String _sUserName,
			String _sPassword) {
		try {
			m_oConfigServer.updateConfigValue(KEY_CKM_SERVER, _sServerIP);
			m_oConfigServer.updateConfigValue(KEY_CKM_PORT, _sServerPort);
			m_oConfigServer.updateConfigValue(KEY_CKM_USERNAME, _sUserName);
			m_oConfigServer.updateConfigValue(KEY_CKM_PASSWORD, _sPassword);
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label6", "更新CKMServer的配置信息失败！"), e);
		}
		if(!this.isStarted()){
			this.startup();
		}
	}

	/**
	 * The flag writes and the file writes sit in separate try blocks, so a failed config update
	 * still lets the JS files be written. If WCM_PATH is missing, the flags stay written but
	 * neither file is updated.
	 */
	public void enableCKMService(boolean _bSimSearch, boolean _bAutorExtract, boolean _bAutoCheck) {
		try {
			m_oConfigServer.updateConfigValue(KEY_CKM_ENABLE_SIMSEARCH,
					_bSimSearch ? "true" : "false");
			m_oConfigServer.updateConfigValue(KEY_CKM_ENABLE_EXTRACT,
					_bAutorExtract ? "true" : "false");
			m_oConfigServer.updateConfigValue(KEY_CKM_ENABLE_AUTOCHECK,
					_bAutoCheck ? "true" : "false");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label6", "更新CKMServer的配置信息失败！"), e);
		}
		try {
			String sWCMPath = m_oConfigServer.getInitProperty("WCM_PATH");
			if(sWCMPath == null){
				logger.error(I18NMessage.get(TRSCKMServer.class,
						"TRSCKMServer.label7", "WCM_PATH设置错误！"));
				return;
			}
			// Guarantees a trailing separator so the relative paths below append directly to the
			// WCM root.
			sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
			String sConfigFile = sWCMPath + "html_edit/js/trsckm_config.js";
			// With extract on and check off, the file becomes "config.AutoExtract \t=
			// true\nconfig.AutoCheck \t= false\n"; the sim-search flag goes only into the second
			// file.
			String sFileContent = "config.AutoExtract \t= " + (_bAutorExtract ? "true" : "false") + "\n";
			sFileContent += "config.AutoCheck \t= " + (_bAutoCheck ? "true" : "false") + "\n";
			CMyFile.writeFile(sConfigFile, sFileContent);
			
			String sSimSearchConfigFile = sWCMPath + "js/validator/CWCMCKMDocumentSimValidator_config.js";
			String sSimSearchFileContent = "var WCMCKMSimSearchConfig = new Object();\n";
			sSimSearchFileContent += "WCMCKMSimSearchConfig.enable \t= " + (_bSimSearch ? "true" : "false") + "\n";
			CMyFile.writeFile(sSimSearchConfigFile, sSimSearchFileContent);
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label8", "同步更新相关配置文件失败！"), e);
		}
	}

	/**
	 * The single model name used for every similarity operation: dropping and creating the model,
	 * updating and deleting index entries, and retrieval.
	 */
	private final String SIM_MODEL_WCM52 = "TRSWCM52";
	/**
	 * Stays null until doStart passes validation. extractAbstractAndKeywords and collateText turn
	 * a null client into WCMDatainvalidException, and getSoapClient turns it into WCMException.
	 * The similarity methods call it inside try blocks, so a null client there is only logged.
	 */
	private TrsCkmSoapClient m_oCKMSoapClient = null;

	private static ICKMServer s_oCKMServer = null;

	/**
	 * The null check and creation are not synchronized. Every call rechecks isNeedStartup, so
	 * enabling a feature flag later starts the server on the next call. A startup failure is only
	 * logged, and the instance is still returned.
	 */
	public static ICKMServer getInstance() {
		if(s_oCKMServer == null){
			s_oCKMServer = (ICKMServer)DreamFactory.createObjectById("ICKMServer");
		}
		try {
			if(s_oCKMServer.isNeedStartup()){
				s_oCKMServer.startup();
			}
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label9", "启动CKM Server失败！"), e);
		}
		return s_oCKMServer;
	}

	/**
	 * Returns a two-element array of abstract text and keyword list. It returns null when the
	 * service gives no result, and wraps CkmSoapException in WCMException.
	 */
	public String[] extractAbstractAndKeywords(String _sContent) throws WCMException {
		if (m_oCKMSoapClient == null){
			throw new WCMDatainvalidException(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label10", "TRS知识管理服务器没有启动或者出现了其它异常！"));
		}

		try {
			ABSHold absParam = new ABSHold(m_nKeywordNum, m_nAbsLenPercent);
			ABSResult result = m_oCKMSoapClient.ABSext(_sContent, absParam);
			if(result == null){
				logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label11", "CKM 服务发生异常！"));
				return null;
			}
			return new String[]{result.getabs(), result.getwordlist()};
		} catch (CkmSoapException e) {
			throw new WCMException(
					I18NMessage.get(TRSCKMServer.class,
							"TRSCKMServer.label10",
							"TRS知识管理服务器没有启动或者出现了其它异常！"), e);
		}
	}

	/**
	 * Empty content returns an empty collection without calling the service. Any Throwable is
	 * logged and the method falls through to an empty createNewInstance result rather than
	 * throwing.
	 */
	public Documents simSearch(int _nDocId, String _sContent) {
		User system = User.getSystem();
		if (CMyString.isEmpty(_sContent))
			return new Documents(system);
        
        // start is set only when debug logging is on, and the finally block reads it only under
        // the same check. For example, a 12,500 ms search logs "12" seconds, while searches of 10
        // seconds or less log nothing there.
        long start = 0;		
		try {
			RevHold simParams = new RevHold(0, 0.8f);
			if (logger.isDebugEnabled()) {
				start = System.currentTimeMillis();
				logger.debug("simsearch begin...");
			}
			RevDetail[] pRevDetail = m_oCKMSoapClient.SimRetrieveByText(SIM_MODEL_WCM52, simParams, _sContent);
			if (pRevDetail == null || pRevDetail.length == 0)
				return new Documents(system);
			
			if (logger.isDebugEnabled()) {
				logger.debug("simsearch end...,time used(ms):" + (System.currentTimeMillis() - start));
			}
			// The set drops duplicate ids returned by the service before the query is built.
			Set idSet = new HashSet(pRevDetail.length);
			int len = pRevDetail.length;
			for (int i=0; i<len; ++i)
				idSet.add(pRevDetail[i].getid());
			// Removing the caller's own id, as a string, keeps a document from being listed as
			// similar to itself; if nothing else remains, an empty collection is returned.
			idSet.remove(String.valueOf(_nDocId));
			if (idSet.isEmpty())
				return new Documents(system);
			StringBuffer buff = new StringBuffer(128);
			Iterator idItr = idSet.iterator();
			// Every id is prefixed with a comma, so ids {12, 15} produce ",12,15" in HashSet
			// iteration order; this is the string handed to findByIds.
			while (idItr.hasNext())
				buff.append(',').append(idItr.next());
			idSet.clear();
			return Documents.findByIds(system, buff.toString());

		} catch (Throwable e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label12", "相似性检索失败！"), e);
		} finally{
			if(logger.isDebugEnabled()){
				long end = System.currentTimeMillis();
				long total = end - start; 
				if(total > 10*1000){
					logger.debug("sim search total time(s):" + total/1000);
				}
			}
		}
		return Documents.createNewInstance(system);
	}

	/**
	 * Returns the service's error array unchanged; a SOAP failure is logged and then rethrown as
	 * WCMException.
	 */
	public CollErrorInfoDetail[] collateText(String _sContent) throws WCMException {
		if (m_oCKMSoapClient == null){
			throw new WCMDatainvalidException(
					I18NMessage.get(TRSCKMServer.class,
							"TRSCKMServer.label10",
							"TRS知识管理服务器没有启动或者出现了其它异常！"));
		}
		try {
			CollErrorInfoDetail[] result = m_oCKMSoapClient.CollationText(_sContent);
			return result;
		} catch (CkmSoapException e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label11", "CKM 服务发生异常！"), e);
			throw new WCMException(
					I18NMessage.get(TRSCKMServer.class,
							"TRSCKMServer.label10",
							"TRS知识管理服务器没有启动或者出现了其它异常！"), e);
		}
	}

	/**
	 * Documents with empty content are skipped, and the document key's string form serves as the
	 * index id; errors are logged only.
	 */
	public void updateSimIndex(Document _oDocument) {
		try {
			String content = _oDocument.getContent();
			if (CMyString.isEmpty(content))
				return;
			m_oCKMSoapClient.SimUpdateIndex(SIM_MODEL_WCM52, _oDocument.getKey().toString(), _oDocument.getContent());
		} catch (Exception e) {
			logger.error("update " + _oDocument + " sim index error!", e);
		}
    }

	/**
	 * Same as the document overload, but keyed by the given numeric id turned into a string.
	 */
	public void updateSimIndex(int _nId, String _sContent) {
		if (CMyString.isEmpty(_sContent))
			return;
		try {
			m_oCKMSoapClient.SimUpdateIndex(SIM_MODEL_WCM52, String.valueOf(_nId), _sContent);
		} catch (Exception e) {
			logger.error("update [id=" + _nId + "] sim index error!", e);
		}
	}
	/**
	 * Errors are logged with an "update" message even though this removes the entry.
	 */
	public void deleteSimIndex(Document _oDocument) {
		try {
			m_oCKMSoapClient.SimDeleteIndexByID(SIM_MODEL_WCM52, _oDocument.getKey().toString());
		} catch (Exception e) {
			logger.error("update " + _oDocument + " sim index error!", e);
		}
	}

	/**
	 * Nothing is released, so m_oCKMSoapClient keeps whatever value it had.
	 */
	protected void doShutdown() {
	}

	/**
	 * Order matters: flag check, then validation with a separate client built from config, then
	 * the shared client, then the similarity rebuild that needs that client, then numeric
	 * settings. An early false return leaves m_oCKMSoapClient unchanged.
	 */
	protected boolean doStart() {
		//获取管理员的配置信息，确认是否启用CKM 服务
		if(!this.isOpenCKMServer()){
			logger.info("CKMServer is not open by AdminUser!");
			return false;
		}
		
		Reports reports = this.validateCKMServer();
		//校验CKM是否连接通畅
		if(reports.getSucessedReporterAt(0) == null){
			logger.error("Validate CKM Error!");
			return false;
		}
		
		m_oCKMSoapClient = new TrsCkmSoapClient();
		m_oCKMSoapClient.SetKeepAlive(true);
		m_oCKMSoapClient.SetServer("http://" + getCKMServerIP() + ":" + getCKMServerPort(),
				getCKMServerUserName(),
				getCKMServerPassword());
		
		if(isEnableSimSearch()){
			initSimDB();
		}
		
		try {
		    // A value that is not a number throws and is ignored, leaving earlier values. If the
		    // keyword count parses but the percentage does not, only the count changes.
		    // Percentages above 100 fall back to 50 (150 becomes 50), while any value of 100 or
		    // less, including a negative one, is kept.
		    String temp = m_oConfigServer.getSysConfigValue("CKM_KEYWORDNUM", "10");
		    m_nKeywordNum = Integer.parseInt(temp); 
		    temp = m_oConfigServer.getSysConfigValue("CKM_ABSLENPERCENT", "50");
		    m_nAbsLenPercent = Integer.parseInt(temp); 
		    if(m_nAbsLenPercent > 100){
		    	m_nAbsLenPercent = 50;
		    }
		}catch(Exception ignore){}
		
		return true;
	}
	
	/**
	 * Returns null when no feature flag is on, which callers turn into a null or 0 result; it
	 * throws when a feature is on but doStart never built the client.
	 */
	public TrsCkmSoapClient getSoapClient() throws WCMException{
		if (!this.isOpenCKMServer()) {
			logger.debug("没有启动智能知识服务！建议采购以提升知识库的价值！");
			return null;
		}
		
		if (m_oCKMSoapClient == null){
			throw new WCMException("获取CKM接口失败，CKMSoapClient没有启动");
		}
		
		return m_oCKMSoapClient;
	}

	private void initSimDB() {
		// The client is captured in a final local so the thread keeps using this instance even if
		// the field is later reassigned; doStart does not wait for the thread.
		final TrsCkmSoapClient client = m_oCKMSoapClient;
		Thread t = new Thread() {
			public void run() {
				try {
					// Dropping first and ignoring its failure (for example when no model exists
					// yet) lets the model be recreated from scratch on each start.
					client.SimDropModel(SIM_MODEL_WCM52);
				} catch (Exception ignore) {
				}
				
				try {
					client.SimCreateModel(SIM_MODEL_WCM52);
				} catch (Exception ex) {
				}
				
				try {
					User system = User.getSystem();
					CMyDateTime dtStart = CMyDateTime.now(); 
					// The reindex window starts at the date that dateAdd(2, -3) derives from now.
					dtStart = dtStart.dateAdd(2, -3);

					// Only documents with DocStatus above 0, DocChannel of 0 or more, DocType 10
					// or 20 and a creation time inside the window are reindexed; any failure
					// silently stops the loop.
					String sWhere = "DocStatus>"
							+ 0
							+ " and DocChannel>="
							+ 0
							+ " and DocType in(20,10) and CRTIME>="
							+ DBManager.getDBManager().getDBType().sqlDateTime(
									dtStart.toString(), "YYYY-MM-DD HH24:MI:SS");
					String sSelectField = "DocId,DocChannel,DocTitle,DocContent";
					WCMFilter filter = new WCMFilter("", sWhere, "", sSelectField);
					Documents documents = (Documents) Documents.openWCMObjs(
							system, filter);
					int nSize = documents.size();
					for (int i = 0; i < nSize; ++i) {
						Document document = (Document) documents.getAt(i);
						if (document != null){
					    	client.SimUpdateIndex(SIM_MODEL_WCM52, String.valueOf(document.getId()), document
									.getContent());				    
							}		
					}
				} catch (Exception ignore) {
				}
			}
		};
		t.start();
	}

	/**
	 * Uses the same defaults as the single-value getters; an exception while reading config
	 * becomes a failed report instead of propagating.
	 */
	public Reports validateCKMServer() {
		try {
			String sServer = m_oConfigServer.getSysConfigValue(KEY_CKM_SERVER, "localhost");
			String sPort = m_oConfigServer.getSysConfigValue(KEY_CKM_PORT, "8000");
			String sUserName = m_oConfigServer.getSysConfigValue(KEY_CKM_USERNAME, "admin");
			String sPassword = m_oConfigServer.getSysConfigValue(KEY_CKM_PASSWORD, "admin");
			return this.validateCKMServer(sServer, sPort, sUserName, sPassword);
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label13", "校验CKM设置失败"), e);
			Reports reports = new Reports(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label14", "校验CKM设置失败!"));
			reports.addFailedReport(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label13", "校验CKM设置失败"), e);
			return reports;
		}
	}

	/**
	 * These getters return the configured value or its default, and return null only when reading
	 * the config throws.
	 */
	public String getCKMServerIP() {
		try {
			return m_oConfigServer.getSysConfigValue(KEY_CKM_SERVER, "localhost");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label15", "获取CKMServer的IP失败"), e);
		}
		return null;
	}

	public String getCKMServerPort() {
		try {
			return m_oConfigServer.getSysConfigValue(KEY_CKM_PORT, "8000");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label16", "获取CKMServer的Port失败"), e);
		}
		return null;
	}

	public String getCKMServerUserName() {
		try {
			return m_oConfigServer.getSysConfigValue(KEY_CKM_USERNAME, "admin");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label17", "获取CKMServer的User失败"), e);
		}
		return null;
	}

	public String getCKMServerPassword() {
		try {
			return m_oConfigServer.getSysConfigValue(KEY_CKM_PASSWORD, "admin");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18", "获取CKMServer的Password失败"), e);
		}
		return null;
	}

	/**
	 * True only for the text "true" in any letter case; a missing key or a read error gives false.
	 */
	public boolean isEnableSimSearch() {
		try {
			return "TRUE".equalsIgnoreCase(m_oConfigServer.getSysConfigValue(KEY_CKM_ENABLE_SIMSEARCH, "false"));
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18", "获取CKMServer的Password失败"), e);
		}
		return false;
	}

	public boolean isEnableAutoExtract() {
		try {
			return "TRUE".equalsIgnoreCase(m_oConfigServer.getSysConfigValue(KEY_CKM_ENABLE_EXTRACT, "false"));
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18", "获取CKMServer的Password失败"), e);
		}
		return false;
	}

	public boolean isEnableAutoCheck() {
		try {
			return "TRUE".equalsIgnoreCase(m_oConfigServer.getSysConfigValue(KEY_CKM_ENABLE_AUTOCHECK, "false"));
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18", "获取CKMServer的Password失败"), e);
		}
		return false;
	}
	/**
	 * Uses the same three flags as isOpenCKMServer but also requires that the server is not
	 * started, so getInstance won't restart a running server.
	 */
	public boolean isNeedStartup() {
		return !this.isStarted() && (isEnableAutoCheck() || isEnableAutoExtract() || isEnableSimSearch());
	}
	
	//判断是否要启动CKM服务器，当关键字提取、拼写校验、相似性检索要开启其中任意一个，则需要开启CKM服务器
	public boolean isOpenCKMServer(){
		return isEnableSimSearch() || isEnableAutoCheck() || isEnableAutoExtract();
	}
	/**
	 * The model name used by pySearch and dySearch, defaulting to "demo"; it is null only when
	 * reading config fails.
	 */
	private String getCKMModelName(){
		try {
			return m_oConfigServer.getSysConfigValue("TRS_CKM_MODELNAME", "demo");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18", "获取CKMServer的TRS_CKM_MODELNAME失败"), e);
		}
		return null;
	}
	/**
	 * Returns null when the service is not opened; SOAP errors become WCMException with the
	 * service message in brackets.
	 */
	public String[] pySearch(String _sCurrWord) throws WCMException { // 拼音检索
		TrsCkmSoapClient aSoapClient = getSoapClient();
		if(aSoapClient != null){
			try {
				return aSoapClient.PySearch(_sCurrWord, getCKMModelName(), 0);
			} catch (CkmSoapException e) {
				throw new WCMException(0, "拼音检索失败，失败原因[" + e.getMessage() + "]");
			}
		}
		return null;
	}
	public String[] dySearch(String _sCurrWord) throws WCMException { // 短语检索
		TrsCkmSoapClient aSoapClient = getSoapClient();
		if(aSoapClient != null){
			try {
				return aSoapClient.DySearch(_sCurrWord, getCKMModelName(), 0);
			} catch (CkmSoapException e) {
				throw new WCMException(0, "短语检索失败，失败原因[" + e.getMessage() + "]");
			}
		}
		return null;
	}
	
	/**
	 * Returns the service's upload result, or 0 when no feature flag is on.
	 */
	public int doRuleCATUploadModel(String _sCATModelName, int _iOption, String _sDirPath) throws WCMException {	    // 规则分类上传模板
		TrsCkmSoapClient aSoapClient = getSoapClient();
		if(aSoapClient != null){
			try {
				return aSoapClient.RuleCATUploadModel(_sCATModelName, _iOption, _sDirPath);
			} catch (CkmSoapException e) {
				throw new WCMException(0, "上传规则分类模板失败，失败原因[" + e.getMessage() + "]");
			}
		}
		return 0;
	}
	/**
	 * getSoapClient runs before the array checks, so it can throw even for null arrays. Null
	 * arrays or arrays of different lengths return null, and content i is paired with name i.
	 */
	public String[] doRuleCATClassify(String _sCATModelName, String[] sContents, String[] sContentNames) throws WCMException {	// 调用规则分类
		TrsCkmSoapClient aSoapClient = getSoapClient();
		if(sContents == null || sContentNames == null){
			return null;
		}
		if(sContents.length != sContentNames.length){
			return null;
		}
		if(aSoapClient != null){
			RuleCATField[] aRuleCATFields = new RuleCATField[sContents.length];
			for(int i = 0; i < sContents.length; i++){
				RuleCATField aRuleCATField = new RuleCATField(sContents[i],sContentNames[i]);
				aRuleCATFields[i] = aRuleCATField;
			}
			try {
				if(logger.isDebugEnabled()){
                    System.out.println(aRuleCATFields.length+":"+_sCATModelName+":"+sContents[0]+":"+sContentNames[0]);
				}
				String sClassifyResult = aSoapClient.RuleCATClassifyText(_sCATModelName, aRuleCATFields);
				if(logger.isDebugEnabled()){
                    System.out.println("sClassifyResult:"+sClassifyResult);
				}
				if(sClassifyResult == null){
					return null;
				}
				// The service result is split on semicolons, so "news;sports" becomes ["news",
				// "sports"].
				return CMyString.split(sClassifyResult,";");
			} catch (CkmSoapException e) {
				throw new WCMException(0, "调用CKM规则分类失败，失败原因[" + e.getMessage() + "]");
			}
		}
		return null;
	}
}
