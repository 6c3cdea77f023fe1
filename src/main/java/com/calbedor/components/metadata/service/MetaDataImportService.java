/*
 * Imports metadata documents into a MetaView and returns the outcome as a Reports XML string. Data
 * arrives either as a byte array, which is saved through FilesMan and then imported, or as a file
 * name that is looked up only inside a configured server directory. Both routes pick the view the
 * same way: by channel when the type is "C", otherwise by view ID, or the cached default view when
 * no ID is given. Both routes then hand the file to MetaViewDataImporter. The byte route sets the
 * system user as context. The file route sets the named user and clears the context when it ends.
 */
package com.calbedor.components.metadata.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.xml.MetaViewDataImporter;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;

/**
 * 下面的导入方法都是可以由客户端直接调用的
 * 但是注意调用importMetaDataByFile方法的client端，其指定的文档是在SOAP服务器的本地目录中
 * 而SOAP服务器的配置决定了其本地目录地址
 */
public class MetaDataImportService {
    private static transient Logger logger = Logger.getLogger(MetaDataImportService.class);

    public MetaDataImportService() {
    }
    
    /*
     * 按类型导入，类型为C时按栏目获取视图，否则按视图ID获取
     */
    public String importMetaData(byte[] bData, String sUserName, String oTypeData, String sTypeID) {
    	// The type matches "C" in any case, and sTypeID is then parsed as a channel ID, so a
    	// non-numeric ID throws NumberFormatException to the caller. A failed channel or view
    	// lookup leaves oMetaView null, which the private overload turns into failure XML.
    	if("C".equalsIgnoreCase(oTypeData)) {
    		int nChannelID = Integer.parseInt(sTypeID); 
    		IMetaViewEmployerMgr oManager = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
			MetaView oMetaView = null;
			try {
				oMetaView = oManager.getViewOfEmployer(Channel.findById(nChannelID));
			} catch (Exception e) {
			}
    		return importMetaData(bData, sUserName, oMetaView);
    	} 
    	// Any other type, including null, treats sTypeID as a view ID.
    	return importMetaData(bData, sUserName, sTypeID);
	}
    /**
     * 导入数据到默认视图中
     */
    public String importMetaData(byte[] bData, String sUserName) {
    	// Passing 0 makes getView fall back to the default view from configuration.
    	MetaView oMetaView = getView(0);
    	return importMetaData(bData, sUserName, oMetaView);
    }
    /**
     * 导入数据到指定视图中
     */
	public String importMetaData(byte[] bData, String sUserName, String sViewID){
    	MetaView oMetaView = getView(Integer.parseInt(sViewID));
    	return importMetaData(bData, sUserName, oMetaView);
    }

