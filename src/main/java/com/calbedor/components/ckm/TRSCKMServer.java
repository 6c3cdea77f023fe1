/*
 * Connects the content system to a remote CKM SOAP service for abstract and keyword extraction,
 * text collation, similar-document search, pinyin and phrase lookup, and rule classification.
 * Connection settings and three feature switches live in ConfigServer: setCKMServer and
 * enableCKMService write them, and enableCKMService also rewrites two browser-side script files.
 * getInstance builds the shared object through DreamFactory and calls startup whenever
 * isNeedStartup is true. doStart then validates the server with a test call, creates the shared
 * SOAP client and, when similar search is on, rebuilds the similarity model on a background
 * thread. The extraction, collation, search and index methods rely on doStart having set
 * m_oCKMSoapClient.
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

public class TRSCKMServer extends BaseServer implements ICKMServer
{
	private static Logger logger = Logger.getLogger(TRSCKMServer.class);

	/**
	 * Config keys read and written through ConfigServer; the three ENABLE keys hold "true" or
	 * "false" strings, and any one of them being true makes isOpenCKMServer true.
	 */
	public final static String KEY_CKM_SERVER = "CKM_SERVER";
	public final static String KEY_CKM_PORT = "CKM_PORT";
	public final static String KEY_CKM_USERNAME = "CKM_USERNAME";
	public final static String KEY_CKM_PASSWORD = "CKM_PASSWORD";
	public final static String KEY_CKM_ENABLE_SIMSEARCH = "CKM_ENABLE_SIMSEARCH";
	public final static String KEY_CKM_ENABLE_EXTRACT = "CKM_ENABLE_EXTRACT";
	public final static String KEY_CKM_ENABLE_AUTOCHECK = "CKM_ENABLE_AUTOCHECK";
	public final static String KEY_CKM_HAS_OPEN = "CKM_HAS_OPEN";

	/**
	 * Defaults handed to ABSHold by extractAbstractAndKeywords; doStart replaces them from
	 * CKM_KEYWORDNUM and CKM_ABSLENPERCENT.
	 */
	private int m_nKeywordNum = 10;
	private int m_nAbsLenPercent = 50;
	private ConfigServer m_oConfigServer = ConfigServer.createInstance();

	/**
	 * 验证CKM是否正常
	 * @param sCKMServer IP地址或机器名
	 * @param sCKMPort
	 * @param sCKMUserName
	 * @param sCKMPassword
	 * @return Reports 验证报告
	 */
	public Reports validateCKMServer(String sCKMServer, String sCKMPort, String sCKMUserName, String sCKMPassword)
	{
		// Uses a throwaway client rather than the shared one, and counts the server healthy when
		// extracting from the text "test" returns without an exception; the returned result itself
		// is not inspected. Any null argument gives a failed report with no network call.
		Reports reports = new Reports(I18NMessage.get(TRSCKMServer.class,
				"TRSCKMServer.label1", "校验CKM服务器是否正常"));
		if (sCKMServer == null || sCKMPort == null || sCKMUserName == null
				|| sCKMPassword == null)
		{
			reports.addFailedReport(I18NMessage
					.get(TRSCKMServer.class, "TRSCKMServer.label2", "参数无效！"),
					null);
			return reports;
		}
		TrsCkmSoapClient ckmSoapClient = new TrsCkmSoapClient();
		ckmSoapClient.SetKeepAlive(true);
		ckmSoapClient.SetServer("http://" + sCKMServer + ":" + sCKMPort,
				sCKMUserName, sCKMPassword);
		ABSHold abshold = new ABSHold(300, 50);
		try
		{
			ckmSoapClient.ABSext(
					"test", //$NON-NLS-1$
					abshold);
			reports.addSucessedReport(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label3", "校验成功"));
		}
		catch (Exception e)
		{
			reports.addFailedReport( I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label4", "CKM服务器[http://") + sCKMServer + ":"
					+sCKMPort + I18NMessage.get(TRSCKMServer.class,
							"TRSCKMServer.label5", "]校验失败！"), e);
		}
		return reports;
	}

	/**
	 * 设置ckm配置信息
	 * @param sCKMServer IP地址或机器名
	 * @param sCKMPort
	 * @param sCKMUserName
	 * @param sCKMPassword
	 */
	public void setCKMServer(String sCKMServer, String sCKMPort,
			String sCKMUserName, String sCKMPassword)
	{
		// The four updates run in order, so if one throws, the later ones are skipped and the
		// error is only logged.
		try
		{
			m_oConfigServer.updateConfigValue(KEY_CKM_SERVER, sCKMServer);
			m_oConfigServer.updateConfigValue(KEY_CKM_PORT, sCKMPort);
			m_oConfigServer.updateConfigValue(KEY_CKM_USERNAME, sCKMUserName);
			m_oConfigServer.updateConfigValue(KEY_CKM_PASSWORD, sCKMPassword);
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label6", "更新CKMServer的配置信息失败！"), e);
		}
		// Only starts a stopped service; when it is already running, the shared client keeps its
		// old address until doStart runs again.
		if (!isStarted())
			startup();
	}

	/**
	 * 启动CKM服务
	 * @param blSimsearch
	 * @param blExtract
	 * @param blAutocheck
	 */
	public void enableCKMService(boolean blSimsearch, boolean blExtract,
			boolean blAutocheck)
	{
		// Flags are stored as lowercase strings; the isEnable methods compare them
		// case-insensitively with "TRUE".
		try
		{
			m_oConfigServer.updateConfigValue(KEY_CKM_ENABLE_SIMSEARCH,
					blSimsearch ? "true" : "false");

			m_oConfigServer.updateConfigValue(KEY_CKM_ENABLE_EXTRACT,
					blExtract ? "true" : "false");

			m_oConfigServer.updateConfigValue(KEY_CKM_ENABLE_AUTOCHECK,
					blAutocheck ? "true" : "false");
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label6", "更新CKMServer的配置信息失败！"), e);
		}
		try
		{
			// The script files are written in a separate try, so the config updates above persist
			// even when the files cannot be written; a missing WCM_PATH skips both files.
			String
					sWCMPath = m_oConfigServer
							.getInitProperty("WCM_PATH");
			if (sWCMPath == null)
			{
				logger.error(I18NMessage.get(TRSCKMServer.class,
						"TRSCKMServer.label7", "WCM_PATH设置错误！"));
				return;
			}
			// Guarantees a trailing separator so the relative script paths append directly to the
			// root.
			sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);

			String sFile = (sWCMPath + "html_edit/js/trsckm_config.js");
			// With extract on and autocheck off this writes "config.AutoExtract \t=
			// true\nconfig.AutoCheck \t= false\n".
			String sContent = "config.AutoExtract \t= "
					+ (blExtract ? "true" : "false") + "\n";
			sContent += "config.AutoCheck \t= "
					+ (blAutocheck ? "true" : "false") + "\n";
			CMyFile.writeFile(sFile, sContent);

			sFile = sWCMPath
					+ "js/validator/CWCMCKMDocumentSimValidator_config.js";
			sContent = "var WCMCKMSimSearchConfig = new Object();\n";
			sContent += "WCMCKMSimSearchConfig.enable \t= "
					+ (blSimsearch ? "true" : "false") + "\n";
			CMyFile.writeFile(sFile, sContent);
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label8", "同步更新相关配置文件失败！"), e);
		}
	}

	// 相似性检索的对应模型名称
	private final String SIM_MODEL_WCM52 = "TRSWCM52";
	/**
	 * Shared client, set only by doStart; it is null before a successful start, which
	 * extractAbstractAndKeywords and collateText check for.
	 */
	private TrsCkmSoapClient m_oCKMSoapClient = null;

	/**
	 * Lazily filled by the first getInstance call and reused afterwards.
	 */
	private static ICKMServer s_oCKMServer = null;

	/**
	 * 获取实例，若没有实例对象或者服务没有启动则会创建新的对象和启动该服务为单例模式
	 * @return ICKMServer 对象
	 */
	public static ICKMServer getInstance()
	{
		if (s_oCKMServer == null)
		{
			// The concrete class comes from DreamFactory under the id "ICKMServer", so it need not
			// be this class.
			s_oCKMServer = (ICKMServer) DreamFactory
					.createObjectById("ICKMServer");
		}
		try
		{
			// Checked on every call, not just the first, so a feature switched on later starts the
			// service on the next getInstance; startup failures are logged and the instance is
			// still returned.
			if (s_oCKMServer.isNeedStartup())
			{
				s_oCKMServer.startup();
			}
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label9", "启动CKM Server失败！"), e);
		}
		return s_oCKMServer;
	}

	/**
	 * 调用Soap方法摘要
	 * @param sText 需要摘要的文本
	 * @return String[] 摘要和关键字
	 * @throws WCMException 当Soap方法异常
	 */
	public String[] extractAbstractAndKeywords(String sText)
			throws WCMException
	{
		if (m_oCKMSoapClient == null)
			throw new WCMDatainvalidException(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label10",
					"TRS知识管理服务器没有启动或者出现了其它异常！"));
		try
		{
			// The abstract is returned at index 0 and the word list at index 1; a null result is
			// logged and returned as null, and only CkmSoapException is wrapped.
			ABSHold hold = new ABSHold(m_nKeywordNum, m_nAbsLenPercent);
			ABSResult result = m_oCKMSoapClient.ABSext(sText, hold);
			if (result == null)
			{
				logger.error(I18NMessage.get(TRSCKMServer.class,
						"TRSCKMServer.label11", "CKM 服务发生异常！"));
				return null;
			}
			return new String[]
			{
					result.getabs(), result.getwordlist() };
		}
		catch (CkmSoapException e)
		{
			throw new WCMException(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label10",
					"TRS知识管理服务器没有启动或者出现了其它异常！"), e);
		}
	}

	/**
	 * 相似文档检索
	 * @param iDocId 当前编辑的文档ID
	 * @param sText 当前编辑的文档相似检索内容
	 * @return Documents相似的文档集合
	 */
	public Documents simSearch(int iDocId, String sText)
	{
		User loginUser = User.getSystem();
		// Empty text short-circuits before any SOAP call.
		if (CMyString.isEmpty(sText))
		{
			return new Documents(loginUser);
		}

		long nBegin = 0;
		try
		{
			// 阈值，大于这个阈值的相似文档才被返回。
			RevHold revHold = new RevHold(0, 0.8f);
			// nBegin is recorded only when debug logging is on; the finally block reads it under
			// the same condition.
			if (logger.isDebugEnabled())
			{
				nBegin = System.currentTimeMillis();
				logger.debug("simsearch begin...");
			}

			com.calbedor.ckm.soap.RevDetail[] simdocs = m_oCKMSoapClient
					.SimRetrieveByText(SIM_MODEL_WCM52, revHold, sText);

			if (simdocs == null || simdocs.length == 0)
			{
				return new Documents(loginUser);
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("simsearch end...,time used(ms):"
						+ (System.currentTimeMillis() - nBegin));
			}
			// The set drops duplicate ids and then the edited document's own id, so it never
			// matches itself: results 5, 7, 5 for iDocId 5 give {5,7}, then {7}.
			Set<String> ottoSet = new HashSet<String>(simdocs.length);
			for (int i = 0, ilen = simdocs.length; i < ilen; i++)
			{
				String sid = simdocs[i].getid();
				ottoSet.add(sid);
			}
			ottoSet.remove(String.valueOf(iDocId));
			if (ottoSet.isEmpty())
				return new Documents(loginUser);

			StringBuffer sbDocids = new StringBuffer(128);
			Iterator<String> itIds = ottoSet.iterator();
			while (itIds.hasNext())
			{
				// Every id gets a leading comma, so {7,9} becomes ",7,9", and findByIds receives
				// the string with that leading comma.
				sbDocids.append(',').append(itIds.next());
			}
			ottoSet.clear();
			return Documents.findByIds(loginUser, sbDocids.toString());
		}
		catch (Throwable e)
		{
			// Any Throwable is logged rather than propagated, and the method then falls through to
			// return an empty collection from createNewInstance.
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label12", "相似性检索失败！"), e);
		}
		finally
		{
			if (logger.isDebugEnabled())
			{
				long dd = System.currentTimeMillis() - nBegin;
				// Reports the total in whole seconds only when the call took more than ten
				// seconds.
				if (dd > 1000 * 10)
				{
					logger.debug("sim search total time(s):" + dd / 1000);
				}
			}
		}
		return Documents.createNewInstance(loginUser);
	}

	/**
	 * 校对文档内容
	 * @param sText 校对文档内容
	 * @return CollErrorInfoDetail[] 错误信息集合
	 */
	public CollErrorInfoDetail[] collateText(String sText)
			throws WCMException
	{
		if (m_oCKMSoapClient == null)
			throw new WCMDatainvalidException(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label10",
					"TRS知识管理服务器没有启动或者出现了其它异常！"));
		try
		{
			CollErrorInfoDetail[] cedetails;
			// Returns the CollationText result as it is; SOAP errors are both logged and rethrown
			// as WCMException.
			cedetails = m_oCKMSoapClient.CollationText(sText);
			return cedetails;
		}
		catch (CkmSoapException e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label11", "CKM 服务发生异常！"), e);
			throw new WCMException(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label10",
					"TRS知识管理服务器没有启动或者出现了其它异常！"), e);
		}
	}

	/**
	 * 更新相似性检索模型中某文档的索引,如果存在就更新,若不存在则增加。
	 * @param oDocument 要添加索引的文档
	 */
	public void updateSimIndex(Document oDocument)
	{
		try
		{
			// Documents with empty content are neither added nor updated in the index.
			if (CMyString.isEmpty(oDocument.getContent()))
				return;
			// The index entry id is the document key's string form, and simSearch reads it back
			// through getid.
			m_oCKMSoapClient.SimUpdateIndex(SIM_MODEL_WCM52, oDocument
					.getKey().toString(), oDocument.getContent());
		}
		catch (Exception oExp)
		{
			// 输出错误在日志中
logger.error("update " +oDocument +" sim index error!",oExp);
		}
	}

	/**
	 * 更新相似性检索模型中某文档的索引,如果存在就更新,若不存在则增加。
	 * @param iDocId 文档Id
	 * @param sDocContent 文档的内容
	 */
	public void updateSimIndex(int iDocId, String sDocContent)
	{
		// The empty check sits before the try here, but the effect matches the Document overload:
		// no call is made.
		if (CMyString.isEmpty(sDocContent))
			return;
		try
		{
			m_oCKMSoapClient.SimUpdateIndex(SIM_MODEL_WCM52, String
					.valueOf(iDocId), sDocContent);
		}
		catch (Exception oExp)
		{
// 输出错误在日志中
logger.error("update [id=" +iDocId +"] sim index error!",oExp);
		}
	}

	/**
	 * 删除相似性检索模型中的文档索引
	 * @param oDocument 要删除的文档
	 */
	public void deleteSimIndex(Document oDocument)
	{
		try
		{
			// Failures are only logged, so a failed delete leaves the entry in the model, where
			// simSearch can still return it.
			m_oCKMSoapClient.SimDeleteIndexByID(SIM_MODEL_WCM52, oDocument
					.getKey().toString());
		}
		catch (Exception oExp)
		{
			// 输出错误在日志中
logger.error("update " +oDocument +" sim index error!",oExp);
		}
	}

	/**
	 * Nothing is released here; m_oCKMSoapClient stays set after shutdown.
	 */
	@Override
	protected void doShutdown()
	{

	}

	@Override
	protected boolean doStart()
	{
		// Startup is refused unless at least one feature switch is on.
		if (!isOpenCKMServer())
		{
			logger.info("CKMServer is not open by AdminUser!");
			return false;
		}

		Reports reports = validateCKMServer();
		// Success is judged by whether the report holds a success entry at index 0.
		if (reports.getSucessedReporterAt(0) == null)
		{
			logger.error("Validate CKM Error!");
			return false;
		}
		m_oCKMSoapClient = new TrsCkmSoapClient();
		m_oCKMSoapClient.SetKeepAlive(true);
		m_oCKMSoapClient.SetServer("http://" + getCKMServerIP() + ":"
				+ getCKMServerPort(), getCKMServerUserName(),
				getCKMServerPassword());

		// The similarity model is rebuilt only here, once per successful start.
		if (isEnableSimSearch())
		{
			initSimDB();
		}

		try
		{
			// A parse failure leaves the earlier values in place and doStart still returns true;
			// if the keyword count fails to parse, the percent is not read at all. A percent above
			// 100, e.g. 150, is reset to 50.
			m_nKeywordNum = Integer.parseInt(m_oConfigServer
					.getSysConfigValue("CKM_KEYWORDNUM", "10"));

			m_nAbsLenPercent = Integer.parseInt(m_oConfigServer
					.getSysConfigValue("CKM_ABSLENPERCENT", "50"));
			if (m_nAbsLenPercent > 100)
				m_nAbsLenPercent = 50;
		}
		catch (Exception oExp)
		{
		}
		return true;
	}

	/**
	 * 获取CkmSoapClient
	 * @return TrsCkmSoapClient 对象实例
	 * @throws WCMException 获取CKM接口代错误
	 */
	public TrsCkmSoapClient getSoapClient() throws WCMException
	{
		// Returns null rather than throwing when every switch is off, so the lookup and classify
		// methods return null or 0; it throws when a switch is on but no client was created.
		if (!isOpenCKMServer())
		{
			logger.debug("没有启动智能知识服务！建议采购以提升知识库的价值！");
			return null;
		}
		if (m_oCKMSoapClient == null)
		{
			throw new WCMException("获取CKM接口失败，CKMSoapClient没有启动");
		}
		return m_oCKMSoapClient;
	}

	/**
	 * 初始化相似性模型：删除模型后重新创建，并为最近三个月的文档建立索引。
	 * 这些工作在后台线程中执行
	 */
	private void initSimDB()
	{
		// The current client is copied into a final local so the thread keeps using that instance.
		final TrsCkmSoapClient client = m_oCKMSoapClient;
		new Thread()
		{
			public void run()
			{
				try
				{
					// Drop and create each swallow errors, so creation is still attempted when no
					// model existed.
					client.SimDropModel(SIM_MODEL_WCM52);
				}
				catch (Exception oExp)
				{
				}
				try
				{
					client.SimCreateModel(SIM_MODEL_WCM52);
				}
				catch (Exception e)
				{
				}
				try
				{
					User loginUser = User.getSystem();
					// The cut-off is computed from the current time with dateAdd and then
					// formatted for the database below.
					CMyDateTime interval = CMyDateTime.now().dateAdd(
							2, -3);
					StringBuffer ssql = new StringBuffer(128);
					// Filter: DocStatus>0, DocChannel>=0, DocType 20 or 10, and CRTIME at or after
					// the cut-off, formatted by the database type's sqlDateTime.
					ssql.append("DocStatus>0").append(" and ").append(
							"DocChannel>=0").append(" and ").append(
							"DocType in(20,10)").append(" and ").append(
							"CRTIME").append(">=").append(
							DBManager.getDBManager().getDBType().sqlDateTime(
									interval.toString(), "YYYY-MM-DD HH24:MI:SS"));
					Documents allDocs = Documents.openWCMObjs(loginUser,
							new WCMFilter("", ssql.toString(), "",
									"DocId,DocChannel,DocTitle,DocContent"));

					// Documents are indexed one call at a time; the first exception ends the loop
					// and is silently dropped, leaving the rest unindexed.
					for (int i = 0, nSize = allDocs.size(); i < nSize; i++)
					{
						Document doc = (Document) allDocs.getAt(i);
						if (doc == null)
							continue;
						client.SimUpdateIndex(SIM_MODEL_WCM52, String
								.valueOf(doc.getId()), doc.getContent());
					}
				}
				catch (Exception e)
				{
				}
			}
		}.start();
	}

	/**
	 * 检验CKM服务器设置是否正常
	 * @return Reports 验证报告
	 */
	public Reports validateCKMServer()
	{
		try
		{
			// Falls back to localhost, 8000, admin and admin for settings that are not configured.
			return validateCKMServer(m_oConfigServer.getSysConfigValue(
					KEY_CKM_SERVER, "localhost"), m_oConfigServer
					.getSysConfigValue(KEY_CKM_PORT, "8000"), m_oConfigServer
					.getSysConfigValue(KEY_CKM_USERNAME, "admin"),
					m_oConfigServer.getSysConfigValue(KEY_CKM_PASSWORD,
							"admin"));
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label13", "校验CKM设置失败"), e);
			Reports reports = new Reports(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label14", "校验CKM设置失败!"));
			reports.addFailedReport(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label13", "校验CKM设置失败"), e);
			return reports;
		}
	}

	/**
	 * 得到CKMServer的IP地址
	 * @return String IP地址
	 */
	public String getCKMServerIP()
	{
		try
		{
			// The connection getters return null only when ConfigServer throws.
			return m_oConfigServer.getSysConfigValue(KEY_CKM_SERVER,
					"localhost");
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label15", "获取CKMServer的IP失败"), e);
		}
		return null;
	}

	/**
	 * 得到CKMServer的端口
	 * @return String 端口
	 */
	public String getCKMServerPort()
	{
		try
		{
			return m_oConfigServer.getSysConfigValue(KEY_CKM_PORT, "8000");
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label16", "获取CKMServer的Port失败"), e);
		}
		return null;
	}

	/**
	 * 得到CKMServer的用户名
	 * @return String 用户名
	 */
	public String getCKMServerUserName()
	{
		try
		{
			return m_oConfigServer.getSysConfigValue(KEY_CKM_USERNAME,
					"admin");
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label17", "获取CKMServer的User失败"), e);
		}
		return null;
	}

	/**
	 * 得到CKMServer的密码
	 * @return String 密码
	 */
	public String getCKMServerPassword()
	{
		try
		{
			return m_oConfigServer.getSysConfigValue(KEY_CKM_PASSWORD,
					"admin");
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label18", "获取CKMServer的Password失败"), e);
		}
		return null;
	}

	/**
	 * 相似检索是否启动
	 * @return true为启动，false为未启动
	 */
	public boolean isEnableSimSearch()
	{
		try
		{
			// "true" in any case enables the feature; any other value, including the "false"
			// default for a missing key, disables it, and read errors also give false.
			return "TRUE".equalsIgnoreCase(m_oConfigServer.getSysConfigValue(
					KEY_CKM_ENABLE_SIMSEARCH, "false"));
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label18", "获取CKMServer的Password失败"), e);
		}
		return false;
	}

	/**
	 * 自动摘要、关键字是否启动
	 * @return true为启动，false为未启动
	 */
	public boolean isEnableAutoExtract()
	{
		try
		{
			return "TRUE".equalsIgnoreCase(m_oConfigServer.getSysConfigValue(
					KEY_CKM_ENABLE_EXTRACT, "false"));
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label18", "获取CKMServer的Password失败"), e);
		}
		return false;
	}

	/**
	 * 自动校对功能是否启动
	 * @return true为启动，false为未启动
	 */
	public boolean isEnableAutoCheck()
	{
		try
		{
			return "TRUE".equalsIgnoreCase(m_oConfigServer.getSysConfigValue(
					KEY_CKM_ENABLE_AUTOCHECK, "false"));
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label18", "获取CKMServer的Password失败"), e);
		}
		return false;
	}

	/**
	 * 判断CkmServer是否需要启动
	 * @return true 为需要启动，false不需要启动
	 */
	public boolean isNeedStartup()
	{
		boolean blOld = false;
		// 判断服务是否已经启动
		if (isStarted())
		{
			blOld = true;
		}
		// True only when the service is not started and at least one switch is on; each call
		// re-reads all three switches from config.
		return !blOld
				&& (isEnableAutoCheck() || isEnableAutoExtract() || isEnableSimSearch());
	}

	/**
	 * CkmServer是否启动
	 * @return true为启动，false为未启动
	 */
	public boolean isOpenCKMServer()
	{
		return isEnableSimSearch() || isEnableAutoCheck()
				|| isEnableAutoExtract();
	}

	/**
	 * Get CKMModel name
	 * 
	 * @return String
	 */
	private String getCKMModelName()
	{
		try
		{
			// Model name used by pySearch and dySearch, defaulting to "demo".
			return m_oConfigServer
					.getSysConfigValue("TRS_CKM_MODELNAME", "demo");
		}
		catch (Exception e)
		{
			logger.error(I18NMessage.get(TRSCKMServer.class,
					"TRSCKMServer.label18", "获取CKMServer的TRS_CKM_MODELNAME失败"), e);
		}
		return null;
	}

	/**
	 * 拼音检索
	 * 
	 * @param sStr
	 * @return
	 * @throws WCMException
	 */
	public String[] pySearch(String sStr) throws WCMException
	{
		TrsCkmSoapClient client = getSoapClient();
		if (client != null)
		{
			try
			{
				// Runs only when getSoapClient returned a client; with every feature switched off,
				// null is returned without a call.
				return client.PySearch(sStr, getCKMModelName(), 0);
			}
			catch (CkmSoapException e)
			{
				// Only the SOAP message text is copied into the WCMException; the original
				// exception is not attached as a cause.
				throw new WCMException(0,"拼音检索失败，失败原因["+e.getMessage()+"]");
			}
		}
		return null;
	}

	/**
	 * 产生输入字符的所有联想词
	 * 
	 * @param sStr
	 * @return
	 * @throws WCMException
	 */
	public String[] dySearch(String sStr) throws WCMException
	{
		TrsCkmSoapClient client = getSoapClient();
		if (client != null)
		{
			try
			{
				return client.DySearch(sStr, getCKMModelName(), 0);
			}
			catch (CkmSoapException e)
			{
				throw new WCMException(0,"短语检索失败，失败原因["+e.getMessage()+"]");
			}
		}
		return null;
	}

	/**
	 * 上传WCM定义的分类规则模板
	 * 
	 * @param sModel
	 * @param nType
	 * @param sContent
	 * @return
	 * @throws WCMException
	 */
	public int doRuleCATUploadModel(String sModel, int nType, String sContent)
			throws WCMException
	{
		TrsCkmSoapClient client = getSoapClient();
		if (client != null)
		{
			try
			{
				return client.RuleCATUploadModel(sModel, nType, sContent);
			}
			catch (CkmSoapException e)
			{
				throw new WCMException(0,"上传规则分类模板失败，失败原因["+e.getMessage()+"]");
			}
		}
		// 0 is returned when the service is off, which callers cannot tell apart from a 0 returned
		// by the service.
		return 0;
	}

	/**
	 * 规则分类，分类结果以列表的形式返回
	 * 
	 * @param sText
	 * @param sSearchKeys
	 * @param sSearchValues
	 * @return
	 * @throws WCMException
	 */
	public String[] doRuleCATClassify(String sText, String[] sSearchKeys,
			String[] sSearchValues) throws WCMException
	{
		// The client is fetched before the arguments are checked, so a started-but-missing client
		// throws even when the arrays are invalid.
		TrsCkmSoapClient client = getSoapClient();
		// Null or different-length key and value arrays return null before any SOAP call.
		if (sSearchKeys == null || sSearchValues == null)
		{
			return null;
		}
		if (sSearchKeys.length != sSearchValues.length)
		{
			return null;
		}
		if (client != null)
		{
			// Keys and values are paired by index, e.g. keys {title} and values {x} give a single
			// RuleCATField(title, x).
			RuleCATField[] fieldnvals = new RuleCATField[sSearchKeys.length];
			for (int i = 0; i < sSearchKeys.length; i++)
			{
				fieldnvals[i] = new RuleCATField(sSearchKeys[i],
						sSearchValues[i]);
			}
			try
			{
				if (logger.isDebugEnabled())
				{
					System.out.println(fieldnvals.length + ":" + sText + ":"
							+ sSearchKeys[0] + ":" + sSearchValues[0]);
				}
				String sClassifyResult = client.RuleCATClassifyText(sText,
						fieldnvals);
				if (logger.isDebugEnabled())
				{
					System.out.println("sClassifyResult:" + sClassifyResult);
				}
				if (sClassifyResult == null)
				{
					return null;
				}
				// The result is split on semicolons, so "a;b" becomes {"a","b"}.
				return CMyString.split(sClassifyResult, ";");
			}
			catch (CkmSoapException e)
			{
				throw new WCMException(0,"调用CKM规则分类失败，失败原因["+e.getMessage()+"]");
			}
		}
		return null;
	}

}
