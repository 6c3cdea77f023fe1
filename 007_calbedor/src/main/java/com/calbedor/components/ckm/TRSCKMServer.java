/*
 * Connects the content system to a remote CKM text-analysis service over SOAP. It stores
 * connection settings and three feature switches in system configuration, and checks a server by
 * running a sample extraction. It offers abstract and keyword extraction, text collation,
 * similarity search and indexing, PySearch and DySearch word lookups, and rule-based
 * classification. getInstance creates the shared instance through the factory and starts it when
 * any switch is on, and doStart builds the one SOAP client that the service methods share, so they
 * need a successful startup first. Configuration reads fall back to defaults, and most failures
 * are logged rather than thrown.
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
	 * Source and sink for every setting this class reads or writes; created once in the
	 * constructor.
	 */
	private ConfigServer m_oConfigServer = null;
	public static final String KEY_CKM_SERVER = "CKM_SERVER";
	public static final String KEY_CKM_PORT = "";
	public static final String KEY_CKM_USERNAME = "CKM_USERNAME";
	public static final String KEY_CKM_PASSWORD = "CKM_PASSWORD";
	public static final String KEY_CKM_ENABLE_SIMSEARCH = "CKM_ENABLE_SIMSEARCH";
	public static final String KEY_CKM_ENABLE_EXTRACT = "CKM_ENABLE_EXTRACT";
	public static final String KEY_CKM_ENABLE_AUTOCHECK = "CKM_ENABLE_AUTOCHECK";
	public static final String KEY_CKM_HAS_OPEN = "CKM_HAS_OPEN";

	public TRSCKMServer() {
		m_oConfigServer = ConfigServer.createInstance();
	}

	public Reports validateCKMServer(String _sServerIP, String _sServerPort,
			String _sUserName, String _sPassword) {
		Reports rReports = new Reports(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label1",""));
		if (_sServerIP == null || _sServerPort == null || _sUserName == null
				|| _sPassword == null) {
			rReports.addFailedReport(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label2",""), null);
			return rReports;
		}
		TrsCkmSoapClient oCKMSoapClient = new TrsCkmSoapClient();
		oCKMSoapClient.SetKeepAlive(true);
		oCKMSoapClient.SetServer("http://" + _sServerIP + ":"
				+ _sServerPort, _sUserName, _sPassword);
		ABSHold absParam = new ABSHold(300, 50);
		String sContents = "test";
		try {
			oCKMSoapClient.ABSext(sContents, absParam);
			rReports.addSucessedReport(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label3",""));
		} catch (Exception e) {
			logger.error("validateCKMServer failed:", e);
			rReports.addFailedReport(
					I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label4","") + _sServerIP
							+ ":" + _sServerPort
							+ I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label5","")
							, e);
		}
		return rReports;
	}

	/**
	 * Config write failures are only logged, so startup is still attempted with whatever values
	 * were saved.
	 */
	public void setCKMServer(String _sServerIP, String _sServerPort,
			String _sUserName, String _sPassword) {
		try {
			m_oConfigServer.updateConfigValue(KEY_CKM_SERVER, _sServerIP);
			m_oConfigServer.updateConfigValue(KEY_CKM_PORT, _sServerPort);
			m_oConfigServer.updateConfigValue(KEY_CKM_USERNAME, _sUserName);
			m_oConfigServer.updateConfigValue(KEY_CKM_PASSWORD, _sPassword);
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label6",""), e);
		}
		// Starting here lets new settings take effect at once when the service was not yet
		// running; an already started service keeps its existing client.
		if (!isStarted())
			startup();
	}

	/**
	 * Saves the three switches, then mirrors two of them into a properties-style file and the
	 * similarity switch into a JavaScript file, so page scripts can read them. If the init
	 * property is missing, the switches stay saved but neither file is written.
	 */
	public void enableCKMService(boolean _bSimSearch, boolean _bAutorExtract,
			boolean _bAutoCheck) {
		try {
			m_oConfigServer.updateConfigValue(KEY_CKM_ENABLE_SIMSEARCH,
					_bSimSearch ? "true" : "false");
			m_oConfigServer.updateConfigValue(KEY_CKM_ENABLE_EXTRACT,
					_bAutorExtract ? "true" : "false");
			m_oConfigServer.updateConfigValue(KEY_CKM_ENABLE_AUTOCHECK,
					_bAutoCheck ? "true" : "false");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label6",""), e);
		}
		try {
			String sWCMPath = m_oConfigServer.getInitProperty("");
			if (sWCMPath == null) {
				logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label7",""));
				return;
			}
			sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
			String sConfigFile = sWCMPath + "";
			String sFileContent = "config.AutoExtract \t= "
					+ (_bAutorExtract ? "true" : "false") + "\n";
			sFileContent += "config.AutoCheck \t= "
					+ (_bAutoCheck ? "true" : "false") + "\n";
			CMyFile.writeFile(sConfigFile, sFileContent);

			String sSimSearchConfigFile = sWCMPath
					+ "js/validator/CWCMCKMDocumentSimValidator_config.js";
			String sSimSearchFileContent = "var WCMCKMSimSearchConfig = new Object();\n";
			sSimSearchFileContent += "WCMCKMSimSearchConfig.enable \t= "
					+ (_bSimSearch ? "true" : "false") + "\n";
			CMyFile.writeFile(sSimSearchConfigFile, sSimSearchFileContent);
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label8",""), e);
		}
	}

	/**
	 * Defaults passed to ABSHold during extraction until doStart overwrites them from
	 * configuration.
	 */
	private int m_nKeywordNum = 10;
	private int m_nAbsLenPercent = 50;

	private final String SIM_MODEL_WCM52 = "";

	private TrsCkmSoapClient m_oCKMSoapClient = null;

	/**
	 * Shared instance handed out by getInstance; it is created lazily, once per class loader.
	 */
	private static ICKMServer s_oCKMServer = null;

	/**
	 * Each call, not only the first, asks the instance whether it needs startup and starts it. A
	 * startup failure is logged and the instance is still returned, so callers must cope with an
	 * unstarted service.
	 */
	public static ICKMServer getInstance() {
		if (s_oCKMServer == null)
			s_oCKMServer = (ICKMServer) DreamFactory
					.createObjectById("ICKMServer");
		try {
			if (s_oCKMServer.isNeedStartup())
				s_oCKMServer.startup();
		} catch (Exception ex) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label9",""), ex);
		}
		return s_oCKMServer;
	}

	/**
	 * Returns a two-element array: index 0 holds the abstract and index 1 the word list. It
	 * returns null when the service returns no result, and throws when startup never created the
	 * client.
	 */
	public String[] extractAbstractAndKeywords(String _sContent)
			throws WCMException {
		if (m_oCKMSoapClient == null) {
			throw new WCMDatainvalidException(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label10",""));
		}

		try {
			ABSHold absParam = new ABSHold(m_nKeywordNum, m_nAbsLenPercent);
			ABSResult result = m_oCKMSoapClient.ABSext(_sContent, absParam);
			if (result != null) {
				String[] arrRet = new String[2];
				arrRet[0] = result.getabs();
				arrRet[1] = result.getwordlist();
				return arrRet;
			}
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label11",""));
			return null;
		} catch (CkmSoapException ex) {
			throw new WCMException(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label10",""), ex);
		}
	}

	/**
	 * An empty content string, no matches, or only a self-match all yield an empty Documents. Any
	 * Throwable, including a missing client, is logged and turned into a new empty collection, so
	 * callers never see an exception.
	 */
	public Documents simSearch(int _nDocId, String _sContent) {
		User	system	= User.getSystem();
		if (CMyString.isEmpty(_sContent))
		{
			return new Documents(system);
		}
		long start = 0;
		try {
			RevHold simParams = new RevHold(0, 0.8f);
			if (logger.isDebugEnabled()) {
				start = System.currentTimeMillis();
				logger.debug("simsearch begin...");
			}
			RevDetail[] pRevDetail = m_oCKMSoapClient.SimRetrieveByText("", simParams,
											_sContent);
			if (pRevDetail == null || pRevDetail.length == 0)	return new Documents(system);

			if (logger.isDebugEnabled())
			{
				logger.debug("simsearch end...,time used(ms):"+(System.currentTimeMillis()-start));
			}
			// The set removes duplicate ids before the database lookup. For example, hits 12, 7,
			// 12 with _nDocId 7 become {12, 7}, and after the removal on the next step only {12}
			// is left.
			Set idSet = new HashSet(pRevDetail.length);
			int len = pRevDetail.length;
			for (int i = 0; i < len; i ++)
			{
				idSet.add(pRevDetail[i].getid());
			}
			// The document being searched for would match itself, so its own id, as a decimal
			// string, is dropped.
			idSet.remove(String.valueOf(_nDocId));
			if (idSet.isEmpty())
			{
				return new Documents(system);
			}
			StringBuffer buff = new StringBuffer(128);
			Iterator idItr = idSet.iterator();
			while (idItr.hasNext())
			{
				// Each id is written with a leading comma, so {12, 30} builds ",12,30" in the
				// set's iteration order; this string is passed as-is to findByIds.
				buff.append(',').append(idItr.next());
			}
			idSet.clear();
			return Documents.findByIds(system, buff.toString());
		} catch(Throwable _ex){
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label12",""), _ex);
			return Documents.createNewInstance(system);
		} finally {
			// Slow searches are reported in whole seconds by integer division. For example, 12500
			// ms logs 12, and anything up to 10000 ms is not logged. start is set only when debug
			// logging is on.
			if (logger.isDebugEnabled())
			{
				long end = System.currentTimeMillis();
				long total = end - start;
				if (total > 10000L)
					 logger.debug("sim search total time(s):"+(total/1000L));
			}
		}
	}

	/**
	 * Passes the text straight to the collation call. A null client or a SOAP error becomes a
	 * WCMException, and the error is logged before rethrowing.
	 */
	public CollErrorInfoDetail[] collateText(String _sContent)
			throws WCMException {
		if (m_oCKMSoapClient == null) {
			throw new WCMDatainvalidException(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label10",""));
		}
		try {
			CollErrorInfoDetail[] result = m_oCKMSoapClient
					.CollationText(_sContent);
			return result;
		} catch (CkmSoapException ex) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label11",""), ex);
			throw new WCMException(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label10",""), ex);
		}
	}

	/**
	 * The document key's string form is used as the index id. Empty content is skipped, and index
	 * errors are only logged.
	 */
	public void updateSimIndex(Document _oDocument) {
        if (!isOpenCKMServer()) return;
		try {
			String content = _oDocument.getContent();
			if (CMyString.isEmpty(content))
			{
				return;
			}
			m_oCKMSoapClient.SimUpdateIndex("", _oDocument.getKey().toString(),
					_oDocument.getContent());
		} catch (Exception e) {
			logger.error("update " + _oDocument + " sim index error!", e);
		}
	}

	/**
	 * Same as the document overload, but takes the id and content directly; the id is indexed as
	 * its decimal string.
	 */
	public void updateSimIndex(int _nId, String _sContent) {
		if (!isOpenCKMServer())
		{
			return;
		}
		if (CMyString.isEmpty(_sContent))
		{
			return;
		}
		try {
			m_oCKMSoapClient.SimUpdateIndex("", String.valueOf(_nId), _sContent);
		} catch (Exception e) {
			logger.error("update [id=" + _nId + "] sim index error!", e);
		}
	}

	/**
	 * Unlike the update methods, this does not consult isOpenCKMServer. Any exception from the
	 * call, including one from a client that was never created, is logged and swallowed.
	 */
	public void deleteSimIndex(Document _oDocument) {
		try {
			m_oCKMSoapClient.SimDeleteIndexByID("", _oDocument.getKey()
					.toString());
		} catch (Exception e) {
			logger.error("update " + _oDocument + " sim index error!", e);
		}
	}

	protected void doShutdown() {
	}

	/**
	 * Order matters here. The open and validation checks gate client creation, and initSimDB must
	 * run after m_oCKMSoapClient is assigned, because its thread captures the field when the
	 * thread object is built.
	 */
	protected boolean doStart() {
        if (!isOpenCKMServer()) {
            logger.info("CKMServer is not open by AdminUser!");
            return false;
        }
        if (validateCKMServer().getSucessedReporterAt(0) == null) {
			logger.error("Validate CKM Error!");
			return false;
		}
		m_oCKMSoapClient = new TrsCkmSoapClient();
		m_oCKMSoapClient.SetKeepAlive(true);
		m_oCKMSoapClient.SetServer("http://" + getCKMServerIP() + ":"
				+ getCKMServerPort(), getCKMServerUserName(),
				getCKMServerPassword());
		if (isEnableSimSearch()) {
			initSimDB();
		}
		try {
			// A value above 100 falls back to 50 (e.g. 120 gives 50). A non-numeric value makes
			// parseInt throw into the empty catch, leaving the current field value, and the
			// keyword count may already have been updated by then.
			String temp = m_oConfigServer.getSysConfigValue("", "10");
			m_nKeywordNum = Integer.parseInt(temp);
			temp = m_oConfigServer.getSysConfigValue("CKM_ABSLENPERCENT",
					"50");
			m_nAbsLenPercent = Integer.parseInt(temp);
			if (m_nAbsLenPercent > 100) m_nAbsLenPercent = 50;
		} catch (Exception ex) {

		}
		return true;
	}

	/**
	 * Returns null when the service is not open, and throws when it is open but no client exists
	 * yet, i.e. startup has not succeeded.
	 */
	public TrsCkmSoapClient getSoapClient() throws WCMException {
		if (!isOpenCKMServer()) {
			logger.debug("");
			return null;
		}
		if (m_oCKMSoapClient == null) {
			throw new WCMException("");
		}
		return m_oCKMSoapClient;
	}

	// Rebuilds the similarity model in the background and indexes the last few days' documents
	private void initSimDB() {
		Thread thread = new Thread() {
			// Captured at construction, so later reassignment of the field does not affect the
			// running thread.
			TrsCkmSoapClient client = m_oCKMSoapClient;

			public void run() {
				// Drop and create are in separate try blocks, so a failed drop, for example when
				// no model exists, still lets the create run.
				try {
					client.SimDropModel("");
				} catch (Exception ex) {
				}

				try {
					client.SimCreateModel("");
				} catch (Exception ex) {
				}

				try {
					User system = User.getSystem();
					CMyDateTime dtStart = CMyDateTime.now().dateAdd(
							2, -3);
					String sWhere = "DocStatus>0 and DocChannel>=0 and DocType in(20,10) "
							+ "and CRTIME>="
							+ DBManager.getDBManager().getDBType().sqlDateTime(
									dtStart.toString(),
									"YYYY-MM-DD HH24:MI:SS");
					String sSelectField = "DocId,DocChannel,DocTitle,DocContent";
					WCMFilter filter = new WCMFilter("", sWhere, "",
							sSelectField);
					Documents documents = Documents
							.openWCMObjs(system, filter);
					int nSize = documents.size();
					// Each document that opens successfully is pushed to the index under its
					// numeric id; any failure ends indexing silently.
					for (int i = 0; i < nSize; i++) {
						Document document = (Document) documents.getAt(i);
						if (document != null) {
							client.SimUpdateIndex("", String
									.valueOf(document.getId()), document
									.getContent());
						}
					}
				} catch (Exception ex) {
				}
			}
		};
		thread.start();
	}

	/**
	 * Reads the stored connection settings, falling back to built-in defaults, and validates them
	 * with the four-argument overload. doStart treats the absence of a success entry at index 0 as
	 * a failure.
	 */
	public Reports validateCKMServer() {
		try {
			String sServer = m_oConfigServer.getSysConfigValue(
					KEY_CKM_SERVER, "localhost");
			String sPort = m_oConfigServer.getSysConfigValue(KEY_CKM_PORT,
					"8000");
			String sUserName = m_oConfigServer.getSysConfigValue(
					KEY_CKM_USERNAME, "admin");
			String sPassword = m_oConfigServer.getSysConfigValue(
					KEY_CKM_PASSWORD, "admin");
			return validateCKMServer(sServer, sPort, sUserName, sPassword);
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label13",""), e);
			Reports reports = new Reports(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label14",""));
			reports.addFailedReport(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label13",""),e);
			return reports;
		}
	}

	/**
	 * Returns null instead of the default when the configuration read itself throws, which leads
	 * to a client URL containing "null".
	 */
	public String getCKMServerIP() {
		try {
			return m_oConfigServer.getSysConfigValue(KEY_CKM_SERVER,
					"localhost");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label15",""), e);
			return null;
		}
	}

	public String getCKMServerPort() {
		try {
			return m_oConfigServer.getSysConfigValue(KEY_CKM_PORT, "8000");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label16",""), e);
			return null;
		}
	}

	public String getCKMServerUserName() {
		try {
			return m_oConfigServer.getSysConfigValue(KEY_CKM_USERNAME, "admin");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label17",""), e);
			return null;
		}
	}

	public String getCKMServerPassword() {
		try {
			return m_oConfigServer.getSysConfigValue(KEY_CKM_PASSWORD,
					"admin");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18",""), e);
			return null;
		}
	}

	/**
	 * Case-insensitive, so "true" or "True" enable it; a missing key reads as false, and read
	 * errors return false.
	 */
	public boolean isEnableSimSearch() {
		try {
			return "TRUE".equalsIgnoreCase(m_oConfigServer.getSysConfigValue(
					KEY_CKM_ENABLE_SIMSEARCH, "false"));
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18",""), e);
			return false;
		}
	}

	public boolean isEnableAutoExtract() {
		try {
			return "TRUE".equalsIgnoreCase(m_oConfigServer.getSysConfigValue(
					KEY_CKM_ENABLE_EXTRACT, "false"));
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18",""), e);
			return false;
		}
	}

	public boolean isEnableAutoCheck() {
		try {
			return "TRUE".equalsIgnoreCase(m_oConfigServer.getSysConfigValue(
					KEY_CKM_ENABLE_AUTOCHECK, "false"));
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18",""), e);
			return false;
		}
	}

	/**
	 * * 判断本服务是否需要启动
	 *
	 * @return boolean 如需启动，返回true，否则返回false
	 */
	@Override
	public boolean isNeedStartup() {
		// Returns true only when the service is not yet started and at least one of the three
		// switches is on.
		if (!isStarted()
				&& (isEnableAutoCheck() || isEnableAutoExtract() || isEnableSimSearch()))
			return true;
		return false;
	}

    /**
     * * 是否启用CKM服务器
     *
     * @return boolean 如启用返回true ，否则返回false
     */
    public boolean isOpenCKMServer() {
        // As written here, it returns false unconditionally, so doStart, the updateSimIndex
        // methods and getSoapClient all take their not-open paths.
        return false;
    }

    /**
     * The model name is read on each call, so the config default applies whenever the key is
     * unset.
     */
    private String getCKMModelName() {
		try {
			return m_oConfigServer.getSysConfigValue("TRS_CKM_MODELNAME",
					"demo");
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSCKMServer.class,"TRSCKMServer.label18",""), e);
			return null;
		}
	}


	/**
	 * Returns null when the service is not open. A SOAP failure becomes a WCMException with code 0
	 * whose text ends with the cause message and a closing bracket.
	 */
	public String[] pySearch(String _sCurrWord) throws WCMException {
      TrsCkmSoapClient aSoapClient = getSoapClient();
      if (aSoapClient != null) try {
	        return aSoapClient.PySearch(_sCurrWord, getCKMModelName(),
	            0);
      } catch (CkmSoapException e) {
          throw new WCMException(0, "" +
	            e.getMessage() + "]");
      }
      return null;
	}

	/**
	 * Same control flow and error wrapping as pySearch, but it calls DySearch.
	 */
	public String[] dySearch(String _sCurrWord) throws WCMException {
      TrsCkmSoapClient aSoapClient = getSoapClient();
      if (aSoapClient != null) try {
	        return aSoapClient.DySearch(_sCurrWord, getCKMModelName(),
	            0);
      } catch (CkmSoapException e) {
          throw new WCMException(0, "" +
	            e.getMessage() + "]");
      }
      return null;
	}

	/**
	 * Returns 0 when the service is not open; otherwise it returns the service's own integer
	 * result.
	 */
	public int doRuleCATUploadModel(String _sCATModelName,int _iOption, String _sDirPath) throws WCMException {
      TrsCkmSoapClient aSoapClient = getSoapClient();
      if (aSoapClient != null) try {
	        return aSoapClient.RuleCATUploadModel(_sCATModelName,_iOption, _sDirPath);
      } catch (CkmSoapException e) {
          throw new WCMException(0, "" +
	            e.getMessage() + "]");
      }
      return 0;
	}

	/**
	 * getSoapClient runs before the array checks, so a started-but-clientless service throws even
	 * for invalid input. Null arrays or arrays of unequal length return null. Matching entries are
	 * paired by index into RuleCATField objects.
	 */
	public String[] doRuleCATClassify(String _sCATModelName,String[] sContents,String[] sContentNames) throws WCMException {
      TrsCkmSoapClient aSoapClient = getSoapClient();
      if (sContents == null || sContentNames == null) return null;
      if (sContents.length != sContentNames.length) return null;
      if (aSoapClient != null) {
    	  RuleCATField[] aRuleCATFields = new RuleCATField[sContents.length];
    	  for (int i = 0;i < sContents.length;i++){
    		  RuleCATField aRuleCATField = new RuleCATField(sContents[i],sContentNames[i]);
    		  aRuleCATFields[i] = aRuleCATField;
    	  }
	      try {
	    	  String sClassifyResult = null;
	    	  if (logger.isDebugEnabled()){
	    		  System.out.println(aRuleCATFields.length+":"+_sCATModelName+":"+sContents[0]+":"+sContentNames[0]);
	    	  }
	    	  sClassifyResult = aSoapClient.RuleCATClassifyText(_sCATModelName,aRuleCATFields);
   	      	  if (logger.isDebugEnabled()){
   	    	  	System.out.println("sClassifyResult:"+sClassifyResult);
   	      	  }
	    	  if (sClassifyResult == null) return null;
	    	  // The service returns one string, which is split on semicolons; for example, "A;B"
	    	  // becomes ["A", "B"].
	    	  return CMyString.split(sClassifyResult,";");
	      } catch (CkmSoapException e) {
			  throw new WCMException(0, "" + e.getMessage() + "]");
	      }
      }
      return null;
	}

}