    private String importMetaData(byte[] bData, String sUserName, MetaView oMetaView) {
    	// A missing view ends the call here, before any file is written or context is set.
    	String sAssertFlag = assertViewNotNull(oMetaView);
    	if(sAssertFlag != null) return sAssertFlag;
    	
		if (logger.isDebugEnabled()) {
			logger.debug("importDocuments...");
		}
		// 设置当前处理的用户环境
		ContextHelper.initContext(User.getSystem());
		String skRealFile = null;
		Reports oReports = new Reports("导入文档");
		try {
			// The user name is passed to FilesMan as the file name. If saving throws, skRealFile
			// is still null, so the report text reads "[null]".
			skRealFile = writeFile(bData, sUserName);
		} catch (Throwable e) {
			logger.error("保存文件[" + skRealFile + "]失败！", e);
			oReports.setTitle("从文件[" + skRealFile + "]中导入文档！");
			oReports.addFailedReport("保存文件[" + skRealFile + "]失败！", e);
			return oReports.toXML();
		}

		try {
			MetaViewDataImporter oImporter = new MetaViewDataImporter(User
					.getSystem(), oMetaView, null);

			// Both channel options are turned off here, while the file route only turns off the
			// first one.
			oImporter.setImportToCurrChannel(false);
			oImporter.setImportByChnlName(false);
			// The importer's Reports object replaces the one built above, so the XML returned on
			// success comes from the importer.
			oReports = oImporter.importFromFile(1, skRealFile,
					null);
			// The summary is logged at info level when debug is on or when any failure or warning
			// was recorded.
			if (logger.isDebugEnabled() || !oReports.getFailedReporter().isEmpty()
						|| !oReports.getWarnedReporter().isEmpty()) {
				logger.info("导入出现警告或者失败！或者是由于调试开关打开了！");
				logger.info("Success=[" + oReports.getSucessedReporter().size() + "]Fail=["
						+ oReports.getFailedReporter().size() + "]Warning="
						+ "[" + oReports.getWarnedReporter().size() + "]");
				logger.info(oReports.toXML());
			}
		} catch (Throwable e) {
			logger.error("从文件[" + skRealFile + "]中导入文档失败！", e);
			oReports.setTitle("从文件[" + skRealFile + "]中导入文档！");
			oReports.addFailedReport("从文件[" + skRealFile + "]中导入文档失败！", e);
			return oReports.toXML();
		}
		// 处理相应业务逻辑的xml
		return oReports.toXML();
	}
	/*
	 * 将导入的文件写到本地目录中去
	 */
	private String writeFile(byte[] bData, String sFileName) throws Exception {
		FileOutputStream out = null;
		try {
			FilesMan oFilesMan = FilesMan.getFilesMan();
			// FilesMan picks the next free path in its "U0" area based on the given name. The
			// whole array is written in one call.
			String skRealFile = oFilesMan.getNextFilePathName("U0", sFileName);
			out = new FileOutputStream(skRealFile);
			out.write(bData);
			return skRealFile;
		} finally {
			// Close errors are swallowed, so the path is still returned once the write has
			// succeeded. Errors from opening or writing propagate to the caller.
			try {
				if(out != null) {
					out.close();
					out = null;
				}
			} catch (Exception ignored) {
			}
		}
	}
    /**
     * 按类型导入服务器本地文件，类型为C时按栏目获取视图，否则按视图ID获取
     */
    public String importMetaDataByFile(String sUserName, String sTempfilePath, String oTypeData, String sTypeID) {
    	if("C".equalsIgnoreCase(oTypeData)) {
    		int nChannelID = Integer.parseInt(sTypeID); 
    		IMetaViewEmployerMgr oManager = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
			MetaView oMetaView = null;
			try {
				oMetaView = oManager.getViewOfEmployer(Channel.findById(nChannelID));
			} catch (Exception e) {
			}
    		return importMetaDataByFile(sUserName, sTempfilePath, oMetaView);
    	} 
    	return importMetaDataByFile(sUserName, sTempfilePath, sTypeID);
	}
    public String importMetaDataByFile(String sUserName, String sTempfilePath, String sViewID) {
    	MetaView oMetaView = getView(Integer.parseInt(sViewID));
    	return importMetaDataByFile(sUserName, sTempfilePath, oMetaView);
    }
    
    private String importMetaDataByFile(String sUserName, String sTempfilePath, MetaView oMetaView) {
		String sAssertFlag = assertViewNotNull(oMetaView);
    	if(sAssertFlag != null) return sAssertFlag;
    	
		if (logger.isDebugEnabled()) {
			logger.debug("importDocumentsByLocalFile...[UserName="+sUserName+", sFileName="+sTempfilePath+"]");
		}
		Reports oReports = new Reports("导入文档");
		String skRealFile = sTempfilePath;
		
		// 1. 只在默认的目录中寻找文件
		{
			// Only the file-name part of the client's path is kept and joined to the configured
			// directory. For example, "sub/a.xml" with directory "/data/import" becomes
			// "/data/import/a.xml" after the separator is appended.
			String sConfFilePath = null;
			try {
				ConfigServer oConfigServer = ConfigServer.getServer();
				sConfFilePath = oConfigServer.getSysConfigValue("IMPORT_FILE_PATH_META",
						"d:\\temp\\");
			} catch (Throwable e) {
				String sError = "内容管理系统系统获取系统配置出现异常！确认系统是否正在启动";
				logger.error(sError);
				oReports.setTitle("从文件[" + skRealFile + "]中导入文档失败——获取配置异常！");
				oReports.addFailedReport(sError, e);
				return oReports.toXML();
			}
			// 确认路径是否存在
			sConfFilePath = CMyString.setStrEndWith(sConfFilePath,
					File.separatorChar);
			// A missing directory is reported as failure XML instead of an attempt to open the
			// file.
			if (!CMyFile.pathExists(sConfFilePath)) {
				String sError = "内容管理系统系统中保存SOAP导入文件目录配置得不对！您可能没有配置或者配置错误[默认值=d:\\temp\\,当前值="
						+ sConfFilePath + "]";
				logger.error(sError);
				oReports.setTitle("从文件[" + skRealFile + "]中导入文档失败——路径不存在！");
				oReports.addFailedReport(sError, null);
				return oReports.toXML();
			}
			skRealFile = CMyFile.extractFileName(skRealFile); //直接取文件名称
			skRealFile = sConfFilePath + skRealFile; // 解析文件所在的路径
			// 再次确认文件是否存在
			if (!CMyFile.fileExists(skRealFile)) {
				String sError = "您指定的导入文件在内容管理系统中不存在！请检查提交数据段的目录配置和内容管理系统配置一致[当前文件="
						+ skRealFile + "]";
				logger.error(sError);
				oReports.setTitle("从文件[" + skRealFile + "]中导入文档失败——文件不存在！");
				oReports.addFailedReport(sError, null);
				return oReports.toXML();
			}
		}
		
		// 2. 处理当前的用户环境
		User oCurrUser = null;
		// An empty name, an unknown name, or a lookup exception all fall back to the system user.
		if (CMyString.isEmpty(sUserName))
			oCurrUser = User.getSystem();
		else {
			try {
				oCurrUser = User.findByName(sUserName.trim());
				if (oCurrUser == null) {
					logger.error("当前传入的用户[" + sUserName + "]无效！");
					oCurrUser = User.getSystem();
				}
			} catch (Exception e) {
				oCurrUser = User.getSystem();
			}
		}
		// 设置当前处理的用户环境
		ContextHelper.initContext(oCurrUser);
		try {
			// The importer always receives the system user. The resolved user only sets the
			// context.
			MetaViewDataImporter oImporter = new MetaViewDataImporter(User
					.getSystem(), oMetaView, null);

			oImporter.setImportToCurrChannel(false);
			oReports = oImporter.importFromFile(1, skRealFile,
					null);
			if (logger.isDebugEnabled() || !oReports.getFailedReporter().isEmpty()
						|| !oReports.getWarnedReporter().isEmpty()) {
				logger.info("导入出现警告或者失败！或者是由于调试开关打开了！");
				logger.info("Success=[" + oReports.getSucessedReporter().size() + "]Fail=["
						+ oReports.getFailedReporter().size() + "]Warning="
						+ "[" + oReports.getWarnedReporter().size() + "]");
				logger.info(oReports.toXML());
			}
		} catch (Throwable e) {
			logger.error("从文件[" + skRealFile + "]中导入文档失败！", e);
			oReports.setTitle("从文件[" + skRealFile + "]中导入文档！");
			oReports.addFailedReport("从文件[" + skRealFile + "]中导入文档失败！", e);
			return oReports.toXML();
		} finally {
			// Runs on success and on import failure. Earlier returns happen before the context is
			// set, so they need no clear.
			ContextHelper.clear();
		}
		// 处理相应业务逻辑的xml
		return oReports.toXML();
	}
    /**
     * Returns null when the view exists, which lets callers continue. Otherwise it returns
     * ready-made failure XML for callers to return as is.
     */
    private String assertViewNotNull(MetaView oMetaView) {
    	if(oMetaView != null) return null;
    	Reports report = new Reports("MetaView unfound.") ;
    	report.addFailedReport("MetaView==null", null); 
    	return report.toXML();
    }
	public String importMetaDataByFile(String sUserName, String sTempfilePath) {
    	MetaView oMetaView = getView(0);
    	return importMetaDataByFile(sUserName, sTempfilePath, oMetaView);
    }
	
	/**
	 * Caches the default view per service instance. Explicit view IDs are never stored here.
	 */
	private MetaView m_oMetaView = null;
	private MetaView getView(int nViewID) {
		try {
			// A positive ID is looked up on every call.
			if(nViewID > 0) return MetaView.findById(nViewID); 
			if(m_oMetaView == null) {
				int nDefaultViewID = 0;
				try {
					// A missing or non-numeric METAVIEWID_FOR_RADAR property leaves the ID at 0.
					nDefaultViewID = Integer.parseInt(ConfigServer.getServer().getInitProperty("METAVIEWID_FOR_RADAR"));
				} catch (Exception e) {
				}
				// If no view is found the cache stays null, so the next call tries the lookup
				// again. Any exception in the lookup makes getView return null.
				m_oMetaView = MetaView.findById(nDefaultViewID);
			}
			return m_oMetaView;
		} catch (Exception e) {
		}
		return null;
	}
}
